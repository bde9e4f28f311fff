/*
 * Wraps a ToggleButton between two indeterminate progress bars, one per side, so the switch can
 * show that a change is in progress. At most one bar is made visible, on the side matching the
 * toggle's current position, and the view reads as loading whenever either bar is visible.
 * setState is the main entry: on and off move the toggle and hide both bars, while loading hides
 * them and posts a delayed message to the internal Handler that shows the bar later. The listener
 * setters adapt the toggle's callback into this view's own listener types, and cancel and
 * setSwitchState move the toggle through its WithoutCallback calls.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cydedex.AppResources;

public class LoadingSwitch extends FrameLayout {

    /**
     * Values used by getState, setState and switchState; setState has no branch for STATE_CANCEL,
     * so passing it changes nothing.
     */
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_CANCEL = 3;

    /**
     * Message code for the delayed step of setState(STATE_LOADING); setState(STATE_OFF) and
     * setState(STATE_ON) remove it again so a late message cannot show a bar after the switch has
     * settled.
     */
    private static final int SET_LOADING_STATE = 1;

    /**
     * Built with the no-argument constructor during construction, so it handles messages on the
     * looper of the thread that creates the view.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == SET_LOADING_STATE)
            {
                setLoading(true);
            }
        }
    };


    private ToggleButton mToggleButton;
    private ProgressBar mOffSidePb;
    private ProgressBar mOnSidePb;

    protected OnCheckedChangedListener mOnCheckedChangedListener;
    protected OnClickListener mOnClickListener = null;

    public LoadingSwitch(Context context) {
        super(context);
        initView(context, null);
    }

    public LoadingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public LoadingSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        // Skips inflation once all three children are bound; on the first call from any
        // constructor they are still null.
        if (mToggleButton != null && mOffSidePb != null && mOnSidePb != null)
        {
            return;
        }
        // Inflates into this FrameLayout itself, so the lookups below search its newly attached
        // children.
        View view = LayoutInflater.from(context).inflate(AppResources.layout.loading_switch, this);
        mToggleButton = view.findViewById(AppResources.id.toggle_btn);
        mOffSidePb = view.findViewById(AppResources.id.pb_left);
        mOnSidePb = view.findViewById(AppResources.id.pb_right);
        // The off-side spinner takes the toggle's main color and the on-side spinner its sub
        // color, drawn over each bar with SRC_ATOP.
        mOffSidePb.setIndeterminateTintList(ColorStateList.valueOf(mToggleButton.getMainColor()));
        mOffSidePb.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
        mOnSidePb.setIndeterminateTintList(ColorStateList.valueOf(mToggleButton.getsubColor()));
        mOnSidePb.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
    }


    public void cancel() {

        // Hides both bars, then flips the toggle to the other position without notifying
        // listeners: on (1) becomes off and off (0) becomes on; any other toggle state is left
        // alone.
        setLoading(false);
        if (mToggleButton.getState() == 1)
        {
            mToggleButton.turnOffWithoutCallback();
        }
        else if (mToggleButton.getState() == 0) {
            mToggleButton.turnOnWithoutCallback();
        }
    }


    public int getState()
    {
        // A visible bar takes priority, so while loading the toggle position is not reported.
        if (mOnSidePb.getVisibility() == VISIBLE || mOffSidePb.getVisibility() == VISIBLE)
            return STATE_LOADING;

        if (mToggleButton.getCurrentState() == 1)
        {
            return STATE_ON;
        }
        return STATE_OFF;
    }
    /**
     * Raw toggle state, unlike getState, which folds in loading.
     */
    public int getSwitchState() {
        return mToggleButton.getState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the flag to the inner toggle as well, so the child's enabled state matches this
        // view.
        mToggleButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setLoading(boolean loading) {
        if (loading)
        {
            // The bar appears on the toggle's current side and the other is made INVISIBLE,
            // keeping its layout space, unlike the GONE used when loading ends; a toggle state
            // other than 0 or 1 leaves both bars as they are.
            switch (mToggleButton.getState())
            {
                case 1:
                    mOnSidePb.setVisibility(VISIBLE);
                    mOffSidePb.setVisibility(INVISIBLE);
                    break;
                case 0:
                    mOnSidePb.setVisibility(INVISIBLE);
                    mOffSidePb.setVisibility(VISIBLE);
                    break;
            }
        }
        else
        {
            mOnSidePb.setVisibility(GONE);
            mOffSidePb.setVisibility(GONE);
        }
    }

    public void setOnCheckedChangedListener(final OnCheckedChangedListener listener)
    {
        mOnCheckedChangedListener = listener;
        // Adapts the toggle callback so the listener receives this LoadingSwitch rather than the
        // inner toggle, with the state passed through unchanged.
        mToggleButton.setOnCheckedChangedListener(new ToggleButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(ToggleButton button, int state) {
                listener.onCheckedChanged(LoadingSwitch.this, state);
            }
        });
    }

    /**
     * Reports each change of the toggle with the state it had before (the listener sets the new
     * state itself); changes made from inside the listener are not reported again.
     */
    public void setOnSwitchListener(final OnSwitchListener listener)
    {
        mToggleButton.setOnCheckedChangedListener(new ToggleButton.OnCheckedChangedListener() {
            // Re-entry guard, set while the listener runs, so a toggle change the listener itself
            // causes is dropped.
            private boolean mInside;

            @Override
            public void onCheckedChanged(ToggleButton button, int state) {
                if (mInside) return;
                mInside = true;
                try {
                    // Inverts the new state, so a flip to on (1) reports 0 and a flip to off (0)
                    // reports 1.
                    listener.onSwitchClick(LoadingSwitch.this, state == 1 ? 0 : 1);
                } finally {
                    // Cleared in finally so an exception from the listener does not leave the
                    // guard set and silence later changes.
                    mInside = false;
                }
            }
        });
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        mOnClickListener = listener;
        // Every toggle change, in either direction, becomes a plain click on this view; the state
        // is discarded.
        mToggleButton.setOnCheckedChangedListener(new ToggleButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(ToggleButton button, int state)
            {
                listener.onClick(LoadingSwitch.this);
            }
        });
    }

    public void setState(int state)
    {
        if (state == STATE_OFF)
        {
            // Drops any pending delayed loading step first; for example, setState(STATE_LOADING)
            // followed within 250 ms by setState(STATE_OFF) never shows a bar.
            mHandler.removeMessages(SET_LOADING_STATE);
            mToggleButton.turnOff();
            setLoading(false);
        }
        else if (state == STATE_ON)
        {
            mHandler.removeMessages(SET_LOADING_STATE);
            mToggleButton.turnOn();
            setLoading(false);
        }

        // Bars are hidden now and the Handler calls setLoading(true) 250 ms later, which picks the
        // side from the toggle position at that moment; each call queues its own message.
        if (state == STATE_LOADING) {
            Message msg = new Message();
            msg.what = SET_LOADING_STATE;
            setLoading(false);
            mHandler.sendMessageDelayed(msg,250);

        }

    }
    public void setSwitchState(int state) {
        // Moves the toggle silently and only when it differs from the requested 0 or 1; other
        // values are ignored.
        if (state == 1) {
            if (mToggleButton.getState() != 1) {
                mToggleButton.turnOnWithoutCallback();
            }
        } else if (state == 0) {
            if (mToggleButton.getState() != 0) {
                mToggleButton.turnOffWithoutCallback();
            }
        }
    }

    public int switchState()
    {
        // Turns on into off and off into on through setState and returns the state from before the
        // switch; while loading nothing changes and STATE_LOADING is returned. Example: when on,
        // it returns 1 and the switch ends off.
        int state = getState();
        if (state == STATE_ON)
        {
            setState(STATE_OFF);
        }
        else if (state == STATE_OFF)
        {
            setState(STATE_ON);
        }
        return state;
    }

    public void toggle() {
        mToggleButton.toggle();
    }

    public interface OnCheckedChangedListener
    {
        void onCheckedChanged(View view, int state);
    }

    public interface OnSwitchListener {

        /**
         * state is the toggle's position before the change, as computed in setOnSwitchListener.
         */
        void onSwitchClick(View view, int state);
    }
}
