/*
 * Shows a device's temperature month report: a dial with the current reading and a scrollable
 * chart of daily highs and lows over 30 days. newInstance stores the device, both item lists and
 * the query time in arguments, and onCreate reads them back. initViews then loads the unit, builds
 * the chart data, fills the dial and sets up the chart, in that order. The unit is saved per
 * device and flipped by the switch icon, and refresh redraws icon, dial and chart in the current
 * unit.
 */
package com.cydedex.ui.sensor.temperature;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceBaseBean;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.support.widget.PercentDialView;
import com.cydedex.support.widget.racebar.LineRaceMonthBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.prefs.DecodePrefs;
import app.util2.CommonUtils;

/**
 * 传感器:温度;月数据报告
 */
@SuppressLint("ValidFragment")
public class TemperatureMonthFragment extends TemperatureBaseFragment implements View.OnTouchListener,
        View.OnClickListener {

    private PercentDialView percentDial;

    /** 赛道图表 **/
    private LineRaceMonthBarView raceBar;

    private View rootView;

    /** 月温度显示数据 **/
    private DeviceBaseBean pivotData = new DeviceBaseBean();

    /**
     * High and low readings from the arguments; onCreate replaces these empty lists. Each item's
     * level is a time in seconds, weight is read as the high and rank as the low.
     */
    private List<PivotDataItem> maxItems = new ArrayList<PivotDataItem>();
    private List<PivotDataItem> minItems = new ArrayList<PivotDataItem>();

    /**
     * Series built by initData: dayMaps holds 30 day slots (TIME is epoch milliseconds as text,
     * VALUE the MM/dd label), and maxMaps and minMaps hold the raw highs and lows under TIME and
     * VALUE.
     */
    private List<Map<String, String>> dayMaps = new ArrayList<Map<String, String>>();
    private List<Map<String, Object>> minMaps = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> maxMaps = new ArrayList<Map<String, Object>>();


    /**
     * 初始化单位图标 <br/>
     * 1-F 2-C
     */
    private void updateUnitIcon() {
        // Writes 1 or 2 under the same key loadUnitPreference reads, so the choice survives
        // reopening; 0 is never written, so once this has run the locale default no longer
        // applies.
        DecodePrefs.putDecodeInt(device.physical_id + "+pivot_temp_unit", unit == TemperatureUnit.FAHRENHEIT
                ? 1 : 2);

        if (unit == TemperatureUnit.FAHRENHEIT) switchImage.setImageResource(AppResources.drawable
                .switch_f);
        else switchImage.setImageResource(AppResources.drawable.switch_c);
    }

    /** 创建实例Fragment */
    public static TemperatureMonthFragment newInstance(DeviceItem item,
                                                       ArrayList<PivotDataItem> maxItems,
                                                       ArrayList<PivotDataItem> minItems,
                                                       long startTime, int timeOffset) {
        TemperatureMonthFragment fragment = new TemperatureMonthFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putParcelableArrayList("device_list_max", maxItems);
        bundle.putParcelableArrayList("device_list_min", minItems);
        bundle.putLong("start_query_time", startTime);
        bundle.putInt("time_off_set", timeOffset);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** 更新当前温度文本 */
    private void updateTemperatureText() {
        // The dial maps -45 to 85 onto 0 to 100 percent and truncates: 20 gives 65 * 100 / 130 =
        // 50, and 21 gives 50.77, so 50. The reading is treated as Celsius, since it is converted
        // only for Fahrenheit, and the percent does not depend on the unit.
        int now = device.getTemperature();

        /** 实时温度百分比 **/
        int per = (int) ((now + 45) * 100.00 / 130.00);
        percentDial.setPercent(per);

        percentDial.setTextUnit(unit == TemperatureUnit.DEGREE ? "℃" : "℉");
        int txt = unit == TemperatureUnit.DEGREE ? now : CommonUtils.celsiusToFahrenheit(now);
        percentDial.setTextValue(txt);
    }

    private void setupRaceBar() {
        // Needs initData first, since the day count and pivotData come from it. The chart starts
        // scrolled to its right and bottom limit, view size minus layout size: 1500 wide in a 400
        // layout gives x = 1100.
        raceBar.initValue(dayMaps.size(), pivotData, unit, 2);

        // scroll
        scrollOffset.x = (int) raceBar.getViewWidth() - raceBar.getLayoutWidth();
        scrollOffset.y = (int) raceBar.getViewHeight() - raceBar.getLayoutHeight();
        raceBar.scrollTo(scrollOffset.x, scrollOffset.y);
        raceBar.setOnTouchListener(this);
    }

    /**
     * 获取温度单位 <br/>
     * 0-默认值,与本地化语言相关,中文-℃,其它-℉ <br/>
     * 1-℉ <br/>
     * 2-℃
     */
    private void loadUnitPreference() {
        // A stored 0 means no choice yet, so Chinese locales get Celsius and others Fahrenheit;
        // any stored value other than 1 is read as Celsius.
        int unitPref = DecodePrefs.getDecodeInt(device.physical_id + "+pivot_temp_unit", 0);
        if (unitPref == 0) {
            if (CommonUtils.isChineseLocale())
                unit = TemperatureUnit.DEGREE;
            else unit = TemperatureUnit.FAHRENHEIT;
        } else {
            unit = unitPref == 1 ? TemperatureUnit.FAHRENHEIT : TemperatureUnit.DEGREE;
        }

        updateUnitIcon();
    }

    /** 初始化数据 */
    private void initData() {

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // 历史最大最小温度处理
        for (int i = 0; i < maxItems.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TIME", maxItems.get(i).level);
            map.put("VALUE", maxItems.get(i).weight);
            maxMaps.add(map);

        }
        for (int i = 0; i < minItems.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TIME", minItems.get(i).level);
            map.put("VALUE", minItems.get(i).rank);
            minMaps.add(map);
        }

        // 某一天某天
        long cTim = startTime + timeOffset;
        // Builds 30 day slots going back from startTime + timeOffset, newest first. They are
        // reversed below so the chart reads oldest to newest.
        for (int i = 29; i >= 0; i--) {
            // TIME keeps the slot's epoch milliseconds and VALUE its MM/dd label; the label,
            // getDate and getMonth all use the default time zone.
            Map<String, String> map = new HashMap<String, String>();
            String date = new SimpleDateFormat("MM/dd").format(new Date(cTim));
            map.put("TIME", String.valueOf(cTim));
            map.put("VALUE", date);
            Date day = new Date(cTim);
            int yTim = day.getDate();
            int yMonth = day.getMonth();
            /** 确定某一天是哪一天 **/
            for (int j = 0; j < maxItems.size(); j++) {
                // level is in seconds, hence * 1000L. Days match on day of month and month only,
                // not year, and the first matching item wins.
                Date itemDay = new Date(maxItems.get(j).level * 1000L);
                int dDate = itemDay.getDate();
                int dMonth = itemDay.getMonth();
                if (dDate == yTim && yMonth == dMonth) {
                    pivotData.getAttributes().put(cTim, maxItems.get(j).weight);
                    // The low comes from minItems at the same index j as the high, so both lists
                    // must line up item by item and minItems must be at least as long as maxItems.
                    // Both values are keyed by the slot time, not the item time.
                    pivotData.getExtras().put(cTim, minItems.get(j).rank);
                    break;
                }
            }
            cTim -= 24 * 60 * 60 * 1000;
            dayMaps.add(map);
        }

        // 逆序元素
        Collections.reverse(dayMaps);
        pivotData.setItemList(maxMaps);
        // 历史最小数据
        pivotData.setSubList(minMaps); 
        pivotData.setTagList(dayMaps);
    }

    @Override
    public void refresh() {
        super.refresh();
        updateUnitIcon();
        updateTemperatureText();
        // Re-initialises the chart in the current unit but leaves scrollOffset as it is, unlike
        // setupRaceBar.
        raceBar.initValue(dayMaps.size(), pivotData, unit, 2);
    };

    /**
     * Clamps each axis to 0 through content size minus layout size, and pins an axis to 0 when the
     * content fits. Example: width 1200, layout 400, x 900 gives 800; x -5 gives 0; width 300
     * gives 0 for any x.
     */
    protected void clampScroll(float x, float y, int width, int height) {
        int w = raceBar.getLayoutWidth();
        int h = raceBar.getLayoutHeight();
        if (x < 0) scrollOffset.x = 0;
        else if (x > (width - w)) scrollOffset.x = width - w; else scrollOffset.x = (int) x;

        if (y < 0) scrollOffset.y = 0;
        else if (y > (height - h)) scrollOffset.y = height - h; else scrollOffset.y = (int) y;

        if (width <= w) scrollOffset.x = 0;
        if (height <= h) scrollOffset.y = 0;
    }

    @Override
    public void onClick(View v) {
        // Only flips unit and tells the listener; saving the choice and redrawing happen in
        // updateUnitIcon and refresh.
        if (unit == TemperatureUnit.DEGREE) unit = TemperatureUnit.FAHRENHEIT;
        else unit = TemperatureUnit.DEGREE;
        listener.onUnitChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists; missing time arguments default to 0, so the 30 slots would
        // then count back from timeOffset alone.
        device = (DeviceItem) serializeFromArguments("device_item");
        startTime = longFromArguments("start_query_time", 0);
        timeOffset = intFromArguments("time_off_set", 0);
        maxItems = parcelableArrayListFromArguments("device_list_max");
        minItems = parcelableArrayListFromArguments("device_list_min");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The offset moves opposite to the finger, so dragging left scrolls right. lastTouchX and
            // lastTouchY are reset after every move, so each step adds only the latest change.
            scrollOffset.x = (int) (scrollOffset.x + (lastTouchX - event.getX()));
            scrollOffset.y = (int) (scrollOffset.y + (lastTouchY - event.getY()));
            clampScroll(scrollOffset.x, scrollOffset.y, raceBar.getWidth(), raceBar.getHeight());
            raceBar.scrollTo(scrollOffset.x, scrollOffset.y);
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        // Returning true consumes every event, so the chart's own touch handling never sees it.
        return true;
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(AppResources.layout.fragment_temp_month, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        raceBar = rootView.findViewById(AppResources.id.line_race_bar);
        percentDial = rootView.findViewById(AppResources.id.pivot_now_temp_layout);

        switchImage = (ImageView) rootView.findViewById(AppResources.id.item_change_switch);
        switchImage.setOnClickListener(this);

        // Order matters: switchImage must be set before loadUnitPreference updates it, the unit
        // must be known before the dial and chart read it, and initData must fill dayMaps and
        // pivotData before setupRaceBar.
        loadUnitPreference();
        initData();
        updateTemperatureText();
        setupRaceBar();
    }

    @Override
    public boolean isLazyLoad() {
        return false;
    }
}
