package app.humidity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import android.graphics.Point;
import com.cydedex.data.device.DeviceBaseBean;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotDataItem;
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
public class HumidityDayFragment extends BaseFragment implements View.OnTouchListener
{

	private PercentDialView dialView;
	private DeviceItem deviceItem;
	private TextView hoursTag;
	private View rootView;
	private RaceBarView raceBarView;
	private Point scrollOffset = new Point();
	private float touchStartX = 0.0F;
	private float touchStartY = 0.0F;
	private int timeOffset = 0;
	private List pivotItems;
	private long startTime;

	private DeviceBaseBean chartData = new DeviceBaseBean();
	private List hourlyList = new ArrayList();
	private List rawList = new ArrayList();

	/*
	 * Create a new instance of HumidityDayFragment, providing device
	 * item list, and device item data.
	 */
	public static HumidityDayFragment newInstance(DeviceItem deviceItem, ArrayList deviceList, long startQueryTime, int timeOffset)
	{
		// Create the fragment instance
		HumidityDayFragment fragment = new HumidityDayFragment();
		
		// Create and set the data as arguments
		Bundle args = new Bundle();
		args.putSerializable("device_item",
				deviceItem);
		args.putParcelableArrayList("device_list",
				deviceList);
		args.putLong("start_query_time",
				startQueryTime);
		args.putInt("time_off_set",
				timeOffset);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/*
	 * Load the list of recorded data in the past 30 days
	 */
	private void loadDailyData()
	{
		// Add to the main list
		for (int j = 0; j < pivotItems.size(); j++)
		{
			// Add TIME and VALUE to the list
			Map map = new HashMap();
			// TIME here is the raw level in seconds, unlike the day tags, which hold milliseconds
			// as strings.
			map.put("TIME",
					((PivotDataItem)pivotItems.get(j)).level);
			map.put("VALUE",
					((PivotDataItem)pivotItems.get(j)).end);
			
			// Add an item
			rawList.add(map);
		}

		// Go back from the current time
		long startDate = startTime + timeOffset;
		// Builds 30 day slots going back from the start time, 86,400,000 ms apart. Each is
		// labelled MM/dd in the default locale and time zone.
		for (int i = 29; i >= 0; i--)
		{
			Map hashMap = new HashMap();

			// Tag the day with its time and its month/day label
			hashMap.put("TIME",
					String.valueOf(startDate));

			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
			String dayLabel = sdf.format(new Date(startDate));
			hashMap.put("VALUE",
					dayLabel);

			// Get the day of month and month of the reference time
			Date currentDate = new Date(startDate);
			// Only day of month and month (getMonth is 0-based) are compared, so a record from
			// another year on the same date also matches. The first match in list order wins.
			int currentHour = currentDate.getDate();
			int currentMin = currentDate.getMonth();

			// Get the date and month that matches with the current time
			for (int j = 0; j < pivotItems.size(); j++)
			{
				// Get the day of month and month of the recorded time
				long valueTime = ((PivotDataItem)pivotItems.get(j)).level * 1000L;
				// level holds seconds, hence the * 1000L; end is used as the humidity.
				int value = ((PivotDataItem)pivotItems.get(j)).end;
				Date recordDate = new Date(valueTime);
				int recordHour = recordDate.getDate();
				int recordMin = recordDate.getMonth();
				
				// Add to the list when the date and month matches
				if (recordHour == currentHour &&
						recordMin == currentMin)
				{
					// Keyed by the slot time in milliseconds, not by the record time.
					chartData.getProperties().put(startDate,
							value);
					break;
				}
			}

			// Go to a day ago and add to the tag list
			startDate -= 86400 * 1000;
			// Slots are added newest first and reversed after the loop, so the tags run oldest
			// first.
			hourlyList.add(hashMap);
		}

		// Rearrange the list in reverse order
		Collections.reverse(hourlyList);

		// Set to the chart data
		chartData.setItemList(rawList);
		chartData.setTagList(hourlyList);
	}

	/*
	 * Updates the value of the dial
	 */
	private void updateDial()
	{
		dialView.setTextUnit("%");
		dialView.setTextValue(deviceItem.getHumidity());
		dialView.setPercent(deviceItem.getHumidity());
	}

	/*
	 * Updates the race bar in the center of the UI
	 */
	private void initRaceBar()
	{
		// Set the data to the race bar
		raceBarView.initData(hourlyList.size(),
				chartData,
				4);
		scrollOffset.x = (int)raceBarView.getViewWidth() -
				raceBarView.getLayoutWidth();
		scrollOffset.y = (int)raceBarView.getViewHeight() -
				raceBarView.getLayoutHeight();
		
		// Set the scroll position
		raceBarView.scrollTo(scrollOffset.x,
				scrollOffset.y);
		raceBarView.setOnTouchListener(this);
	}

	/*
	 * Clamp the scroll offset of the race bar
	 */
	protected void clampScroll(float x,
			float y,
			int viewWidth,
			int viewHeight)
	{
		// Get the race bar layout size
		int nLayoutWidth = raceBarView.getLayoutWidth();
		// If the view is no larger than the layout, the difference is zero or negative. The checks
		// at the end then force the offset to 0, overriding the branches below.
		int nLayoutHeight = raceBarView.getLayoutHeight();
		
		// Horizontal scrolling
		if (x < 0.0F)
		{
			scrollOffset.x = 0;
		}
		else
		{
			// The offset is kept between 0 and view minus layout size; a value in range is
			// truncated toward zero.
			int mDiffX = viewWidth - nLayoutWidth;
			if (x <= mDiffX)
			{
				scrollOffset.x = (int)x;
			}
			else
			{
				scrollOffset.x = mDiffX;
			}
		}
		
		// Vertical scrolling
		if (y < 0.0F)
		{
			scrollOffset.y = 0;
		}
		else
		{
			int mDiffY = viewHeight - nLayoutHeight;
			if (y <= mDiffY)
			{
				scrollOffset.y = (int)y;
			}
			else
			{
				scrollOffset.y = mDiffY;
			}
		}
		
		// No scrolling if the view is not larger than the layout
		if (viewWidth <= nLayoutWidth)
		{
			scrollOffset.x = 0;
		}
		if (viewHeight <= nLayoutHeight)
		{
			scrollOffset.y = 0;
		}
	}

	@Override
	protected void onViewReady(Bundle savedInstanceState)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get data from the fragment arguments
		this.deviceItem = (DeviceItem)serializeFromArguments("device_item");
		this.pivotItems = parcelableArrayListFromArguments("device_list");
		// Missing arguments default to a start time and an offset of 0.
		this.startTime = longFromArguments("start_query_time",
				0L);
		this.timeOffset = intFromArguments("time_off_set",
				0);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Detect finger presses
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchStartX = event.getX();
			touchStartY = event.getY();
		}
		
