/*
 * Draws an on/off switch as a rounded track twice as wide as the view's measured height, with a
 * round knob image over one half. setLightOn and setBgColor store state and invalidate, and onDraw
 * reads that state to place the knob and color the track. Touches do not change the state, so
 * callers toggle it.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

public class LightSwitcherView extends View
{

    /**
     * As an ARGB int, -1 is opaque white; this color fills the track only while the light is on.
     */
    private int      mBgColor  = -1;
    private boolean isLightOn = true;
    private Paint    mBackgroudPaint;

    public LightSwitcherView(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        mBackgroudPaint = new Paint();
        mBackgroudPaint.setColor(Color.BLUE);
        mBackgroudPaint.setAntiAlias(true);
    }

    public boolean isLightOn()
    {
        return isLightOn;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // All sizes come from the height: with height 40 the track spans x 0 to 80, and the knob
        // covers 40 to 80 when on or 0 to 40 when off.
        int height = getMeasuredHeight();
        Logger.logDebugMessage("height:" + height + ",measuredWidth" + getMeasuredWidth());
        // 根据高度画一个跟高度一样的顺点
        Drawable drawable = getResources().getDrawable(R.drawable.icon_light_switcher);

        if (isLightOn)
        {
            drawable.setBounds(height, 0, height * 2, height);
            mBackgroudPaint.setColor(mBgColor);
        }
        else
        {
            drawable.setBounds(0, 0, height, height);
            mBackgroudPaint.setColor(getResources().getColor(R.color.gray_2));
        }

        // Traces the top edge, the right half-circle down, the bottom edge back and the left
        // half-circle up, giving the rounded track.
        Path path = new Path();
        path.moveTo(height / 2f, 0);
        path.lineTo(height + (height / 2f), 0);
        path.arcTo(new RectF(height, 0, height * 2, height), -90, 180);

        path.moveTo(height + (height / 2f), height);
        path.lineTo(height/2f, height);
        path.arcTo(new RectF(0,0,height,height), 90, 180);

        path.close();

        canvas.drawPath(path, mBackgroudPaint);
        // Drawn after the track so the knob sits on top of it.
        drawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    public void setBgColor(int bgColor)
    {

        this.mBgColor = bgColor;
        invalidate();
    }

    public void setLightOn(boolean b)
    {
        isLightOn = b;
        invalidate();

    }

    public LightSwitcherView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public LightSwitcherView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }
}
