package com.cydedex.support.widget.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A first-use guide: a dark mask over the whole activity with a clear hole (circle or rectangle) around
 * one target view and an optional text above or below it. A touch dismisses it when allowed. The type and
 * index given to the Builder are handed back to the listener so one listener can chain several guides.
 */
public class MaterialShowcaseView extends FrameLayout {

    /** Where the text goes: above the target, below it, or wherever there is more room. */
    public static final int LOCATION_AUTO = 0;
    public static final int LOCATION_ABOVE = 1;
    public static final int LOCATION_BELOW = 2;

    private final int mType;
    private final int mIndex;
    private final Paint mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTargetRect = new Rect();
    private View mTarget;
    private IShowcaseListener mListener;
    private boolean mDismissOnTouch;
    private boolean mCircle = true;
    private int mCircleRadius = -1;
    private int mMaskColour = Color.argb(0xB3, 0, 0, 0);
    private int mForceLocation = LOCATION_AUTO;
    private TextView mContentView;
    private Bitmap mBitmap;
    private boolean mShowing;

    MaterialShowcaseView(Context context, int type, int index) {
        super(context);
        mType = type;
        mIndex = index;
        setWillNotDraw(false);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setClickable(true);
    }

    public int getType() {
        return mType;
    }

    public int getIndex() {
        return mIndex;
    }

    private int dip(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void updateTargetRect() {
        if (mTarget == null) {
            mTargetRect.setEmpty();
            return;
        }
        int[] target = new int[2];
        int[] self = new int[2];
        mTarget.getLocationInWindow(target);
        getLocationInWindow(self);
        mTargetRect.set(target[0] - self[0], target[1] - self[1],
                target[0] - self[0] + mTarget.getWidth(), target[1] - self[1] + mTarget.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateTargetRect();
        if (mContentView != null) {
            boolean above = mForceLocation == LOCATION_ABOVE
                    || (mForceLocation == LOCATION_AUTO && mTargetRect.centerY() > (bottom - top) / 2);
            LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
            if (above) {
                lp.gravity = Gravity.TOP;
                lp.topMargin = 0;
                lp.bottomMargin = 0;
                lp.height = Math.max(0, mTargetRect.top - dip(16));
                mContentView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            } else {
                lp.gravity = Gravity.TOP;
                lp.topMargin = mTargetRect.bottom + dip(16);
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mContentView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
            mContentView.setLayoutParams(lp);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if (mBitmap == null || mBitmap.getWidth() != getWidth() || mBitmap.getHeight() != getHeight()) {
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        mBitmap.eraseColor(mMaskColour);
        if (!mTargetRect.isEmpty()) {
            Canvas mask = new Canvas(mBitmap);
            if (mCircle) {
                int radius = mCircleRadius > 0 ? mCircleRadius + dip(8)
                        : Math.max(mTargetRect.width(), mTargetRect.height()) / 2 + dip(8);
                mask.drawCircle(mTargetRect.exactCenterX(), mTargetRect.exactCenterY(), radius, mErasePaint);
            } else {
                mask.drawRect(mTargetRect, mErasePaint);
            }
        }
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    private void show(Activity activity) {
        if (mShowing) {
            return;
        }
        mShowing = true;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (mListener != null) {
            mListener.onShowcaseDisplayed(mType, mIndex, this);
        }
    }

    /** Removes the overlay and tells the listener. */
    public void hide() {
        if (!mShowing) {
            return;
        }
        mShowing = false;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mListener != null) {
            mListener.onShowcaseDismissed(mType, mIndex, this);
        }
    }

    public static class Builder {
        private final Activity mActivity;
        private final MaterialShowcaseView mView;

        public Builder(Activity activity, int type, int index) {
            mActivity = activity;
            mView = new MaterialShowcaseView(activity, type, index);
        }

        public Builder setTarget(View target) {
            mView.mTarget = target;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            mView.mListener = listener;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            mView.mDismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder withRectangleShape() {
            mView.mCircle = false;
            return this;
        }

        /** A circle of the given radius round the target's centre. */
        public Builder withCircleShape(int radius) {
            mView.mCircle = true;
            mView.mCircleRadius = radius;
            return this;
        }

        public Builder setMaskColour(int colour) {
            mView.mMaskColour = colour;
            return this;
        }

        /** LOCATION_ABOVE or LOCATION_BELOW places the text; anything else lets the view choose. */
        public Builder setForceLocation(int location) {
            mView.mForceLocation = location;
            return this;
        }

        public Builder setContentText(int resId) {
            return setContentText(mActivity.getString(resId));
        }

        public Builder setContentText(CharSequence text) {
            if (mView.mContentView == null) {
                TextView tv = new TextView(mActivity);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                int pad = mView.dip(24);
                tv.setPadding(pad, 0, pad, 0);
                mView.addView(tv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mView.mContentView = tv;
            }
            mView.mContentView.setText(text);
            return this;
        }

        /** Shows the pointer image above the text. */
        public Builder setFingerPointerImage(android.graphics.drawable.Drawable image) {
            if (mView.mContentView == null) {
                setContentText("");
            }
            mView.mContentView.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
            return this;
        }

        public MaterialShowcaseView build() {
            return mView;
        }

        public MaterialShowcaseView show() {
            mView.show(mActivity);
            return mView;
        }
    }
}
