/*
 * Shows a device's humidity history on two tabs, one for the last 24 hours and one for the last 30
 * days. initViewsAndEvents opens a loading dialog and looks up the device. The lookup callback
 * asks for the device's time zone offset, and only when that succeeds does requestData send two
 * history requests in parallel. Each response callback fills its own list and sets its own flag,
 * and checkAllLoaded builds the pager and closes the dialog once the offset, day and month flags
 * are all set. Any failed step cancels the dialog and finishes the activity, showing an error
 * toast where an error code is available.
 */
package com.cydedex.ui.sensor.humid;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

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
import app.humidity.HumidityDayFragment;
import app.humidity.HumidityHourFragment;
import app.util2.AppUtils;
import app.util2.DialogUtils;

/**
 * 湿度界面
 */
public class HumidActivity extends BaseActivity2
{
    /**
     * Set once the device lookup returns; requestData and the fragments read it, so neither may
     * run before onDevice has stored it.
     */
    private DeviceItem device = null;

    /**
     * Readings from the 24-hour request, appended in response order and passed to the hour
     * fragment.
     */
    private ArrayList dayData = new ArrayList();

    /**
     * Readings from the 30-day request, passed to the day-by-day fragment.
     */
    private ArrayList monthData = new ArrayList();

    private ViewPager viewPager;

    private PagerSlidingTabStrip tabStrip;

    private Dialog loadingDialog;

    /**
     * The time zone offset after the callback value is divided by 1000; it is passed unchanged to
     * both fragments.
     */
    private int timeOffset = 0;

    /**
     * Each of these three flags is set once, by its own callback. Because timeZoneLoaded is
     * already true before the data requests go out, the pager is built by whichever data callback
     * succeeds last.
     */
    private boolean dayLoaded = false;

    private boolean monthLoaded = false;

    private boolean timeZoneLoaded = false;

    /**
     * Seconds since the epoch, one day back. For example, a current value of 100000 gives 13600.
     * This is the start of the 24-hour request.
     */
    private int getYesterdayTimestamp()
    {
        return getCurrentTimestamp() - 86400; // 减去一天的秒数
    }

    /**
     * Start of the 30-day request: 30 × 86400 = 2592000 seconds before now.
     */
    private int getMonthAgoTimestamp()
    {
        return getCurrentTimestamp() - 30 * 86400; // 减去30天的秒数
    }

    /**
     * Whole seconds since the epoch, truncated from milliseconds and held in an int.
     */
    private int getCurrentTimestamp()
    {
        return (int)(System.currentTimeMillis() / 1000L);
    }

    /**
     * Common exit for back presses and every failure path; it cancels the loading dialog only if
     * one was created, then finishes.
     */
    private void dismissAndFinish()
    {
        if (loadingDialog != null)
        {
            loadingDialog.cancel();
        }
        finish();
    }

