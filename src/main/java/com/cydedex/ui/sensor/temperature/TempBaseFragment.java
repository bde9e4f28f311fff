/*
 * Common base for the temperature fragments. It holds the display unit as a static field shared by
 * every instance and subclass, the argument keys, the drag-scroll state and the host activity,
 * which acts as the unit-change listener.
 */
package com.cydedex.ui.sensor.temperature;

import android.app.Activity;
import android.widget.ImageView;

import android.graphics.Point;
import com.cydedex.data.PivotItem;
import com.cydedex.library.base.BaseFragment;

public class TempBaseFragment extends BaseFragment {

    /**
     * Display unit; DEGREE shows Celsius (℃) and FAHRENHEIT shows ℉.
     */
    public static enum UnitType {
        DEGREE,
        FAHRENHEIT
    }

    public static UnitType unitType = UnitType.FAHRENHEIT;   // Fahrenheit by default
    protected static final String EXTRA_DEVICE_LIST = "device_list";
    protected static final String EXTRA_START_TIME = "start_query_time";
    protected static final String EXTRA_TIME_OFF_SET = "time_off_set";
    protected PivotItem mDeviceItem;

    protected Point defaultPoint = new Point();
    protected float oldX = 0, oldY = 0;
    protected int mTimeDevOffset = 0;
    protected OnChangeTempUnitListener mOnChangeTempUnitListener = null;
    protected long startQueryTime;
    protected ImageView mIvSwitchUnit;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnChangeTempUnitListener; otherwise this cast throws
        // ClassCastException on attach.
        mOnChangeTempUnitListener = (OnChangeTempUnitListener) activity;
    }
    @Override
    protected void initViewsAndEvents() {
    }

    /**
     * Empty hook; subclasses override it to redraw in the current unitType.
     */
    public void ChangeTempUnit() {

    }

    public interface OnChangeTempUnitListener {
        void OnChangeTempUnit();
    }
}
