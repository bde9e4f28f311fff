/*
 * Shows an icon and a label for one of four scene modes (away, home, sleep, custom), inflated from
 * a layout into this LinearLayout. setMode records the mode, picks the matching string and
 * selector drawable, and marks the view selected. Constructors used from XML take the start mode
 * from the first styled attribute, defaulting to home. Save and restore carry the mode in a Bundle
 * around the parent's own state, and each touch asks the parent not to intercept.
 */
package com.cydedex.support.widget.newdevicelist;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

/**
 * 情景模式View
 * <br/>包括离家、在家、睡眠、自定义模式
 */
public class ModeView extends LinearLayout {

    public static final int MODE_AWAY = 0;
    public static final int MODE_HOME = 1;
    public static final int MODE_SLEEP = 2;
    public static final int MODE_CUSTOM = 3;

    private static final String STATE_MODE = "state_mode";
    private static final String STATE_PARENT = "state_parent";

    private ImageView mIv;
    private TextView mTv;

    private int mMode = MODE_HOME;

    public ModeView(Context context) {
        super(context);
        // Without setMode here, the view shows whatever the inflated layout holds while mMode
        // already reads MODE_HOME.
        init(context);
    }


    public ModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This constructor, also reached from the two-argument one, reads the styled attribute. The
     * one-argument constructor keeps MODE_HOME.
     */
    public ModeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflation must come first because setMode below writes into mIv and mTv.
        init(context);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ModeView);

        // Index 0 is the first attribute of the ModeView styleable; home is used when it is
        // missing.
        mMode = a.getInt(0, MODE_HOME);

        a.recycle();

        this.setMode(mMode);
    }

    private void init(Context context) {
        // With this as root the layout is attached as children, so v is this view itself.
        View v = View.inflate(context, R.layout.newdevicelist_layout_mode_view, this);
        mIv = v.findViewById(R.id.iv);
        mTv = v.findViewById(R.id.tv);
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
        // An unlisted value is kept in mMode but changes neither text nor icon; the view is still
        // set selected.
        switch (mode) {
            case MODE_AWAY:
                mTv.setText(R.string.scene_mode_away);
                mIv.setImageResource(R.drawable.away_mode_selector);
                break;
            case MODE_HOME:
                mTv.setText(R.string.scene_mode_home);
                mIv.setImageResource(R.drawable.home_mode_selector);
                break;
            case MODE_SLEEP:
                mTv.setText(R.string.scene_mode_sleep);
                mIv.setImageResource(R.drawable.sleep_mode_selector);
                break;
            case MODE_CUSTOM:
                mTv.setText(R.string.scene_mode_custom);
                mIv.setImageResource(R.drawable.custom_mode_selector);
                break;
        }

        // Puts the selector drawable into its selected variant.
        setSelected(true);

        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        // Storing the parent's state separately lets onRestoreInstanceState pass it back to super.
        bundle.putParcelable(STATE_PARENT, superState);
        bundle.putInt(STATE_MODE, mMode);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only state created by onSaveInstanceState above has this Bundle shape.
        Bundle bundle = (Bundle) state;

        Parcelable superState = bundle.getParcelable(STATE_PARENT);
        super.onRestoreInstanceState(superState);

        // A missing key reads as 0, which is MODE_AWAY rather than the home default.
        mMode = bundle.getInt(STATE_MODE);
        setMode(mMode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stops an enclosing scrolling parent from stealing the gesture from this view.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }
}
