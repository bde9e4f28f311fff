package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a list of drawables one after the other, looping, at a fixed interval.
 * With notify set, the listener hears when the loop starts and stops.
 */
public class AnimateImage extends ImageView {

    public interface OnAnimationStatusListener {
        void onAnimationStart();

        void onAnimationStop();
    }

    private int[] mFrames;
    private int mIndex;
    private long mInterval;
    private boolean mRunning;
    private OnAnimationStatusListener mListener;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            if (!mRunning || mFrames == null || mFrames.length == 0) {
                return;
            }
            mIndex = (mIndex + 1) % mFrames.length;
            setImageResource(mFrames[mIndex]);
            postDelayed(this, mInterval);
        }
    };

    public AnimateImage(Context context) {
        super(context);
    }

    public AnimateImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageResources(int[] frames) {
        mFrames = frames;
        mIndex = 0;
        if (frames != null && frames.length > 0) {
            setImageResource(frames[0]);
        }
    }

    public void setOnAnimationListener(OnAnimationStatusListener listener) {
        mListener = listener;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void startAnimation(long interval) {
        startAnimation(interval, false);
    }

    public void startAnimation(long interval, boolean notify) {
        removeCallbacks(mNextFrame);
        mInterval = Math.max(1, interval);
        mRunning = true;
        mIndex = 0;
        if (mFrames != null && mFrames.length > 0) {
            setImageResource(mFrames[0]);
        }
        postDelayed(mNextFrame, mInterval);
        if (notify && mListener != null) {
            mListener.onAnimationStart();
        }
    }

    public void stopAnimation() {
        stopAnimation(false);
    }

    public void stopAnimation(boolean notify) {
        removeCallbacks(mNextFrame);
        mRunning = false;
        mIndex = 0;
        if (mFrames != null && mFrames.length > 0) {
            setImageResource(mFrames[0]);
        }
        if (notify && mListener != null) {
            mListener.onAnimationStop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mNextFrame);
        super.onDetachedFromWindow();
    }
}
