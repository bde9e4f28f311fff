/*
 * Static helpers for view animation. They provide an animator that sweeps a ColorPicker's colour
 * angle, a fade-out that ends by hiding the view, and two endlessly pulsing scale-and-fade sets,
 * the second starting later. The colour sweep uses the property-animator API and starts at once.
 * The pulse sets are view Animation objects returned unstarted, for the caller to start on a view.
 */
package app.util2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.cydedex.support.widget.lightcolor.ColorPicker;

public abstract class ViewAnimations {
	/**
	 * 
	*@Title: animateColorAngle 
	*@Description: 动画实现颜色调节
	 */
	public static void animateColorAngle(ColorPicker colorPicker, float fromAngle, float toAngle, Animator.AnimatorListener listener) {
        // The Property only writes: get returns null, so both endpoints must be given explicitly,
        // as here. Each frame calls setColorAngle with the interpolated value between fromAngle
        // and toAngle.
        ObjectAnimator animator = ObjectAnimator.ofFloat(colorPicker, new Property<ColorPicker, Float>(Float.class, "colorpicker") {

        	@Override
            public Float get(ColorPicker object) {
                return null;
            }

            @Override
            public void set(ColorPicker object, Float value) {
                object.setColorAngle(value);
            }
        }, fromAngle, toAngle);

        // A fixed 500 ms sweep; listener receives the animator's start, end, cancel and repeat
        // callbacks.
        animator.setDuration(500);
        animator.addListener(listener);
        animator.start();
    }
	
	/**
	 * 
	*@Title: fadeOutAndHide 
	*@Description: 隐藏动画
	 */
	public static void fadeOutAndHide(final View view, int duration) {  
		   
		// A view Animation only changes drawing, and the view returns to full alpha when it ends;
		// setting GONE in onAnimationEnd is what actually hides it. duration is in milliseconds.
		Animation fadeOut = new AlphaAnimation(1, 0);  
		fadeOut.setDuration(duration);  
		fadeOut.setAnimationListener(new Animation.AnimationListener() {  
		           
		    @Override  
		    public void onAnimationStart(Animation animation) {}  
		      
		    @Override  
		    public void onAnimationRepeat(Animation animation) {}  
		      
		    @Override  
		    public void onAnimationEnd(Animation animation) {  
		    	if (null != view) {
		    		view.setVisibility(View.GONE);
		    	}
		    }  
		});  

		view.startAnimation(fadeOut);  
	}  
	
	/**
	 * 
	 * @Title: createScaleFadeAnimation
	 * @Description: create scale and fade animation
	 */
	public static AnimationSet createScaleFadeAnimation() {
		// The pivots, at 0.5/0.5 of the view's own size, scale it about its centre,
		// from 1x to 3x, while the alpha goes from 1 to 0.
		Animation scaleAni = new ScaleAnimation(1.0F, 3.0F, 1.0F, 3.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		Animation alphaAni = new AlphaAnimation(1.0F, 0.0F);
		// Both repeat forever; the set keeps running until the caller cancels or clears
		// it.
		alphaAni.setRepeatCount(Animation.INFINITE);
		scaleAni.setRepeatCount(Animation.INFINITE);
		alphaAni.setDuration(1000);
		scaleAni.setDuration(1000);
		// false means each child keeps its own interpolator instead of sharing the set's; both
		// last 1000 ms, so they stay in step.
		AnimationSet aniSet = new AnimationSet(false);
		aniSet.addAnimation(alphaAni);
		aniSet.addAnimation(scaleAni);
		return aniSet;
	}
	
	/**
	 * 
	 * @Title: createDelayedScaleFadeAnimation
	 * @Description: create delayed scale and fade animation
	 */
	public static AnimationSet createDelayedScaleFadeAnimation() {
		Animation scaleAni = new ScaleAnimation(1.0F, 3.0F, 1.0F, 3.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		Animation alphaAni = new AlphaAnimation(1.0F, 0.0F);
		alphaAni.setRepeatCount(Animation.INFINITE);
		scaleAni.setRepeatCount(Animation.INFINITE);
		alphaAni.setDuration(1000);
		scaleAni.setDuration(1000);
		// Each child waits 500 ms, half of its 1000 ms cycle, before it first runs; otherwise this
		// matches createScaleFadeAnimation.
		scaleAni.setStartOffset(500);
		alphaAni.setStartOffset(500);
		AnimationSet aniSet = new AnimationSet(false);
		aniSet.addAnimation(alphaAni);
		aniSet.addAnimation(scaleAni);
		return aniSet;
	}
}