    private void initViewPager()
    {
        viewPager = findViewById(AppResources.id.view_pager);
        tabStrip = findViewById(AppResources.id.tabs);

        // getFragments builds fresh fragment instances on each call. Each one gets the current
        // time in milliseconds (seconds × 1000) and the stored offset. The titles follow the same
        // order, hour tab first.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()) {

            @Override
            public CharSequence[] getTitles() {
                return new CharSequence[] {
                        getResources().getString(AppResources.string.pivot_tday),
                        getResources().getString(AppResources.string.pivot_tmonth) };
            }

            @Override
            public Fragment[] getFragments() {
                return new Fragment[] { HumidityHourFragment.newInstance(device, dayData, getCurrentTimestamp() * 1000L, timeOffset),
                        HumidityDayFragment.newInstance(device, monthData, getCurrentTimestamp() * 1000L, timeOffset) };
            }
        });
        // Bound after setAdapter so the strip can read the adapter's titles.
        tabStrip.setViewPager(viewPager);
    }

    private void requestData()
    {
        // Both requests end at the same current second and differ only in the second argument and
        // the start time; the other numeric arguments are passed through as they stand.
        DeviceApi.getWeatherHistory(device.physical_id, 2, 0, 50, 2, 0, getYesterdayTimestamp(),
                getCurrentTimestamp(), new DayDataCallback());
        DeviceApi.getWeatherHistory(device.physical_id, 1, 0, 50, 2, 0, getMonthAgoTimestamp(),
                getCurrentTimestamp(), new MonthDataCallback());
    }

    /**
     * Called by each data callback; does nothing until all three flags are true.
     */
    private void checkAllLoaded()
    {
        if (dayLoaded && monthLoaded && timeZoneLoaded)
        {
            initViewPager();

            // 关闭等待对话框
            if (loadingDialog != null)
            {
                loadingDialog.cancel();
            }
        }
    }

    class DayDataCallback implements HttpRequestManager.OnHttpResultListener {
        @Override
        public void onHttpResult(int errCode, JSONObject jDataSu)
        {
            try
            {
                // Any of these ends the activity: a non-success code, a missing "data" array, an
                // element that is not an object, or a missing or non-numeric field. Readings added
                // before an exception stay in dayData.
                if (ErrorCodes.isSuccess(errCode))
                {
                    JSONArray arrJson = jDataSu.getJSONArray("data");
                    for (int index = 0; index < arrJson.length(); index++)
                    {
                        // 列表数据
                        PivotDataItem reading = new PivotDataItem();
                        JSONObject jData = (JSONObject)arrJson.get(index);

                        reading.label = jData.getString("physical_id");    // 设备标识
                        reading.start = jData.getInt("channel_id");        // 通道ID
                        reading.level = jData.getInt("time");              // 时间
                        // getInt truncates a fractional number, so 45.7 is stored as 45.
                        reading.end = jData.getInt("value");        // 数值
                        reading.step = jData.getInt("type");               // 类型

                        dayData.add(reading);
                    }

                    dayLoaded = true;
                    checkAllLoaded();
                }
                else
                {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    dismissAndFinish();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                dismissAndFinish();
            }
        }
    }

    /**
     * Same parsing as DayDataCallback, but it fills monthData and sets monthLoaded.
     */
    class MonthDataCallback implements HttpRequestManager.OnHttpResultListener {

        @Override
        public void onHttpResult(int errCode, JSONObject jDataSu) {
            try
            {
                if (ErrorCodes.isSuccess(errCode))
                {
                    JSONArray arrJson = jDataSu.getJSONArray("data");
                    for (int index = 0; index < arrJson.length(); index++)
                    {
                        // 列表数据
                        PivotDataItem dataItem = new PivotDataItem();
                        JSONObject jData = (JSONObject)arrJson.get(index);

                        dataItem.label = jData.getString("physical_id");    // 设备标识
                        dataItem.start = jData.getInt("channel_id");        // 通道ID
                        dataItem.level = jData.getInt("time");              // 时间
                        dataItem.end = jData.getInt("value");         // 数值
                        dataItem.step = jData.getInt("type");               // 类型

                        monthData.add(dataItem);
                    }

                    monthLoaded = true;
                    checkAllLoaded();
                }
                else
                {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                    dismissAndFinish();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                dismissAndFinish();
            }
        }
    }

    /**
     * Maps each hour index 0–23 to its display label; null until initHourLabels runs.
     */
    private Map hourLabels;

    /**
     * Reverse lookup from label back to hour index, filled in the same loop.
     */
    private Map labelHours;

    public Map getHourLabels()
    {
        return hourLabels;
    }

    /**
     * Hours below 12 take the am string and 12 onward take the pm string. Only hours above 12 are
     * shifted down by 12, so hour 0 becomes "0:00" am, 12 stays "12:00" pm and 15 becomes "3:00"
     * pm. Each label comes from the format resource with the time text and the suffix.
     */
    public void initHourLabels()
    {
        int i = 0;
        int curTime = 0;
        String label = null;
        String amSuffix = null;
        String pmSuffix = getString(AppResources.string.pm);
        amSuffix = getString(AppResources.string.am);
        hourLabels = new HashMap();
        labelHours = new HashMap();
        String format = getString(AppResources.string.txt_date_key_ampm_time);
        for (i = 0; i < 24; i++)
        {
            if (i < 12)
            {
                label = amSuffix;
            }
            else
            {
                label = pmSuffix;
            }

            if (i > 12)
                curTime = i - 12;
            else
                curTime = i;

            hourLabels.put(i, String.format(format, curTime + ":00", label));
            labelHours.put(String.format(format, curTime + ":00", label), i);
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle saveInstanceState)
    {
        setTitle(AppResources.string.txt_setting_item_humidity);
        // 使用布局
        setContentView(AppResources.layout.activity_temp_option);

        String deviceId = this.getIntentExtraId();
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        // The device lookup is asynchronous; a null result closes the activity while the loading
        // dialog is still shown.
        DeviceManager.getInstance().getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback()
        {
            @Override
            public void onDevice(DeviceItem di)
            {
                if (di == null)
                {
                    dismissAndFinish();
                    return;
                }

                device = di;

                // The offset request is issued before initHourLabels runs in this same callback.
                // Data requests start only after an offset arrives with a success code.
                TimeZoneManager.getOffset(device.time_zone, new TimeZoneManager.OffsetCallback() {
                    @Override
                    public void onOffset(int errCode, long timeOff)
                    {
                        if (ErrorCodes.isSuccess(errCode))
                        {
                            // The int cast applies to timeOff before the division, so 28800000
                            // becomes 28800.
                            timeOffset = (int)timeOff / 1000;
                            timeZoneLoaded = true;
                            requestData();
                        }
                        else
                        {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
                            dismissAndFinish();
                        }
                    }
                });

                initHourLabels();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        dismissAndFinish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first key-down of a back press is checked. Returning true while the dialog is
        // showing keeps the key from reaching the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // 如果对话框显示时禁止返回
            if (loadingDialog.isShowing())
            {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
