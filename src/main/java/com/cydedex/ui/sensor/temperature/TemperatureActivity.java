/*
 * Shows temperature history for one device on a 24-hour tab and a 30-day tab. Loading follows a
 * chain: device lookup, then time zone offset, then two parallel history requests whose callbacks
 * set flags until checkAllLoaded builds the pager. Readings are rounded to whole numbers, and the
 * month request supplies a maximum and a minimum per item. The two fragments are kept in an array
 * so that a unit switch in either one can refresh both through onUnitChanged. Every exit, whether
 * a back press or a failure, goes through finishWithResult, which reports RESULT_OK to the caller.
 */
package com.cydedex.ui.sensor.temperature;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.TabPagerAdapter;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import account.DeviceManager;
import account.TimeZoneManager;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.AppUtils;
import app.util2.DialogUtils;

/**
 *          Pivot Temperature.
 */

public class TemperatureActivity extends BaseActivity2 implements TemperatureBaseFragment.TemperatureUnitListener {
	private DeviceItem device = null;

	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private TemperatureDayFragment dayFragment;
	private TemperatureMonthFragment monthFragment;
	private boolean dayLoaded = false;
	private boolean monthLoaded = false;
	private boolean timeZoneLoaded = false;
	/**
	 * Filled by the day callback and passed to the day fragment.
	 */
	private ArrayList dayData = new ArrayList();
	/**
	 * Each month reading is added to both this list and monthRangeItems, so the two lists hold the
	 * same objects in the same order.
	 */
	private ArrayList monthItems = new ArrayList();
	private ArrayList monthRangeItems = new ArrayList();
	/**
	 * Assigned in initViewPager; the adapter and onUnitChanged both read this same array.
	 */
	private Fragment[] fragments;
	private int timeOffset = 0;
	private Dialog loadingDialog;

	private int getYesterdayTimestamp() {
		return (int) (System.currentTimeMillis() / 1000L) - 86400; // 减去一天的秒数
	}

	private int getMonthAgoTimestamp() {
		return (int) (System.currentTimeMillis() / 1000L) - 30 * 86400; // 减去30天的秒数
	}

	private int getCurrentTimestamp() {
		return (int) (System.currentTimeMillis() / 1000L);
	}
	
