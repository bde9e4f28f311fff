/*
 * Builds a time picker from an inflated layout holding a dial panel (TimePickerPanel), hour and
 * minute text views and AM/PM toggles. The panel reports angles through onAngleChanged, which
 * turns them into a 12-hour hour or a minute and writes the text. The listener and saved state get
 * a 24-hour hour instead, derived from the AM/PM toggle. Tapping the hour or minute text switches
 * the panel's mode, and setCurrentTime, also used on restore, loads a 24-hour time back.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;

public class CustomTimePicker extends FrameLayout implements View.OnClickListener,
        TimePickerPanel.OnAngleChangedListener {

    private final String TAG = this.getClass().getSimpleName();

    private TimePickerPanel mPicker;
    private CheckedTextView mTvHours;
    private CheckedTextView mTvMinutes;
    private CheckedTextView mCtvAm;
    private CheckedTextView mCtvPm;
    /**
     * Holds the 12-hour form, 1..12; 24-hour values are derived only when reported or saved.
     */
    private int mHour = 12;
    private int mMinute = 0;
    private static final String VALUE_HOUR = "value_hour";
    private static final String VALUE_MINUTE = "value_minute";
    private static final String STATE_PARENT = "parent";

    private OnTimePickerChangedListener mOnTimePickerChangedListener;

    public CustomTimePicker(Context context) {
        this(context, null);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Views must be looked up before listeners are attached, since initListeners uses them.
     */
    private void init() {
        inflate(getContext(), AppResources.layout.layout_time_picker, this);
        initViews();
        initListeners();
    }

    private void initListeners() {
        mTvHours.setOnClickListener(this);
        mTvMinutes.setOnClickListener(this);
        mPicker.setOnAngleChagnedListener(this);
        mCtvPm.setOnClickListener(this);
        mCtvAm.setOnClickListener(this);
    }

    private void initViews() {
        mPicker = findViewById(AppResources.id.picker);
        mTvMinutes = findViewById(AppResources.id.minutes);
        mTvHours = findViewById(AppResources.id.hours);
        mCtvAm = findViewById(AppResources.id.ctv_am);
        mCtvPm = findViewById(AppResources.id.ctv_pm);
    }

    public boolean isAm() {
        return mCtvAm.isChecked();
    }

    public boolean isPm() {
        return mCtvPm.isChecked();
    }

    public interface OnTimePickerChangedListener {
        void onTimeChanged(CustomTimePicker customTimePicker, int hour, int minute);
    }

    @Override
    public void onAngleChanged(boolean isHour, float radians) {
        if (isHour == false) {
            // Degrees become the nearest minute (6 degrees each), shifted by 15 and wrapped at 60.
            // For example, 0 degrees gives 15, and 100 degrees gives 16, rounded up to 17, plus 15
            // is 32. 270 degrees gives 60, which wraps to 0.
            int minute = (int) Math.round(Math.toDegrees(radians));
            minute = minute / 6 + (minute % 6 >= 3 ? 1 : 0) + 15;
            if (minute >= 60)
                minute -= 60;
            mMinute = minute;
            mTvMinutes.setText(String.format("%02d", minute));
        } else {
            // Each hour spans 30 degrees, rounded to the nearest, shifted by 3 and folded into
            // 1..12. So 0 degrees gives 3, 90 gives 6, 270 gives 12, and 300 gives 13, folded to
            // 1.
            int hour = (int) Math.round(Math.toDegrees(radians));
            if (hour >= 360)
                hour -= 360;
            hour = hour / 30 + (hour % 30 >= 15 ? 1 : 0) + 3;
            if (hour > 12) {
                hour -= 12;
            }
            mHour = hour;
            mTvHours.setText(String.format("%02d", hour));
        }
        if (mCtvPm.isChecked()) {
            Logger.logDebugTagged(TAG, "time=" + mTvHours.getText() + ":" + mTvMinutes.getText() + "PM");
        } else {
            Logger.logDebugTagged(TAG, "time=" + mTvHours.getText() + ":" + mTvMinutes.getText() + "AM");
        }
        // PM adds 12 except at 12, so 12 PM stays 12 and 3 PM gives 15; AM maps 12 to 0 and keeps
        // 1..11.
        if (mOnTimePickerChangedListener != null) {
            if (mCtvPm.isChecked()) {
                mOnTimePickerChangedListener.onTimeChanged(this, mHour + 12 < 24 ? mHour + 12 : mHour, mMinute);
            } else {
                mOnTimePickerChangedListener.onTimeChanged(this, mHour >= 12 ? mHour - 12 : mHour, mMinute);
            }
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.hours) {
            // Acts only when the panel is in the other mode, handing it the shown text; the
            // checked states mark the active field.
            if (!mPicker.isHourMode()) {
                mPicker.setHourMode(mTvHours.getText().toString());
                mTvMinutes.setChecked(false);
                mTvHours.setChecked(true);
            }
        } else if (id == AppResources.id.minutes) {
            if (mPicker.isHourMode()) {
                mPicker.setMinuteMode(mTvMinutes.getText().toString());
                mTvMinutes.setChecked(true);
                mTvHours.setChecked(false);
            }
        } else if (id == AppResources.id.ctv_am) {
            // A tap on the already-checked toggle does nothing, so the listener hears only of real
            // AM/PM changes, with the same 24-hour conversion as onAngleChanged.
            if (!mCtvAm.isChecked()) {
                mCtvAm.setChecked(true);
                mCtvPm.setChecked(false);
                if (mOnTimePickerChangedListener != null) {
                    mOnTimePickerChangedListener.onTimeChanged(this, mHour >= 12 ? mHour - 12 : mHour, mMinute);
                }
            }
        } else if (id == AppResources.id.ctv_pm) {
            if (!mCtvPm.isChecked()) {
                mCtvAm.setChecked(false);
                mCtvPm.setChecked(true);
                if (mOnTimePickerChangedListener != null) {
                    mOnTimePickerChangedListener.onTimeChanged(this, mHour + 12 < 24 ? mHour + 12 : mHour, mMinute);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState, and the literal parent key matches
        // STATE_PARENT. The saved hour is in 24-hour form, which setCurrentTime splits back into
        // hour and AM/PM.
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("parent"));
        mMinute = ((Bundle) state).getInt(VALUE_MINUTE);
        mHour = ((Bundle) state).getInt(VALUE_HOUR);
        setCurrentTime(mHour, mMinute);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable p = super.onSaveInstanceState();
        final Bundle b = new Bundle();
        b.putParcelable(STATE_PARENT, p);
        b.putInt(VALUE_MINUTE, mMinute);
        // Stores the 24-hour hour, so 12 AM is saved as 0 and 12 PM as 12.
        b.putInt(VALUE_HOUR, mCtvPm.isChecked() ? (mHour + 12 < 24 ? mHour + 12 : mHour) : (mHour >= 12 ? mHour - 12 : mHour));
        return b;
    }

    /**
     * Takes a 24-hour hour. 12 stays 12 and 13..23 lose 12, both under PM. 0 becomes 12 and 1..11
     * are kept under AM. This always ends in hour mode.
     */
    public void setCurrentTime(int hour, int minute) {
        if (hour >= 12) {
            hour = hour == 12 ? 12 : hour - 12;
            mCtvPm.setChecked(true);
            mCtvAm.setChecked(false);
        } else {
            hour = hour == 0 ? 12 : hour;
            mCtvPm.setChecked(false);
            mCtvAm.setChecked(true);
        }
        mMinute = minute;
        mHour = hour;
        mTvHours.setText(String.format("%02d", hour));
        mTvMinutes.setText(String.format("%02d", minute));
        mTvHours.setChecked(true);
        mTvMinutes.setChecked(false);
        // The panel gets the unpadded hour, such as 9, while the text view shows 09.
        mPicker.setHourMode(this.mHour + "");
    }

    public void setOnTimePickerChangedListener(OnTimePickerChangedListener l) {
        this.mOnTimePickerChangedListener = l;
    }
}
