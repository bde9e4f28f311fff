/*
 * Shows one sensor's humidity as a dial with its current value and a scrollable bar chart of the
 * last 24 hours. initDatas builds 24 hourly slots that end at startQueryTime plus the time offset.
 * Each slot gets an hour label from the host HumidActivity and is paired with the first reading
 * whose day of month and hour match. The slots are then reversed into oldest-first order and
 * passed to RaceBarView together with the raw readings. The chart opens scrolled to its far end,
 * and touch drags move it within bounds that parseXY clamps.
 */
package com.cydedex.ui.sensor.humid;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import android.graphics.Point;
import com.cydedex.data.PivotData;
import com.cydedex.data.PivotDataItem;
import com.cydedex.data.PivotItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.PercentDialView;
import com.cydedex.support.widget.racebar.RaceBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class PivotHumidFragment extends BaseFragment implements View.OnTouchListener {

    private static final String EXTRA_DEVICE_LIST = "device_list";
    private static final String EXTRA_TIME_OFF_SET = "time_off_set";
    private static final String EXTRA_START_TIME = "start_query_time";

    private PercentDialView mHumidPercentDial;
    private RaceBarView mRaceBar;
    private TextView mTvTags;
    private View mViewRoot;

    private List<PivotDataItem> pivots;

    private Point defaultPoint = new Point();

    private PivotItem mDeviceItem;

    private float oldX = 0, oldY = 0;

    /**
     * Added to startQueryTime to get the moment the newest slot represents.
     */
    private int mTimeDevOffset = 0;
    private long startQueryTime;

    private PivotData mPivotData = new PivotData();

    /**
     * Hour slots: "TIME" holds the slot timestamp in milliseconds and "VALUE" holds its label.
     */
    private List<Map<String, String>> mPoivtTimeList = new ArrayList<Map<String, String>>();
    /**
     * Raw readings copied from pivots, keeping their own time and value.
     */
    private List<Map<String, Integer>> mPoivtHumidList = new ArrayList<Map<String, Integer>>();

    public static PivotHumidFragment getInstance(PivotItem item, ArrayList<PivotDataItem> pivotDays, long startQueryTime, int mTimeDevOffset) {
        PivotHumidFragment fragment = new PivotHumidFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putParcelableArrayList(EXTRA_DEVICE_LIST, pivotDays);
        bundle.putLong(EXTRA_START_TIME, startQueryTime);
        bundle.putInt(EXTRA_TIME_OFF_SET, mTimeDevOffset);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceItem = (PivotItem) serializeFromArguments("device_item");
        pivots = parcelableArrayListFromArguments(EXTRA_DEVICE_LIST);
        startQueryTime = longFromArguments(EXTRA_START_TIME, 0);
        mTimeDevOffset = intFromArguments(EXTRA_TIME_OFF_SET, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewRoot = inflater.inflate(R.layout.fragment_humidity, container, false);
        return mViewRoot;
    }

    @Override
    protected void initViewsAndEvents() {
        mHumidPercentDial = mViewRoot.findViewById(R.id.pivot_now_humid_layout);
        mRaceBar = mViewRoot.findViewById(R.id.race_bar);
        mTvTags = mViewRoot.findViewById(R.id.pivot_hours_tag);
        mTvTags.setText(R.string.pivot_hours_tag);
        initDatas();
        initPercentDialView();
        initRaceBarView();
    }

    /**
     * Starts from the newest hour and steps back one hour 24 times. nowHour indexes the labels and
     * wraps from 0 to 23, so a start at 1 o'clock uses labels 1, 0, 23, 22, and so on. Reading
     * times are in seconds and become milliseconds with a factor of 1000L. A reading fills a slot
     * only when its day of month and hour match, and only the first match is used. The host
     * activity must be a HumidActivity.
     */
    private void initDatas() {
        long nowTimeStamp = startQueryTime + mTimeDevOffset;
        int nowHour = new Date(nowTimeStamp).getHours();

        for( int index = 23; index >= 0; --index) {
            Map<String, String> dataMap = new HashMap<String, String>();

            String hour = (String) ((HumidActivity)getActivity()).getHourLabels().get(nowHour);
            if (--nowHour < 0) {
                nowHour = 23;
            }
            dataMap.put("TIME", String.valueOf(nowTimeStamp));
            dataMap.put("VALUE", hour);

            Date nowTime = new Date(nowTimeStamp);
            int now_day = nowTime.getDate();
            int now_hour = nowTime.getHours();
            for (int j = 0; j < pivots.size(); j++) {
                long timestamp = pivots.get(j).time * 1000L;
                int value = pivots.get(j).value;
                Date dataTime = new Date(timestamp);
                int dataDay = dataTime.getDate();
                int dataHour = dataTime.getHours();

                if (dataDay == now_day && dataHour == now_hour) {
                    mPivotData.getValue().put(nowTimeStamp, value);
                    break;
                }
            }
            mPoivtTimeList.add(dataMap);
            nowTimeStamp -= 60 * 60 * 1000;
        }
        // Reversing turns the newest-first loop into oldest-first order, so a start of 14:30 runs
        // from 15:30 of the day before to 14:30.
        Collections.reverse(mPoivtTimeList);
        mPivotData.setDateTime(mPoivtTimeList);

        for( int index = 0; index < pivots.size(); index++) {
            Map<String, Integer> dataTempMap = new HashMap<String, Integer>();
            dataTempMap.put("TIME", pivots.get(index).time);
            dataTempMap.put("VALUE", pivots.get(index).value);
            mPoivtHumidList.add(dataTempMap);
        }

        mPivotData.setData(mPoivtHumidList);

    }

    private void initPercentDialView() {
        mHumidPercentDial.setTextUnit("%");
        mHumidPercentDial.setTextValue(mDeviceItem.getHumidity());
        mHumidPercentDial.setPercent(mDeviceItem.getHumidity());
    }

    private void initRaceBarView() {
        // Content width minus visible width is the largest scroll offset, so the chart opens at
        // its right and bottom end.
        mRaceBar.initData(mPoivtTimeList.size(), mPivotData, 3);
        defaultPoint.x = (int) mRaceBar.getViewWidth() - mRaceBar.getLayoutWidth();
        defaultPoint.y = (int) mRaceBar.getViewHeight() - mRaceBar.getLayoutHeight();
        mRaceBar.scrollTo(defaultPoint.x,defaultPoint.y);
        mRaceBar.setOnTouchListener(this);
    }

    /**
     * On each move the finger's change is added in reverse, so dragging left scrolls the content
     * right. The point is then clamped and the last position updated. Returning true takes every
     * touch on the chart.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(event.getAction()== MotionEvent.ACTION_DOWN)	{
            oldX=event.getX();
            oldY=event.getY();
        }
        if(event.getAction()== MotionEvent.ACTION_MOVE)	{

            defaultPoint.x = (int) (defaultPoint.x + (oldX-event.getX()));
            defaultPoint.y = (int) (defaultPoint.y + (oldY - event.getY()));

            parseXY(defaultPoint.x, defaultPoint.y, mRaceBar.getWidth(), mRaceBar.getHeight());
            mRaceBar.scrollTo(defaultPoint.x,defaultPoint.y);

            oldX=event.getX();
            oldY=event.getY();
        }

        return true;
    }

    /**
     * Clamps x to 0 through width minus parentWidth, and y the same way. For width 1000 and
     * parentWidth 400, x 650 becomes 600.
     */
    protected void parseXY(final float x, final float y, int width, int height) {

        int parentWidth = mRaceBar.getLayoutWidth();
        int parentHeight = mRaceBar.getLayoutHeight();

        if (x < 0) {
            defaultPoint.x = 0;
        } else if (x > width - parentWidth) {
            defaultPoint.x = width - parentWidth;
        } else {
            defaultPoint.x = (int) x;
        }

        if (y < 0) {
            defaultPoint.y = 0;
        } else if (y > height - parentHeight) {
            defaultPoint.y = height - parentHeight;
        } else {
            defaultPoint.y = (int) y;
        }

        // Content no wider than the layout gives a negative bound: width 300 against 400 turns x
        // 10 into -100 above, and this resets it to 0.
        if (width <= parentWidth ) {
            defaultPoint.x = 0;
        }

        if (height <= parentHeight ) {
            defaultPoint.y = 0;
        }

    }
}