	/**
	 * Reports RESULT_OK with an empty intent, even when leaving because of an error.
	 */
	private void finishWithResult() {
		Dialog dialog = loadingDialog;
		if (dialog != null) {
			dialog.cancel();
		}

		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	private void initViewPager() {
		viewPager = findViewById(AppResources.id.view_pager);
		tabStrip = findViewById(AppResources.id.tabs);

		// Both fragments are created once here, with the current time in milliseconds and the
		// offset, and the adapter reuses them every time it asks.
		dayFragment = TemperatureDayFragment.newInstance(device, dayData, getCurrentTimestamp() * 1000L, timeOffset);
		monthFragment = TemperatureMonthFragment.newInstance(device, monthItems,
				monthRangeItems, getCurrentTimestamp() * 1000L, timeOffset);
		fragments = new Fragment[] { dayFragment, monthFragment };

		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()) {

			@Override
			public CharSequence[] getTitles() {
				return new CharSequence[] { getResources().getString(AppResources.string.pivot_tday), getResources()
						.getString(AppResources.string.pivot_tmonth) };
			}

			@Override
			public Fragment[] getFragments() {
				return fragments;
			}
		});
		tabStrip.setViewPager(viewPager);
	}

	/**
	 * 请求数据.
	 */
	private void requestData() {
		// The day request passes 2 as its second argument and the month request passes 4; both run
		// from their start time up to the same current second.
		DeviceApi.getWeatherHistory(device.physical_id,	2, 0, 50, 1, 0, getYesterdayTimestamp(), getCurrentTimestamp(),	new DayDataCallback());
		DeviceApi.getWeatherHistory(device.physical_id, 4, 0, 50, 1, 0, getMonthAgoTimestamp(), getCurrentTimestamp(), new MonthDataCallback());
	}

	private void checkAllLoaded() {
		if (dayLoaded && monthLoaded && timeZoneLoaded) {
			initViewPager();

			// 关闭等待对话框
			if (loadingDialog != null) {
				loadingDialog.cancel();
			}
		}
	}

	class DayDataCallback implements HttpRequestManager.OnHttpResultListener {
		@Override
		public void onHttpResult(int errCode, JSONObject jDataSu) {
			try {
				if (ErrorCodes.isSuccess(errCode)) {
					JSONArray arrJson = jDataSu.getJSONArray("data");
					for (int index = 0; index < arrJson.length(); index++) {
						// 列表数据
						PivotDataItem tempDay = new PivotDataItem();
						JSONObject jData = (JSONObject) arrJson.get(index);

						tempDay.label = jData.getString("physical_id"); // 设备标识
						tempDay.start = jData.getInt("channel_id"); // 通道ID
						tempDay.level = jData.getInt("time"); // 时间
						// Rounded rather than truncated: 23.5 becomes 24 and -2.5 becomes -2.
						tempDay.end = (int) Math.round(jData.getDouble("value")); // 数值
						tempDay.step = jData.getInt("type"); // 类型

						dayData.add(tempDay);
					}

					dayLoaded = true;
					checkAllLoaded();
				}
				else {
					AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
					finishWithResult();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				finishWithResult();
			}
		}
	}

	class MonthDataCallback implements HttpRequestManager.OnHttpResultListener {

		@Override
		public void onHttpResult(int errCode, JSONObject jDataSu) {
			try {
				if (ErrorCodes.isSuccess(errCode)) {
					JSONArray arrJson = jDataSu.getJSONArray("data");
					for (int index = 0; index < arrJson.length(); index++) {
						// 列表数据
						PivotDataItem dataItem = new PivotDataItem();
						JSONObject jData = (JSONObject) arrJson.get(index);

						dataItem.label = jData.getString("physical_id"); // 设备标识
						dataItem.start = jData.getInt("channel_id"); // 通道ID
						dataItem.level = jData.getInt("time"); // 时间
						// Month items keep the rounded maximum in weight and the rounded minimum
						// in rank; no value field is read here.
						dataItem.weight = (int) Math.round(jData.getDouble("max_value")); // 最大值
						dataItem.rank = (int) Math.round(jData.getDouble("min_value")); // 最小值
						dataItem.step = jData.getInt("type"); // 类型

						monthItems.add(dataItem);
						monthRangeItems.add(dataItem);
					}

					monthLoaded = true;
					checkAllLoaded();
				}
				else {
					AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
					finishWithResult();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				finishWithResult();
			}
		}
	}

	@Override
	public void onUnitChanged() {
		// Refreshes only the fragments currently added to the activity; each element is cast to
		// TemperatureBaseFragment.
		for (Fragment fragment : fragments) {
			if (fragment.isAdded()) {
				((TemperatureBaseFragment) fragment).refresh();
			}
		}
	}

	/**
	 * Static so that TemperatureDayFragment can read the labels directly. They are rebuilt on each
	 * successful device lookup, running from "0:00" am to "11:00" pm with hour 12 as "12:00" pm.
	 */
	public static Map hourLabels;
	public static Map labelHours;

	public void initHourLabels() {
		int i = 0;
		int curTime = 0;
		String label = null;
		String amSuffix = null;
		String pmSuffix = getString(AppResources.string.pm);
		amSuffix = getString(AppResources.string.am);
		hourLabels = new HashMap();
		labelHours = new HashMap();
		String format = getString(AppResources.string.txt_date_key_ampm_time);
		for (i = 0; i < 24; i++) {
			if (i < 12)
				label = amSuffix;
			else
				label = pmSuffix;

			if (i > 12)
				curTime = i - 12;
			else
				curTime = i;

			hourLabels.put(i, String.format(format, curTime + ":00", label));
			labelHours.put(String.format(format, curTime + ":00", label), i);
		}
	}

	@Override
	protected void initViewsAndEvents(Bundle saveInstanceState) {
		setTitle(AppResources.string.txt_setting_item_temper);
		setContentView(AppResources.layout.activity_temp_option);

		String deviceId = this.getIntentExtraId();
		// Touches outside the dialog do not dismiss it, so the wait ends through checkAllLoaded or
		// finishWithResult.
		loadingDialog = DialogUtils.showLoadingDialogRes(this, AppResources.string.txt_wait_please);
		loadingDialog.setCanceledOnTouchOutside(false);

		DeviceManager manager = DeviceManager.getInstance();
		// If no manager instance is returned, nothing is requested and the dialog stays shown.
		if (manager != null) {
			manager.getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
				@Override
				public void onDevice(DeviceItem di) {
					if (di == null) {
						finishWithResult();
						return;
					}

					device = di;

					TimeZoneManager.getOffset(device.time_zone, new TimeZoneManager.OffsetCallback() {
						@Override
						public void onOffset(int errCode, long timeOff) {
							if (ErrorCodes.isSuccess(errCode)) {
								// The int cast binds before the division, so the offset is
								// narrowed to int first and then divided by 1000.
								timeOffset = (int) timeOff / 1000;
								timeZoneLoaded = true;
								requestData();
							}
							else {
								AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
								finishWithResult();
							}
						}
					});

					initHourLabels();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
