/*
 * Draws the last 24 hours of temperature: a dial for the device's current value and a scrollable
 * line chart with one slot per hour. onCreate reads the device, start time, offset and readings
 * from the arguments. initViews then loads the unit setting, builds the chart data, fills the dial
 * and sets up the chart, in that order. Tapping the unit switch flips the shared unit and asks the
 * host to refresh, and refresh redraws the icon, dial and chart in the new unit. Dragging on the
 * chart scrolls it within its bounds.
 */
package com.cydedex.ui.sensor.temperature;

import android.annotation.SuppressLint;
import android.os.Bundle;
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
import com.cydedex.support.widget.racebar.LineRaceBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.prefs.DecodePrefs;
import app.util2.CommonUtils;

@SuppressLint("ValidFragment")
public class TemperatureDayFragment extends TemperatureBaseFragment implements View.OnTouchListener, View.OnClickListener
{
    private View rootView;
    
    private List deviceList = new ArrayList();
    
    /**
     * One map per hour slot, with TIME holding the slot time as text and VALUE holding its hour
     * label; oldest first once initData finishes.
     */
    private List chartEntries = new ArrayList();
    
    /**
     * One map per raw reading with its time in seconds and its value, handed to the chart as the
     * item list.
     */
    private List remainingEntries = new ArrayList();
    
    private LineRaceBarView chartView;
    
    private PercentDialView tempDial;
    
    /**
     * Chart model: hour labels as the tag list, raw readings as the item list, and a properties
     * map from slot time to the matched reading.
     */
    private DeviceBaseBean chartData = new DeviceBaseBean();
    
    private void updateUnitIcon()
    {
        // Stores 1 for Fahrenheit and 2 for Celsius under a per-device key. Since 0 is never
        // written here, the locale default in loadUnitPreference stops applying once this has run.
        DecodePrefs.putDecodeInt(device.physical_id + "+pivot_temp_unit", unit == TemperatureUnit.FAHRENHEIT ? 1 : 2);
        
        if (unit == TemperatureUnit.FAHRENHEIT)
        {
            switchImage.setImageResource(AppResources.drawable.switch_f);
        }
        else
        {
            switchImage.setImageResource(AppResources.drawable.switch_c);
        }
    }
    
    /**
     * The argument keys must match those read back in onCreate; the readings are stored as a
     * parcelable list.
     */
    public static TemperatureDayFragment newInstance(DeviceItem device, ArrayList list, long time, int timeOff)
    {
        TemperatureDayFragment fragment = new TemperatureDayFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("device_item", device);
        arguments.putParcelableArrayList("device_list", list);
        arguments.putLong("start_query_time", time);
        arguments.putInt("time_off_set", timeOff);
        
        fragment.setArguments(arguments);
        return fragment;
        
    }
    
    private void updateTempDisplay()
    {
        // The device value is treated as Celsius and converted only for display in Fahrenheit. The
        // dial percent maps -45..85 onto 0..100; for example, 20 gives 65 × 100 / 130 = 50, and
        // values outside that range fall outside 0..100.
        int curTemp = device.getTemperature();
        
        // 45是-45度，130的范围-45到85
        tempDial.setPercent((int)((curTemp + 45) * 100.0 / 130));
        
        tempDial.setTextUnit(unit == TemperatureUnit.DEGREE ? "\u2103" : "\u2109");
        tempDial.setTextValue(unit == TemperatureUnit.DEGREE ? curTemp : CommonUtils.celsiusToFahrenheit(curTemp));
        
    }
    
    private void setupChart()
    {
        // 需要放在initdata下面
        chartView.initValue(chartEntries.size(), chartData, unit, 1);
        
        // Scrolls to the far edge of the content, view size minus layout size on each axis, so the
        // chart opens at its right and bottom edge.
        scrollOffset.x =
                (int)chartView.getViewWidth() - chartView.getLayoutWidth();
        scrollOffset.y =
                (int)chartView.getViewHeight() - chartView.getLayoutHeight();
        chartView.scrollTo(scrollOffset.x, scrollOffset.y);
        
        chartView.setOnTouchListener(this);
    }
    
    private void loadUnitPreference()
    {
        // 0 means nothing is stored yet and picks Celsius for a Chinese locale and Fahrenheit
        // otherwise; 1 means Fahrenheit, and any other value means Celsius.
        int type = DecodePrefs.getDecodeInt(device.physical_id + "+pivot_temp_unit", 0);
        if (type == 0)
        {
            if (CommonUtils.isChineseLocale())
            {
                unit = TemperatureUnit.DEGREE;
            }
            else
            {
                unit = TemperatureUnit.FAHRENHEIT;
            }
        }
        else if (type == 1)
        {
            unit = TemperatureUnit.FAHRENHEIT;
        }
        else
        {
            unit = TemperatureUnit.DEGREE;
        }
        
        // Writes the chosen unit back, so the locale default is saved the first time the tab is
        // shown.
        updateUnitIcon();
    }
    
