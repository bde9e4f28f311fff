/*
 * Shows a month view of one device's temperature: a dial for the current reading and a scrollable
 * bar chart of daily maximum and minimum readings over 30 days. getInstance packs the device, the
 * max/min lists, the query start time and an offset into arguments, and onCreate reads them back.
 * initViewsAndEvents then sets the unit, builds the chart data and draws the dial and bar. The
 * unit is saved per device in Profile. Drags move the shared defaultPoint, which parseXY clamps,
 * to scroll the bar.
 */
package com.cydedex.ui.sensor.temperature;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.data.PivotData;
import com.cydedex.data.PivotDataItem;
import com.cydedex.data.PivotItem;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.PercentDialView;
import com.cydedex.support.widget.racebar.LineRaceMonthBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class TempMonFragment extends TempBaseFragment implements View.OnTouchListener, View.OnClickListener {
	private static final String EXTRA_DEVICE_LIST_MAX = "device_list_max";
	private static final String EXTRA_DEVICE_LIST_MIN = "device_list_min";
	private View mRootView;
	private LineRaceMonthBarView mRaceBar;
	private PercentDialView mPercentDial;		// 当前温度百分比表盘
	PivotData mPivotData = new PivotData();
	private List<PivotDataItem> pivotMaxs = new ArrayList<PivotDataItem>();
	private List<PivotDataItem> pivotMins = new ArrayList<PivotDataItem>();

	private List<Map<String, String>> mPivotTimeList = new ArrayList<Map<String, String>>();
	private List<Map<String, Integer>> mPivotTempMinList = new ArrayList<Map<String, Integer>>();
	private List<Map<String, Integer>> mPivotTempList = new ArrayList<Map<String, Integer>>();

	/**
	 * The keys written here must match those read in onCreate; the lists travel as parcelables and
	 * the device as a serializable.
	 */
	public static TempMonFragment getInstance(PivotItem deviceItem, ArrayList<PivotDataItem> pivotMaxs, ArrayList<PivotDataItem> pivotMins, long startQueryTime, int mTimeDevOffset) {
		TempMonFragment fragment = new TempMonFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		bundle.putParcelableArrayList(EXTRA_DEVICE_LIST_MAX, pivotMaxs);
		bundle.putParcelableArrayList(EXTRA_DEVICE_LIST_MIN, pivotMins);
		bundle.putLong("start_query_time", startQueryTime);
		bundle.putInt("time_off_set", mTimeDevOffset);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceItem = (PivotItem) serializeFromArguments("device_item");
		startQueryTime = longFromArguments("start_query_time", 0);
		mTimeDevOffset = intFromArguments("time_off_set", 0);
		// These replace the empty lists the fields start with.
		pivotMaxs = parcelableArrayListFromArguments(EXTRA_DEVICE_LIST_MAX);
		pivotMins = parcelableArrayListFromArguments(EXTRA_DEVICE_LIST_MIN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_temp_month, container, false);
		return mRootView;
	}

	/**
	 * The unit must be set before the dial and the bar, which both read unitType, and the data must be
	 * built before the bar uses it.
	 */
	protected void initViewsAndEvents() {
		mRaceBar = mRootView.findViewById(R.id.line_race_bar);
		mPercentDial = mRootView.findViewById(R.id.pivot_now_temp_layout);
		mIvSwitchUnit = (ImageView) mRootView.findViewById(R.id.item_change_switch);
		mIvSwitchUnit.setOnClickListener(this);
		initTempUnit();
		initData();
		initPercentDial();
		initRaceBarView();
	}

	private void initData() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Each maximum becomes a TIME/VALUE map; the loop below does the same for minima.
		for (int i = 0; i < pivotMaxs.size(); i++) {
			Map<String, Integer> dataTempMap = new HashMap<String, Integer>();
			dataTempMap.put("TIME", pivotMaxs.get(i).time);
			dataTempMap.put("VALUE", pivotMaxs.get(i).max_value);// 放入温度数据
			mPivotTempList.add(dataTempMap);
		}

		for (int i = 0; i < pivotMins.size(); i++) {
			Map<String, Integer> dataTempMinMap = new HashMap<String, Integer>();
			dataTempMinMap.put("TIME", pivotMins.get(i).time);
			dataTempMinMap.put("VALUE", pivotMins.get(i).min_value);// 放入温度数据
			mPivotTempMinList.add(dataTempMinMap);
		}
		SimpleDateFormat mSimpleDateFormat;
		// Starts at the query time plus the offset and steps back one day per pass, so the labels
		// come out newest first and are reversed after the loop.
		long nowTimeStamp = startQueryTime +mTimeDevOffset;
		for (int i = 29; i >= 0; i--) {// 获取30天自横坐标，按正序排列
			Map<String, String> dataMap = new HashMap<String, String>();
			String day;//MM/dd
			mSimpleDateFormat = new SimpleDateFormat("MM/dd");
			day = mSimpleDateFormat.format(new Date(nowTimeStamp));
			dataMap.put("TIME", String.valueOf(nowTimeStamp));// 放入横坐标
			dataMap.put("VALUE", day);

			Date nowTime = new Date(nowTimeStamp);
			int now_day = nowTime.getDate();
			int now_month = nowTime.getMonth();

			for (int j = 0; j < pivotMaxs.size(); j++) {
				// Pivot times are in seconds, so they are scaled to milliseconds; the long literal
				// keeps the product from overflowing int.
				Date dataMaxTime = new Date(pivotMaxs.get(j).time * 1000L);
				int dataDay = dataMaxTime.getDate();
				int dataMonth = dataMaxTime.getMonth();

				// Only day of month and month are compared, not year, and the first matching entry
				// wins.
				if (dataDay == now_day && dataMonth == now_month) {
					// The key is the column's own millisecond timestamp, the same one stored under
					// TIME in mPivotTimeList. The minimum is read at the same index j, so
					// pivotMins must have an entry at each index of pivotMaxs.
					mPivotData.getMaxValue().put(nowTimeStamp, pivotMaxs.get(j).max_value);
					mPivotData.getMinValue().put(nowTimeStamp, pivotMins.get(j).min_value);
					break;
				}
			}

			nowTimeStamp -= DateUtils.DAY_IN_MILLIS;

			mPivotTimeList.add(dataMap);
		}

		// Puts the 30 columns oldest first, so the newest day sits at the right end.
		Collections.reverse(mPivotTimeList);

		mPivotData.setData(mPivotTempList);
		mPivotData.setMindata(mPivotTempMinList);
		mPivotData.setDateTime(mPivotTimeList);
	}

	private void initPercentDial() {
		int nowDegree = mDeviceItem.getTemperature();
		// Maps -45..85 onto 0..100; for example 20 gives 100 * 65 / 130 = 50.
		int percent = (int) (100.0 * (nowDegree + 45) / 130.0);//移动的范围
		mPercentDial.setPercent(percent);

		mPercentDial.setTextUnit(unitType == UnitType.DEGREE ? "℃" : "℉");
		// The stored reading is Celsius and is converted only for display.
		mPercentDial.setTextValue(unitType == UnitType.DEGREE ? nowDegree : Utils.degreeToFah(nowDegree));
	}

	private void initRaceBarView() {
		mRaceBar.initValue(mPivotTimeList.size(), mPivotData, unitType, 2);//2 代表点的个数，最大值跟最小值

		// Scrolls to the far right and bottom so the newest days show first.
		defaultPoint.x = (int) mRaceBar.getViewWidth() - mRaceBar.getLayoutWidth();
		defaultPoint.y = (int) mRaceBar.getViewHeight() - mRaceBar.getLayoutHeight();
		mRaceBar.scrollTo(defaultPoint.x, defaultPoint.y);

		mRaceBar.setOnTouchListener(this);
	}

	private void initTempUnit() {
		// A stored 0 means nothing saved, 1 means Fahrenheit and 2 means Celsius; with nothing
		// saved the system language picks the unit.
		int tempUnit = Profile.readInt(mDeviceItem.physical_id + "+pivot_temp_unit", 0);
		if (tempUnit == 0) {
			if (Utils.isChineseLanguage())
				unitType = TempBaseFragment.UnitType.DEGREE;
			else
				unitType = TempBaseFragment.UnitType.FAHRENHEIT;
		} else {
			if (tempUnit == 1)
				unitType = TempBaseFragment.UnitType.FAHRENHEIT;
			else
				unitType = TempBaseFragment.UnitType.DEGREE;
		}
		// Writing the unit back makes the stored value nonzero after the first view.
		changeUnitDataAndRes();
	}

	private void changeUnitDataAndRes() {
		Profile.writeInt(mDeviceItem.physical_id + "+pivot_temp_unit", (unitType == UnitType.FAHRENHEIT) ? 1 : 2);
		if (unitType == UnitType.FAHRENHEIT)
			mIvSwitchUnit.setImageResource(R.drawable.switch_f);
		else
			mIvSwitchUnit.setImageResource(R.drawable.switch_c);
	}

	@Override
	public void ChangeTempUnit() {
		super.ChangeTempUnit();
		changeUnitDataAndRes();
		initPercentDial();
		mRaceBar.initValue(mPivotTimeList.size(), mPivotData, unitType, 2);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Dragging the finger left raises the scroll x; for example, oldX 300 and a new x of 250
		// add 50. Returning true consumes every event.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			oldX = event.getX();
			oldY = event.getY();
		}

		if(event.getAction()==MotionEvent.ACTION_MOVE){
			defaultPoint.x += oldX - event.getX();
			defaultPoint.y += oldY - event.getY();

			parseXY(defaultPoint.x,defaultPoint.y,mRaceBar.getWidth(),mRaceBar.getHeight());
			mRaceBar.scrollTo(defaultPoint.x,defaultPoint.y);

			oldX = event.getX();
			oldY = event.getY();
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		// Only flips the unit; any redraw is left to the listener.
		if (unitType == UnitType.DEGREE)
			unitType = UnitType.FAHRENHEIT;
		else
			unitType = UnitType.DEGREE;

		mOnChangeTempUnitListener.OnChangeTempUnit();
	}

	/**
	 * Clamps each axis to 0..(content size minus visible size), and forces 0 when the content
	 * fits. For example, width 1200 and a visible 400 turn x 900 into 800 and x -10 into 0.
	 */
	protected void parseXY(float x, float y, int width, int height) {

		int parentWidth = mRaceBar.getLayoutWidth();
		int parentHeight = mRaceBar.getLayoutHeight();
		if (x < 0) {
			defaultPoint.x = 0;
		} else if (x > (width - parentWidth)) {
			defaultPoint.x = (width - parentWidth);
		} else {
			defaultPoint.x = (int) x;
		}
		if (y < 0) {
			defaultPoint.y = 0;
		} else if (y > (height - parentHeight)) {
			defaultPoint.y = (height - parentHeight);
		} else {
			defaultPoint.y = (int) y;
		}
		if (width <= parentWidth) {
			defaultPoint.x = 0;
		}
		if (height <= parentHeight) {
			defaultPoint.y = 0;
		}
	}
}
