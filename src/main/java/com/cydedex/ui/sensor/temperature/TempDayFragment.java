/*
 * Shows a day of temperature: a dial with the current reading, a scrollable line chart of 24
 * hourly slots, and a button that toggles between Celsius and Fahrenheit. onCreate unpacks the
 * arguments set by getInstance; initViewsAndEvents then resolves the unit, builds the hourly slots
 * from the readings, fills the dial and sets up the chart. The unit is stored per device under its
 * physical_id plus a suffix, as 1 for Fahrenheit and 2 for Celsius. A click flips the shared
 * unitType and notifies the host activity; ChangeTempUnit stores the unit and redraws the dial and
 * chart from the data already built.
 */
package com.cydedex.ui.sensor.temperature;

import android.annotation.SuppressLint;
import android.os.Bundle;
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
import com.cydedex.support.widget.racebar.LineRaceBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class TempDayFragment extends TempBaseFragment implements View.OnTouchListener, View.OnClickListener {

	private LineRaceBarView mRaceBar;
	private PercentDialView mPercentDial;
	private PivotData mPivotData = new PivotData();
	/**
	 * Readings from the arguments; each item's time is in seconds, since it is multiplied by 1000
	 * before becoming a Date.
	 */
	private List<PivotDataItem> mPivotDataItemList = new ArrayList<PivotDataItem>();
	/**
	 * 24 hourly slots: TIME holds the slot's millisecond timestamp as a string and VALUE its hour
	 * label. They are oldest first after the reversal in initData.
	 */
	private List<Map<String, String>> mPivotTimeList = new ArrayList<Map<String, String>>();
	private List<Map<String, Integer>> mPivotTempList = new ArrayList<Map<String, Integer>>();
	private View mRootView;

	public static TempDayFragment getInstance(PivotItem dItem, ArrayList<PivotDataItem> dataArray, long startTime, int offsetTime) {
		TempDayFragment tempDayFragment = new TempDayFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", dItem);
		bundle.putParcelableArrayList(EXTRA_DEVICE_LIST, dataArray);
		bundle.putLong(EXTRA_START_TIME, startTime);
		bundle.putInt(EXTRA_TIME_OFF_SET, offsetTime);
		tempDayFragment.setArguments(bundle);
		return tempDayFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceItem = (PivotItem) serializeFromArguments("device_item");
		startQueryTime = longFromArguments(EXTRA_START_TIME, 0);
		mTimeDevOffset = intFromArguments(EXTRA_TIME_OFF_SET, 0);
		mPivotDataItemList = parcelableArrayListFromArguments(EXTRA_DEVICE_LIST);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_temp_day, container, false);
		return mRootView;
	}

	@Override
	protected void initViewsAndEvents() {
		mPercentDial = mRootView.findViewById(R.id.pivot_now_temp_layout);
		mRaceBar = mRootView.findViewById(R.id.line_race_bar);
		// Must be found before initTempUnit runs, because initTempUnit sets this button's image.
		mIvSwitchUnit = (ImageView)mRootView.findViewById(R.id.item_change_switch);
		mIvSwitchUnit.setOnClickListener(this);
		// initTempUnit must run first, because it sets unitType, which the dial and the chart read.
		initTempUnit();
		initData();
		initPercentDial();
		initRaceBarView();
	}

	private void initData() {
		long nowTimeStamp = startQueryTime + mTimeDevOffset;
		// The hour label comes from TemperatureActivity.hourLabels keyed by hour. After each
		// slot it steps back, wrapping from 0 to 23.
		int nowHour = new Date(nowTimeStamp).getHours();

		// Each pass fills one hour slot, newest first, then steps back an hour, so the 24 slots
		// end at the query start plus offset.
		for (int i = 23; i >= 0; i--) {
			Map<String, String> dataMap = new HashMap<String, String>();
			String hour = (String) TemperatureActivity.hourLabels.get(nowHour);
			nowHour--;
			if (nowHour < 0) {
				nowHour = 23;
			}
			dataMap.put("TIME", String.valueOf(nowTimeStamp));
			dataMap.put("VALUE", hour);

			Date nowTime = new Date(nowTimeStamp);
			int now_day = nowTime.getDate();
			int now_hour = nowTime.getHours();
			// A reading matches on day of month and hour; month and year are not compared, and
			// only the first match is kept. An unmatched slot gets no value entry.
			for (int j = 0; j < mPivotDataItemList.size(); j++) {
				long timestamp = mPivotDataItemList.get(j).time * 1000L;
				int tempValue = mPivotDataItemList.get(j).value;

				Date dataTime = new Date(timestamp);
				int dataDay = dataTime.getDate();
				int dataHour = dataTime.getHours();
				if (dataDay == now_day && dataHour == now_hour) {
					mPivotData.getValue().put(nowTimeStamp, tempValue);
					break;
				}
			}

			mPivotTimeList.add(dataMap);
			nowTimeStamp -= 3600 * 1000L;
		}
		// Reversal makes the slots oldest first, matching the chart's left-to-right order.
		Collections.reverse(mPivotTimeList);
		mPivotData.setDateTime(mPivotTimeList);

		// Raw readings as TIME/VALUE maps, in argument order.
		for (int i = 0; i < mPivotDataItemList.size(); i++) {
			Map<String, Integer> dataDeviceTempMap = new HashMap<String, Integer>();
			dataDeviceTempMap.put("TIME", mPivotDataItemList.get(i).time);
			dataDeviceTempMap.put("VALUE", mPivotDataItemList.get(i).value);
			mPivotTempList.add(dataDeviceTempMap);
		}
		mPivotData.setData(mPivotTempList);
	}

	private void initPercentDial() {
		int nowDegree = mDeviceItem.getTemperature();
		// Maps -45..85 onto 0..100: a reading of 20 gives 100 × 65 / 130 = 50, and the int cast
		// drops any fraction.
		int percent = (int) (100.0 * (nowDegree + 45) / 130.0);
		mPercentDial.setPercent(percent);
		mPercentDial.setTextUnit(unitType == UnitType.DEGREE ? "℃" : "℉");
		// The stored reading is treated as Celsius: it is converted for Fahrenheit and shown as is
		// otherwise.
		mPercentDial.setTextValue(unitType == UnitType.DEGREE ? nowDegree : Utils.degreeToFah(nowDegree));
	}

	private void initRaceBarView() {
		mRaceBar.initValue(mPivotTimeList.size(), mPivotData, unitType, 1);
		// Starts scrolled to the newest end: the chart width minus the visible layout width.
		defaultPoint.x = (int) mRaceBar.getViewWidth() - mRaceBar.getLayoutWidth();
		defaultPoint.y = (int) mRaceBar.getViewHeight() - mRaceBar.getLayoutHeight();
		mRaceBar.scrollTo(defaultPoint.x, defaultPoint.y);
		mRaceBar.setOnTouchListener(this);
    }

    private void initTempUnit(){
        // 0 means nothing is stored yet for this device, 1 means Fahrenheit, and any other value
        // means Celsius.
        int tempUnit = Profile.readInt(mDeviceItem.physical_id + "+pivot_temp_unit", 0);
        if (tempUnit == 0) {   //初始化 应该按手机本地语言设置
            if (Utils.isChineseLanguage()) {
                unitType = UnitType.DEGREE;
            } else {
                unitType = UnitType.FAHRENHEIT;
            }
        } else if (tempUnit == 1) {
            unitType = UnitType.FAHRENHEIT;
        } else {
            unitType = UnitType.DEGREE;
        }
        // Writes back 1 or 2, so later reads for this device skip the language check.
        changeUnitDataAndRes();
    }

    private void changeUnitDataAndRes(){
        // Fahrenheit is stored as 1 and Celsius as 2, matching how initTempUnit reads the value.
        Profile.writeInt(mDeviceItem.physical_id + "+pivot_temp_unit", unitType == UnitType.FAHRENHEIT ? 1 : 2);

        if(unitType == UnitType.FAHRENHEIT) {
            mIvSwitchUnit.setImageResource(R.drawable.switch_f);
        }else {
            mIvSwitchUnit.setImageResource(R.drawable.switch_c);
        }
    }

	@Override
	public void ChangeTempUnit() {
		super.ChangeTempUnit();
        // The slot and reading lists are not rebuilt; only the dial and chart are redrawn with the
        // new unitType.
        changeUnitDataAndRes();
		initPercentDial();
		mRaceBar.initValue(mPivotTimeList.size(), mPivotData, unitType, 1);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			oldX = event.getX();
			oldY = event.getY();
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			defaultPoint.x = (int) (defaultPoint.x + (oldX - event.getX()));
			defaultPoint.y = (int) (defaultPoint.y + (oldY - event.getY()));

			// Here the clamp bounds come from the chart view's laid-out width and height.
			parseXY(defaultPoint.x, defaultPoint.y, mRaceBar.getWidth(), mRaceBar.getHeight());
			mRaceBar.scrollTo(defaultPoint.x, defaultPoint.y);
			oldX = event.getX();
			oldY = event.getY();
		}
		return true;
	}

	/**
	 * Clamps each axis to the range 0 to total size minus visible size; for example, with a total
	 * of 1200 and 800 visible, x = 450 becomes 400.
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

		// When the content fits the layout, the axis is pinned at 0, overriding the clamp above.
		if (totalWidth <= parentWidth) defaultPoint.x = 0;
		if (totalHeight <= parentHeight) defaultPoint.y = 0;
	}

	@Override
	public void onClick(View v) {
		// The static unitType flips before the listener is called, so anything the host does in
		// response already sees the new unit.
		if(unitType == UnitType.DEGREE) {
			unitType = UnitType.FAHRENHEIT;
		}else {
			unitType = UnitType.DEGREE;
		}
		mOnChangeTempUnitListener.OnChangeTempUnit();
	}
}
