/*
 * Builds the view animations used across the UI: two endlessly repeating wave sets that grow a
 * view to three times its size while fading it out, two-second fade-outs for a view or a text
 * label, a half-second property animation that drives a ColorPicker's color angle, and a
 * quarter-second decelerating animation of a view's layout height. Each method creates new
 * animation objects on every call, so callers share no state. The two wave sets are identical
 * except that the second gives both its children a 500 ms start offset. SimpleAnimatorListener
 * lets a caller override only the Animator callbacks it needs.
 */
package com.cydedex.support.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.cydedex.support.widget.lightcolor.ColorPicker;

public class AnimationUtil {
    /**
     * Returns the same scale-and-fade pair as getFirstTalkingWaveAnimation, differing only in the
     * start offset set below.
     */
    public static AnimationSet getSecondTalkingWaveAnimation() {
       
       // Scales from 1x to 3x on both axes about the view's centre, because each pivot is 0.5 of
       // the view's own width or height.
       Animation scaleAnim2 = new ScaleAnimation(
                1.0f, 3.0f, 1.0f, 3.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
    
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        
        // Both children repeat forever, so the set keeps running until the view's animation is
        // cleared or replaced.
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnim2.setRepeatCount(Animation.INFINITE);
        
        alphaAnimation.setDuration(1000);
        scaleAnim2.setDuration(1000);
        // Both children get the same 500 ms offset, so the growth and the fade stay in step with
        // each other.
        scaleAnim2.setStartOffset(500);
        alphaAnimation.setStartOffset(500);
        
        // false lets each child keep its own interpolator instead of sharing one set by the
        // AnimationSet.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnim2);
        
        return animationSet;
    }
    
    /**
     * One 1000 ms cycle grows the view to 3x about its centre while alpha falls from 1 to 0,
     * repeating with no delay.
     */
    public static AnimationSet getFirstTalkingWaveAnimation() {       
        Animation scaleAnim1 = new ScaleAnimation(
                1.0f, 3.0f, 1.0f, 3.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnim1.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1000);
        scaleAnim1.setDuration(1000);
        AnimationSet animationSet = new AnimationSet(false);
        
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnim1);
        
        return animationSet;
    }
    
    
    /**
     * Fades the view from opaque to transparent over 2000 ms. The listener sets the view to GONE
     * in onAnimationStart, at the very start of the fade rather than when it finishes.
     */
    public static void dispearAnimation(final View view) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
    
    /**
     * Puts the text on the label when the fade begins and sets the label to GONE when the 2000 ms
     * fade ends. The text is therefore visible only while it fades out.
     */
    public static void dispearTextAnimation(final TextView tv, final String text) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                tv.setText(text);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                tv.setVisibility(View.GONE);
            }
        });
        tv.startAnimation(animation);
    }
    
    
    /**
     * The third argument, named to, is passed first and becomes the start value, and from becomes
     * the end value. The angle therefore runs from to toward from over 500 ms.
     */
    public static void startAnimation(ColorPicker mColorPicker,
                                      float to,
                                      float from,
                                      final Animator.AnimatorListener listener) {
        // The Property is only written: on each frame set passes the animated float to
        // setColorAngle. Because a start and an end value are both supplied, the animator has no
        // need to read the current value through get.
        ObjectAnimator anim = ObjectAnimator.ofFloat(mColorPicker,
                                     new Property<ColorPicker, Float>(Float.class,
                                             "colorpicker") {
                                         
                                         @Override
                                         public Float get(ColorPicker object) {
                                             return null;
                                         }
                                         
                                         @Override
                                         public void set(ColorPicker object,
                                                         Float value) {
                                             object.setColorAngle(value);
                                         }
                                     },
                                     to,
                                     from);
        anim.setDuration(500);
        
        // The listener is attached before start, so it also receives onAnimationStart. A caller
        // can pass a SimpleAnimatorListener subclass.
        anim.addListener(listener);
        anim.start();
    }
    
    /**
     * Implements every Animator.AnimatorListener callback as a no-op, so a subclass overrides only
     * the events it cares about.
     */
    public static class SimpleAnimatorListener implements Animator.AnimatorListener {
        
        @Override
        public void onAnimationStart(Animator animation) {
        }
        
        @Override
        public void onAnimationRepeat(Animator animation) {
        }
        
        @Override
        public void onAnimationEnd(Animator animation) {
        }
        
        @Override
        public void onAnimationCancel(Animator animation) {
            
        }
    };
    
    
    /**
     * Animates headerView's layout height from oldShowHeight to newShowHeight in pixels over 250
     * ms.
     */
    public static void startAnimation(int oldShowHeight, int newShowHeight, final View headerView) {
        ObjectAnimator anim = ObjectAnimator.ofObject(headerView,
                new Property<View, Integer>(Integer.class, "height") {
                    
                    @Override
                    public Integer get(View object) {
                        return null;
                    }
                    
                    @Override
                    public void set(View object, Integer value) {
                        animateApply(object, value);
                    }
                    
                    // Writes the height into the view's existing layout params and sets them again
                    // so that the view is laid out anew. The view must already have layout params.
                    // A GONE view is made VISIBLE on the first frame, so a hidden header can be
                    // animated open.
                    private void animateApply(View object, Integer value){
                        ViewGroup.LayoutParams params = object
                                .getLayoutParams();
                        params.height = value;
                        object.setLayoutParams(params);
                        
                        if (object.getVisibility() == View.GONE)
                            object.setVisibility(View.VISIBLE);
                    }
                },
                                  new TypeEvaluator<Integer>() {
                                      // Interpolates linearly and rounds to the nearest pixel by
                                      // adding 0.5 before the cast. For example, start 100, end 0
                                      // and fraction 0.255 give 100 - 25.5 + 0.5 = 75.0, which
                                      // becomes 75.
                                      public Integer evaluate(float fraction,
                                                              Integer startValue,
                                                              Integer endValue) {
                                          return (int) (startValue + fraction
                                                  * (endValue - startValue) + 0.5f);
                                      }
                                  },
                                  oldShowHeight,
                                  newShowHeight);
        // The interpolator reshapes the fraction before the evaluator receives it, so the height
        // changes quickly at first and slows as it nears newShowHeight.
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(250).start();
    }
    
}