		// Detect scrolling
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Move the offset by the drag distance
			scrollOffset.x = (int)((float)scrollOffset.x +
					(touchStartX - event.getX()));
			// The offset moves against the finger: dragging left or up raises it.
			scrollOffset.y = (int)((float)scrollOffset.y +
					(touchStartY - event.getY()));
			
			// Clamp the offset and scroll to it
			clampScroll(scrollOffset.x,
					scrollOffset.y,
					raceBarView.getWidth(),
					raceBarView.getHeight());
			raceBarView.scrollTo(scrollOffset.x,
					scrollOffset.y);
			
			// Update from user input
			touchStartX = event.getX();
			// The start point is reset after every move, so each event adds only the distance
			// since the previous one.
			touchStartY = event.getY();
		}
		
		// Returning true consumes every touch on the race bar.
		return true;
	}

	@Override
	protected void initViews()
	{
		// Find the UI elements
		dialView = rootView.findViewById(AppResources.id.pivot_now_humid_layout);
		raceBarView = rootView.findViewById(AppResources.id.race_bar);
		this.hoursTag = rootView.findViewById(AppResources.id.pivot_hours_tag);
		
		// Set the tag text
		this.hoursTag.setText(AppResources.string.pivot_days_tag);
		
		// Update the UI elements
		loadDailyData();
		// loadDailyData must run before initRaceBar, which sizes the bar from hourlyList.
		updateDial();
		initRaceBar();
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		// Render the root UI
		rootView = inflater.inflate(AppResources.layout.fragment_humidity,
				container,
				false);
		
		return rootView;
	}

	public boolean isCacheEnabled()
	{
		return false;
	}

}
