/*
 * Wraps an image toggle and an indeterminate progress bar in one frame, so a switch can show on,
 * off, or a loading spinner in the image's place. The child views are inflated once in the
 * constructors, and XML attributes may then set both drawables and the starting state. State is
 * not kept in a field: getState derives it from the bar's visibility and the image's selected
 * flag, and setState writes those same two properties. Click listeners are attached to the inner
 * image, so clicks reach them only after setOnClickListener or setOnSwitchListener has been
 * called.
 */
package com.cydedex.support.widget.newdevicelist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cydedex.AppResources;

public class LoadingSwitch extends FrameLayout {

    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    public static final int STATE_LOADING = 2;
    /**
     * STATE_CANCEL has no branch in setState or getState; passing it shows the image and leaves
     * its selected flag as it was.
     */
    public static final int STATE_CANCEL = 3;

    private ImageView mImage;
    private ProgressBar mLoadingBar;

    protected View.OnClickListener mOnClickListener = null;
    protected OnSwitchListener mOnSwitchListener = null;

    public interface OnSwitchListener {
        public void onSwitchClick(View view, int state);
    }

    public LoadingSwitch(Context context) {
        super(context);
        initView(context, null);
    }

    public LoadingSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public LoadingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        if (mImage == null || mLoadingBar == null) {
            // Inflated without a parent and then added to fill this frame, so the layout's root
            // becomes the single child.
            View view = LayoutInflater.from(context).inflate(AppResources.layout.newdevicelist_loading_switch, null);
            mImage = view.findViewById(AppResources.id.loading_switch_image);
            mLoadingBar = view.findViewById(AppResources.id.loading_switch_pbar);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(view, params);
        }

        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, AppResources.styleable.cydedex);
            Drawable dwImage = arr.getDrawable(AppResources.styleable.cydedex_switch_image);
            if (dwImage != null)
                setImageDrawable(dwImage);

            Drawable dwPbar = arr.getDrawable(AppResources.styleable.cydedex_loading_image);
            if (dwPbar != null)
                setPbarDrawable(dwPbar);

            // A missing attribute defaults to 0, so views built from XML start in STATE_OFF.
            setState(arr.getInt(AppResources.styleable.cydedex_loading_state, 0));
            arr.recycle();
        }
    }

    /**
     * Shared handler installed on the inner image. It forwards the click with this switch as the
     * source and reports the image's selected flag as it is at click time (1 on, 0 off), since
     * nothing in this handler toggles it first.
     */
    final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnClickListener != null) mOnClickListener.onClick(LoadingSwitch.this);
            if (mOnSwitchListener != null)
                mOnSwitchListener.onSwitchClick(LoadingSwitch.this, v.isSelected() ? 1 : 0);
        }
    };

    private void innerSetImageListener() {
        mImage.setOnClickListener(onClickListener);
    }

    /**
     * Loading takes priority, because setState hides the image but keeps its selected flag while
     * the bar is shown.
     */
    public int getState() {
        if (mLoadingBar.getVisibility() == VISIBLE)
            return STATE_LOADING;
        return mImage.isSelected() ? STATE_ON : STATE_OFF;
    }

    @Override
    public void setEnabled(boolean enabled) {

        mImage.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setImageDrawable(Drawable dw) {
        mImage.setImageDrawable(dw);
    }

    public void setImageResource(int resId) {
        mImage.setImageResource(resId);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        innerSetImageListener();
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        mOnSwitchListener = listener;
        innerSetImageListener();
    }

    public void setPbarDrawable(Drawable dw) {
        mLoadingBar.setIndeterminateDrawable(dw);
    }

    public void setPbarResource(int resId) {
        setPbarDrawable(getResources().getDrawable(resId));
    }

    public void setState(int state) {
        mImage.setVisibility(state == STATE_LOADING ? INVISIBLE : VISIBLE);
        mLoadingBar.setVisibility(state == STATE_LOADING ? VISIBLE : INVISIBLE);

        if (state == STATE_OFF)
            mImage.setSelected(false);
        else if (state == STATE_ON)
            mImage.setSelected(true);
    }

    /**
     * Toggles only between on and off; a loading switch is left unchanged. Returns the state from
     * before the toggle, so callers get the old value.
     */
    public int switchState() {
        int curState = getState();
        if (curState == STATE_ON) {
            setState(STATE_OFF);
        } else if (curState == STATE_OFF) {
            setState(STATE_ON);
        }
        return curState;
    }
}
