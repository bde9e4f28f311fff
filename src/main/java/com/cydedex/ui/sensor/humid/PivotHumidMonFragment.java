/*
 * Shows a humidity screen: a dial with the device's current humidity and a horizontally scrollable
 * bar chart with 30 daily slots. getInstance packs the device item, readings, query start time and
 * offset into arguments, and onCreate unpacks them. initViewsAndEvents then builds the chart data,
 * fills the dial and sets up the chart, in that order, because initRaceBarView needs mPivotData
 * and the slot count that initDatas produces. The chart's scroll offset lives in defaultPoint,
 * which initRaceBarView, onTouch and parseXY all share, and it is clamped to the scrollable range
 * on each drag.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class PivotHumidMonFragment extends BaseFragment implements View.OnTouchListener {

    private RaceBarView mRaceBar;
    private static final String EXTRA_DEVICE_LIST = "device_list";
    private static final String EXTRA_START_TIME = "start_query_time";
    private static final String EXTRA_TIME_OFF_SET = "time_off_set";
    /**
     * Readings from the arguments; each item's time is in seconds, since it is multiplied by 1000
     * before becoming a Date.
     */
    private List<PivotDataItem> pivots;
    private View mViewRoot;
    private PercentDialView mHumidPercentDial;
    private PivotItem mDeviceItem;
    private TextView mTvTags;
    /**
     * Current scroll offset of the chart in pixels; it starts at the far end and moves with each
     * drag.
     */
    private Point defaultPoint = new Point();
    /**
     * Last touch position, updated on DOWN and after each MOVE so that each move scrolls only by
     * its own delta.
     */
    private float oldX = 0, oldY = 0;
    /**
     * Added to startQueryTime to get the newest slot's time in milliseconds.
     */
    private int mTimeDevOffset = 0;
    private long startQueryTime;
    private PivotData mPivotData = new PivotData();
    /**
     * One map per day slot: TIME holds the slot's millisecond timestamp as a string and VALUE its
     * MM/dd label. It is built newest first and then reversed.
     */
    private List<Map<String, String>> mPoivtTimeList = new ArrayList<Map<String, String>>();
    /**
     * Raw readings as TIME/VALUE maps, in argument order.
     */
    private List<Map<String, Integer>> mPoivtHumidList = new ArrayList<Map<String, Integer>>();

    /**
     * onCreate reads the arguments back under these same keys, so the keys in both places must
     * stay in step.
     */
    public static PivotHumidMonFragment getInstance(PivotItem pItem, ArrayList<PivotDataItem> dataArray, long startTime, int offsetTime) {
        PivotHumidMonFragment pivotHumidMonFragment = new PivotHumidMonFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", pItem);
        bundle.putParcelableArrayList(EXTRA_DEVICE_LIST, dataArray);
        bundle.putLong(EXTRA_START_TIME, startTime);
        bundle.putInt(EXTRA_TIME_OFF_SET, offsetTime);
        pivotHumidMonFragment.setArguments(bundle);
        return pivotHumidMonFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceItem = (PivotItem) serializeFromArguments("device_item");
        pivots = parcelableArrayListFromArguments(EXTRA_DEVICE_LIST);
        startQueryTime = longFromArguments(EXTRA_START_TIME, 0);
        mTimeDevOffset = intFromArguments(EXTRA_TIME_OFF_SET, 0);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewRoot = inflater.inflate(R.layout.fragment_humidity, container, false);
        return mViewRoot;
    }

    @Override
    protected void initViewsAndEvents() {
        mHumidPercentDial = mViewRoot.findViewById(R.id.pivot_now_humid_layout);
        mRaceBar = mViewRoot.findViewById(R.id.race_bar);
        mTvTags = mViewRoot.findViewById(R.id.pivot_hours_tag);
        mTvTags.setText(R.string.pivot_days_tag);
        initDatas();
        initPercentDialView();
        initRaceBarView();
    }

    private void initDatas() {
        for (int i = 0; i < pivots.size(); i++) {
            final Map<String, Integer> dataTempMap = new HashMap<String, Integer>();
            dataTempMap.put("TIME", pivots.get(i).time);
            dataTempMap.put("VALUE", pivots.get(i).value);
            mPoivtHumidList.add(dataTempMap);
        }

        // Starts from the newest day. Each pass labels the day, looks up its reading and steps
        // back 24 hours, giving 30 slots.
        long nowTimeStamp = startQueryTime + mTimeDevOffset;
        for (int i = 29; i >= 0; i--) {
            Map<String, String> dataMap = new HashMap<String, String>();
            // The label, and getDate and getMonth below, use the device's default time zone.
            String day = new SimpleDateFormat("MM/dd").format(new Date(nowTimeStamp));
            dataMap.put("TIME", String.valueOf(nowTimeStamp));
            dataMap.put("VALUE", day);

            Date nowTime = new Date(nowTimeStamp);
            int now_day = nowTime.getDate();
            int now_month = nowTime.getMonth();
            // A reading matches when its day of month and month equal the slot's; the year is not
            // compared, and the break keeps only the first match. A slot with no match gets no
            // entry in the value map.
            for (int j = 0; j < pivots.size(); j++) {

                long timestamp = pivots.get(j).time * 1000L;
                int value = pivots.get(j).value;

                Date dataTime = new Date(timestamp);
                int dataDay = dataTime.getDate();
                int datamonth = dataTime.getMonth();
                if (dataDay == now_day && datamonth == now_month) {
                    mPivotData.getValue().put(nowTimeStamp, value);
                    break;
                }
            }
            // Example: a start at noon on 03/31 yields slots 03/31, 03/30 and so on back to 03/02.
            nowTimeStamp -= 24 * 3600 * 1000L;
            mPoivtTimeList.add(dataMap);
        }

        // Slots were added newest first; reversing puts the oldest day at index 0, matching the
        // chart's left-to-right order.
        Collections.reverse(mPoivtTimeList);
        mPivotData.setData(mPoivtHumidList);
        mPivotData.setDateTime(mPoivtTimeList);
    }

    private void initPercentDialView() {
        mHumidPercentDial.setTextUnit("%");
        // The same number is used as both text and percent, so humidity is taken as already on a 0
        // to 100 scale.
        mHumidPercentDial.setTextValue(mDeviceItem.getHumidity());
        mHumidPercentDial.setPercent(mDeviceItem.getHumidity());
    }

    private void initRaceBarView() {
        mRaceBar.initData(mPoivtTimeList.size(), mPivotData, 4);

        // Scrolls to the far end so the newest slots show first; for example, a 1500px chart in a
        // 1000px layout starts at x = 500.
        defaultPoint.x = (int) mRaceBar.getViewWidth() - mRaceBar.getLayoutWidth();
        defaultPoint.y = (int) mRaceBar.getViewHeight() - mRaceBar.getLayoutHeight();
        mRaceBar.scrollTo(defaultPoint.x, defaultPoint.y);
        mRaceBar.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            oldX = event.getX();
            oldY = event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A finger moving left raises the offset: going from oldX 300 to 280 adds 20, which
            // reveals later slots.
            defaultPoint.x = (int) (defaultPoint.x + (oldX - event.getX()));
            defaultPoint.y = (int) (defaultPoint.y + (oldY - event.getY()));

            // parseXY clamps defaultPoint in place; it receives the unclamped sums.
            parseXY(defaultPoint.x, defaultPoint.y, (int) mRaceBar.getViewWidth(), (int) mRaceBar.getViewHeight());
            mRaceBar.scrollTo(defaultPoint.x, defaultPoint.y);
            oldX = event.getX();
            oldY = event.getY();
        }
        // Returning true consumes every event, so the view keeps receiving the MOVE events that
        // follow a DOWN.
        return true;
    }

    /**
     * Clamps each axis to the range 0 to total size minus visible size; for example, with a total
     * of 1500 and 1000 visible, x = 600 becomes 500 and x = -10 becomes 0.
     */
    protected void parseXY(float currentX, float currentY, int totalWidth, int totalHeight) {
        int parentWidth = mRaceBar.getLayoutWidth();
        int parentHeight = mRaceBar.getLayoutHeight();
        if (currentX < 0) defaultPoint.x = 0;
        else if (currentX > totalWidth - parentWidth) defaultPoint.x = totalWidth - parentWidth;
        else defaultPoint.x = (int) currentX;

        if (currentY < 0) defaultPoint.y = 0;
        else if (currentY > totalHeight - parentHeight) defaultPoint.y = totalHeight - parentHeight;
        else defaultPoint.y = (int) currentY;

        // When the content fits the layout, the upper bound is zero or negative, so the axis is
        // pinned at 0 and this overrides the clamp above.
        if (totalWidth <= parentWidth) defaultPoint.x = 0;
        if (totalHeight <= parentHeight) defaultPoint.y = 0;
    }
}
