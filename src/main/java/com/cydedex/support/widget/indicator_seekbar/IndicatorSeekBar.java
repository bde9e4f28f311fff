package com.cydedex.support.widget.indicator_seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * A SeekBar (range from android:min/android:max) that shows its value in a bubble above the thumb and
 * tells one listener about value changes, tick changes (each whole value is a tick) and touches.
 */
public class IndicatorSeekBar extends SeekBar {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch);

        void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch);

        void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick);

        void onStopTrackingTouch(IndicatorSeekBar seekBar);
    }

    /** Changes to the look that take effect on apply(). */
    public class Builder {
        private int indicatorTextColor = mIndicatorPaint.getColor();

        public Builder setIndicatorTextColor(int color) {
            indicatorTextColor = color;
            return this;
        }

        public IndicatorSeekBar apply() {
            mIndicatorPaint.setColor(indicatorTextColor);
            invalidate();
            return IndicatorSeekBar.this;
        }
    }

    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSeekBarChangeListener mListener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndicatorPaint.setColor(Color.WHITE);
        mIndicatorPaint.setTextAlign(Paint.Align.CENTER);
        mIndicatorPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        int textHeight = (int) Math.ceil(mIndicatorPaint.getFontSpacing());
        setPadding(getPaddingLeft(), getPaddingTop() + textHeight, getPaddingRight(), getPaddingBottom());
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    mListener.onProgressChanged(IndicatorSeekBar.this, progress, progress, fromUser);
                    mListener.onSectionChanged(IndicatorSeekBar.this, progress - getMin(), String.valueOf(progress), fromUser);
                }
                invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStartTrackingTouch(IndicatorSeekBar.this, getProgress() - getMin());
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
            }
        });
    }

    public void setOnSeekChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    public Builder getBuilder() {
        return new Builder();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int range = getMax() - getMin();
        float fraction = range <= 0 ? 0f : (getProgress() - getMin()) / (float) range;
        int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft() + trackWidth * fraction;
        canvas.drawText(String.valueOf(getProgress()), x, -mIndicatorPaint.ascent(), mIndicatorPaint);
    }
}