    private void initData()
    {
        // Slot time starts at the start time plus the offset and steps back 3600000 per slot.
        long curTime = startTime + timeOffset;
        Date curDate = new Date(curTime);
        // Date.getHours and getDate use the device's default time zone.
        int curHour = curDate.getHours();
        
        // 从当前小时向前取24个小时
        for (int i = 23; i >= 0; i--)
        {
            Map map = new HashMap();
            
            // Needs TemperatureActivity.initHourLabels to have filled the map. The label is read
            // before the hour is decremented, and the hour wraps from 0 to 23, so the 24 passes
            // cover each hour once.
            String label = (String)TemperatureActivity.hourLabels.get(curHour);
            
            if (--curHour < 0)
            {
                curHour = 23;
            }
            
            map.put("TIME", String.valueOf(curTime));
            map.put("VALUE", label);
            Date itemDate = new Date(curTime);
            int date = itemDate.getDate();
            int deviceHour = itemDate.getHours();
            // Takes the first reading whose day-of-month and hour both match the slot. Months are
            // not compared, and a slot with no match gets no properties entry.
            for (int pos = 0; pos < deviceList.size(); pos++)
            {
                long time = ((PivotDataItem)deviceList.get(pos)).level * 1000l;
                int value = ((PivotDataItem)deviceList.get(pos)).end;
                itemDate = new Date(time);
                if (itemDate.getDate() == date && itemDate.getHours() == deviceHour)
                {
                    chartData.getProperties().put(curTime, value);
                    break;
                }
            }
            chartEntries.add(map);
            curTime -= 3600000l;
        }
        // Slots are built newest first, so reversing leaves them oldest first.
        Collections.reverse(chartEntries);
        chartData.setTagList(chartEntries);
        
        // 加入实际浮标数据
        Map map = null;
        for (int i = 0; i < deviceList.size(); i++)
        {
            map = new HashMap();
            // TIME here is the reading's own time in seconds, unlike the millisecond slot time
            // stored above.
            map.put("TIME", ((PivotDataItem)deviceList.get(i)).level);
            map.put("VALUE", ((PivotDataItem)deviceList.get(i)).end);
            remainingEntries.add(map);
        }
        
        chartData.setItemList(remainingEntries);
    }
    
    @Override
    public void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        
        // Missing start time or offset arguments read as 0.
        device = (DeviceItem)serializeFromArguments("device_item");
        startTime = longFromArguments("start_query_time", 0l);
        timeOffset = intFromArguments("time_off_set", 0);
        deviceList = parcelableArrayListFromArguments("device_list");
    }
    
    @Override
    public void refresh()
    {
        // Re-saves the unit, then redraws the dial and the chart; scrollOffset is not reset.
        super.refresh();
        updateUnitIcon();
        updateTempDisplay();
        chartView.initValue(chartEntries.size(), chartData, unit, 1);
    }
    
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        rootView = inflater.inflate(AppResources.layout.fragment_temp_day, container, false);
        return rootView;
    }
    
    @Override
    protected void initViews()
    {
        
        tempDial = rootView.findViewById(AppResources.id.pivot_now_temp_layout);
        chartView = rootView.findViewById(AppResources.id.line_race_bar);
        switchImage = (ImageView)rootView.findViewById(AppResources.id.item_change_switch);
        switchImage.setOnClickListener(this);
        
        // Order matters: the unit must be loaded before the dial and chart use it, and initData
        // must fill chartEntries before setupChart reads its size.
        loadUnitPreference();
        initData();
        updateTempDisplay();
        setupChart();
        
    }
    
    /**
     * Clamps x to 0..viewWidth - containerWidth, and y likewise. With viewWidth 1000 and a
     * container of 400, x = 700 becomes 600 and x = -5 becomes 0. When the content is no larger
     * than its container, the offset is forced to 0.
     */
    protected void clampScroll(float x, float y, int viewWidth, int viewHeight)
    {
        int containerWidth = chartView.getLayoutWidth();
        int containerHeight = chartView.getLayoutHeight();
        
        if (x < 0)
        {
            scrollOffset.x = 0;
        }
        else if (x > viewWidth - containerWidth)
        {
            scrollOffset.x = viewWidth - containerWidth;
        }
        else
        {
            scrollOffset.x = (int)x;
        }
        
        if (y < 0)
        {
            scrollOffset.y = 0;
        }
        else if (y > viewHeight - containerHeight)
        {
            scrollOffset.y = viewHeight - containerHeight;
        }
        else
        {
            scrollOffset.y = (int)y;
        }
        
        if (viewWidth <= containerWidth)
        {
            scrollOffset.x = 0;
        }
        if (viewHeight <= containerHeight)
        {
            scrollOffset.y = 0;
        }
    }
    
    @Override
    public void onClick(View view)
    {
        // Only the shared static unit is flipped here. The host's onUnitChanged then refreshes
        // each added fragment, and refresh saves the new unit.
        if (unit == TemperatureUnit.DEGREE)
        {
            unit = TemperatureUnit.FAHRENHEIT;
        }
        else
        {
            unit = TemperatureUnit.DEGREE;
        }
        
        listener.onUnitChanged();
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Distance is the last position minus the current one, so dragging the finger left
            // raises the scroll offset and moves the content left.
            float distanceX = lastTouchX - event.getX();
            
            scrollOffset.x = (int)(scrollOffset.x + distanceX);
            float distanceY = lastTouchY - event.getY();
            
            scrollOffset.y = (int)(scrollOffset.y + distanceY);
            
            clampScroll(scrollOffset.x, scrollOffset.y, chartView.getWidth(), chartView.getHeight());
            
            chartView.scrollTo(scrollOffset.x, scrollOffset.y);
            
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        // Every touch event is consumed, not only down and move.
        return true;
    }
    
    @Override
    public boolean isLazyLoad()
    {
        return false;
    }
    
}
