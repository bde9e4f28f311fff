/*
 * Shows an icon and a label for one of three device modes (room, device, control), inflated from a
 * layout into this LinearLayout. setMode stores the mode, swaps the label and selector drawable,
 * and marks the view selected. The XML constructors read the start mode from the first styled
 * attribute, defaulting to room. The mode survives save and restore in a Bundle that wraps the
 * parent's state, and touches on the view ask the parent not to intercept them.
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
import com.cydedex.support.util.Logger;

/**
 * 装置模式控制View
 * <br/>包括整个房间模式、单个设备模式、遥控模式
 */
public class DeviceModeView extends LinearLayout {

    public static final int DEVICE_MODE_ROOM = 0;
    public static final int DEVICE_MODE_DEVICE = 1;
    public static final int DEVICE_MODE_CONTROL = 2;

    private static final String STATE_MODE = "state_mode";
    private static final String STATE_PARENT = "state_parent";

    private ImageView mIv;
    private TextView mTv;

    private String mText = "ROOM";

    private int mMode = DEVICE_MODE_ROOM;

    private String[] mTexts = new String[]{"ROOM", "DEVICE", "CONTROL"};

    public DeviceModeView(Context context) {
        super(context);
        // No setMode call here, so label and icon stay as the inflated layout has them until
        // setMode runs, though mMode already reads DEVICE_MODE_ROOM.
        init(context);
    }


    public DeviceModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This constructor, also reached from the two-argument one, reads the styled attribute. The
     * one-argument constructor keeps DEVICE_MODE_ROOM.
     */
    public DeviceModeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Must run before setMode, which writes into mIv and mTv.
        init(context);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DeviceModeView);

        // Index 0 is the first attribute of the DeviceModeView styleable; when it is absent the
        // room mode is used.
        mMode = a.getInt(0, DEVICE_MODE_ROOM);
        this.setMode(mMode);
        Logger.d("===hello===" + mMode);

        a.recycle();

    }

    private void init(Context context) {
        // Passing this as root attaches the layout as children, so v is this view and the lookups
        // search its new children.
        View v = View.inflate(context, R.layout.newdevicelist_layout_device_mode_view, this);
        mIv = v.findViewById(R.id.iv);
        mTv = v.findViewById(R.id.tv);
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
        // A value outside 0 to 2 is still stored in mMode but leaves label and icon unchanged,
        // while the view is still marked selected.
        switch (mode) {
            case DEVICE_MODE_ROOM:
                mTv.setText(R.string.device_mode_room);
                mIv.setImageResource(R.drawable.icon_device_mode_room_selector);
                break;
            case DEVICE_MODE_DEVICE:
                mTv.setText(R.string.device_mode_device);
                mIv.setImageResource(R.drawable.icon_device_mode_device_selector);
                break;
            case DEVICE_MODE_CONTROL:
                mTv.setText(R.string.device_mode_control);
                mIv.setImageResource(R.drawable.icon_device_mode_control_selector);
                break;
        }

        // Selected state lets the selector drawable show its selected variant.
        setSelected(true);

        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        // Keeping the parent's state under its own key lets restore hand it back to super
        // unchanged.
        bundle.putParcelable(STATE_PARENT, superState);
        bundle.putInt(STATE_MODE, mMode);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast holds only for state produced by onSaveInstanceState above.
        Bundle bundle = (Bundle) state;

        Parcelable superState = bundle.getParcelable(STATE_PARENT);
        super.onRestoreInstanceState(superState);

        // getInt returns 0, which is DEVICE_MODE_ROOM, if the key is missing.
        mMode = bundle.getInt(STATE_MODE);
        setMode(mMode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Keeps an enclosing scrolling parent from taking the gesture once this view receives
        // touches.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }
}
