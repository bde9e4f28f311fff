/*
 * Fills its bounds with a single-colour rounded rectangle, whose corner radius is either fixed or,
 * in circle mode, half the bounds height for fully round ends. Colour, alpha, radius and mode live
 * in a RoundColorState. Each instance owns its own copy, because the private constructor copies
 * whatever state it gets and newDrawable goes through it. setAlpha derives the drawn colour from
 * the base colour, while the set methods reset both to the new colour.
 */
package com.cydedex.support.widget.timeview;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundColorDrawable extends Drawable {

    /**
     * Corner radius used when none is given.
     */
    public static final float DEF_ROUNDRECT_RATE = 10f;

    private final Paint mPaint = new Paint();
    private boolean mMutated = false;
    
    private RoundColorState mState;

    public RoundColorDrawable(int color) {
        this(color, DEF_ROUNDRECT_RATE);
    }

    public RoundColorDrawable(int color, float rate) {
        this((RoundColorState) null);
        setColorRate(color, rate);
    }
    
    public RoundColorDrawable(int color,boolean circleRound) {
        this((RoundColorState) null);
        setColorCircle(color,circleRound);
    }
    
    private class RoundColorState extends ConstantState
    {
        /**
         * mBaseColor is the colour last set; mUseColor is what gets drawn, the base colour with
         * its alpha scaled by setAlpha.
         */
        int mBaseColor;
        int mUseColor;
        float mRoundRate;
        int mChangingConfigurations;
        boolean mCircleRound = false;
        
        RoundColorState(RoundColorState depth)
        {
            if (depth != null)
            {
                mBaseColor = depth.mBaseColor;
                mUseColor = depth.mUseColor;
                mRoundRate = depth.mRoundRate;
                mCircleRound = depth.mCircleRound;
                mChangingConfigurations = depth.mChangingConfigurations;
            }
        }
        @Override
        public int getChangingConfigurations() {
            return mChangingConfigurations;
        }

        @Override
        public Drawable newDrawable() {
            return new RoundColorDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new RoundColorDrawable(this);
        }
        
    }
    
    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | mState.mChangingConfigurations;
    }

    @Override
    public void draw(Canvas canvas) {
        final Paint paint = mPaint;
        final int color = mState.mUseColor;
        // Nothing is drawn while the drawn colour's alpha is 0.
        if ((color >>> 24) != 0) {
            paint.setColor(color);
            final RectF rf = new RectF(getBounds());
            canvas.drawRoundRect(rf, mState.mRoundRate, mState.mRoundRate, paint);
        }
    }

    @SuppressLint("Override")
    public int getAlpha() {
        return mState.mUseColor >>> 24;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // In circle mode the radius follows the height with integer division, so a height of 41
        // gives 20. Until bounds are set the radius keeps its prior value, 0 for the circle
        // constructor.
        if(mState.mCircleRound)
            mState.mRoundRate=bounds.height() / 2;
    }

    public int getColor() {
        return mState.mUseColor;
    }

    @Override
    public ConstantState getConstantState() {
        // Records the combined configuration mask in the state before handing it out.
        mState.mChangingConfigurations = getChangingConfigurations();
        return mState;
    }

    public int getOpacity() {
        // Alpha 255 is opaque, 0 transparent, anything between translucent.
        switch (mState.mUseColor >>> 24) {
        case 255:
            return PixelFormat.OPAQUE;
        case 0:
            return PixelFormat.TRANSPARENT;
        }
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Mutates this Drawable to not share its state with any other
     * RoundColorDrawable.
     * 
     * @return this mutated RoundColorDrawable instance
     */
    @Override
    public Drawable mutate() {
        // mMutated makes the copy happen once; later calls return this unchanged.
        if (!mMutated && super.mutate() == this) {
            mState = new RoundColorState(mState);
            mMutated = true;
        }
        return this;
    }

    @Override
    public void setAlpha(int alpha) {
        int baseAlpha = mState.mBaseColor >>> 24;
        // scale alpha 0..255 to 0..256 so that full alpha keeps the base alpha
        int useAlpha = (alpha + (alpha >> 7)) * baseAlpha >> 8;
        // The shift pair clears the base colour's alpha byte and keeps its RGB, and the new alpha
        // goes on top. For example, base alpha 255 and alpha 128 give (128 + 1) * 255 >> 8 = 128.
        int useColor = (useAlpha << 24) | (mState.mBaseColor << 8) >>> 8;
        if (mState.mUseColor != useColor) {
            mState.mUseColor = useColor;
            invalidateSelf();
        }
    }

    public void setColor(int color) {
        // Sets both colours, dropping any alpha applied by setAlpha; nothing happens when both
        // already equal color.
        if (mState.mBaseColor != color || mState.mUseColor != color) {
            invalidateSelf();
            mState.mBaseColor = mState.mUseColor = color;
        }
    }
    
    public void setColorCircle(int color,boolean circleRound) {
        if (mState.mBaseColor != color || mState.mUseColor != color || mState.mCircleRound!=circleRound) {
            invalidateSelf();
            mState.mBaseColor = mState.mUseColor = color;
            mState.mCircleRound=circleRound;
        }
    }

    public void setColorRate(int color, float rate) {
        if (mState.mBaseColor != color || mState.mUseColor != color || mState.mRoundRate!=rate ) {
            invalidateSelf();
            mState.mBaseColor = mState.mUseColor = color;
            mState.mRoundRate = rate;
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    private RoundColorDrawable(RoundColorState state) {
        mState = new RoundColorState(state);
    }
}
