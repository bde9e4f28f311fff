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
import com.cydedex.ui.sensor.humid.HumidActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class HumidityHourFragment extends BaseFragment implements View.OnTouchListener
{

	private View rootView;
	private TextView hoursTag;
	private DeviceItem deviceItem;
	private List pivotItems;
	private long startTime;
	private RaceBarView raceBarView;
	private PercentDialView dialView;
	private float touchStartX = 0.0F;
	private float touchStartY = 0.0F;
	private Point scrollOffset = new Point();
	private int timeOffset = 0;

	private DeviceBaseBean chartData = new DeviceBaseBean();
	private List hourlyList = new ArrayList();
	private List rawList = new ArrayList();

	/*
	 * Create a new instance of HumidityHourFragment, providing device
	 * item list, and device item data.
	 */
	public static HumidityHourFragment newInstance(DeviceItem deviceItem, ArrayList deviceList, long startQueryTime, int timeOffset)
	{
		// Create the fragment instance
		HumidityHourFragment fragment = new HumidityHourFragment();
		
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
	 * Load the list of a day's collected data
	 */
	private void loadDailyData()
	{
		// Start from the query time plus the offset
		long numTimeData = startTime + timeOffset;
		Date currentDate = new Date(numTimeData);
		// Date.getHours and getDate use the default time zone, so labels and matching follow the
		// device zone.
		int nCurrentHours = currentDate.getHours();

		// Add from current time to past 24 hours
		for (int i = 23; i >= 0; i--)
		{
			// Builds 24 slots going back from the start time, one hour apart. The label is read
			// before nCurrentHours is decremented, so a start at 14:xx gives labels 14, 13, ... 0,
			// 23, ... 15. getHourLabels must hold indexes 0 to 23, and the activity must be a
			// HumidActivity.
			Map hashMap = new HashMap();

			// Get the hour label from the parent activity
			String strHour = (String)((HumidActivity)getActivity()).getHourLabels().
					get(nCurrentHours);

			// Decrement the counters
			if (--nCurrentHours < 0)
			{
				// Wraps from below midnight back to 23.
				nCurrentHours = 23;
			}

			// Start with the current time
			hashMap.put("TIME",
					String.valueOf(numTimeData));
			hashMap.put("VALUE",
					strHour);

			// Get the date and hour of the current time
			Date recordDate = new Date(numTimeData);
			int nCurrentDate = recordDate.getDate();
			int nTimeHours = recordDate.getHours();

			// Find the recorded time that matches the current time
			for (int j = 0; j < pivotItems.size(); j++)
			{
				// Get the recorded time and humidity value
				long numRecordTime = ((PivotDataItem)pivotItems.get(j)).level * 1000L;
				// level holds seconds, hence the * 1000L; end is used as the humidity.
				int nHumidity = ((PivotDataItem)pivotItems.get(j)).end;

				// Get the date and hour of the recorded time
				recordDate = new Date(numRecordTime);
				// Only day of month and hour are compared, so a record from another month on the
				// same day and hour also matches. The first match in list order wins.
				int nRecordDate = recordDate.getDate();
				int nRecordHours = recordDate.getHours();

				// When the date and hour matches, add a record
				if (nRecordDate == nCurrentDate &&
						nRecordHours == nTimeHours)
				{
					// Keyed by the slot time in milliseconds, not by the record time.
					chartData.getProperties().put(numTimeData,
							nHumidity);
					break;
				}
			}

			// Add records in the list
			hourlyList.add(hashMap);
			
			// Go to an hour ago
			numTimeData -= 3600 * 1000;
		}

		// Put in the list
		Collections.reverse(hourlyList);
		// Slots were added newest first; after the reverse they run oldest first.
		chartData.setTagList(hourlyList);
		
		// Add all data to the main list
		for (int j = 0; j < pivotItems.size(); j++)
		{
			// Add TIME and VALUE to each
			Map hashMap = new HashMap();
			// TIME here is the raw level in seconds, unlike the slot tags, which hold milliseconds
			// as strings.
			hashMap.put("TIME",
					((PivotDataItem)pivotItems.get(j)).level);
			hashMap.put("VALUE",
					((PivotDataItem)pivotItems.get(j)).end);
			
			// Put in the list
			rawList.add(hashMap);
		}
		chartData.setItemList(rawList);
	}

	/*
	 * Set the value of the dial update the UI
	 */
	private void updateDial()
	{
		dialView.setTextUnit("%");
		dialView.setTextValue(deviceItem.getHumidity());
		dialView.setPercent(deviceItem.getHumidity());
	}

	/*
	 * Initialize the race bar and scroll it to the end
	 */
	private void initRaceBar()
	{
		// Set the race bar with the data
		raceBarView.initData(hourlyList.size(),
				chartData,
				3);
		
		// Initialize the scroll offset
		scrollOffset.x = (int)raceBarView.getViewWidth() -
				raceBarView.getLayoutWidth();
		scrollOffset.y = (int)raceBarView.getViewHeight() -
				raceBarView.getLayoutHeight();
		// View size minus layout size is the largest offset, so the bar opens at its far end,
		// where the newest slot sits.
		raceBarView.scrollTo(scrollOffset.x,
				scrollOffset.y);
		
		// Set the scroll event listener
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
			int nViewDiff = viewWidth - nLayoutWidth;
			if (x <= nViewDiff)
			{
				scrollOffset.x = (int)x;
			}
			else
			{
				scrollOffset.x = nViewDiff;
			}
		}
		
		// Vertical scrolling
		if (y < 0.0F)
		{
			scrollOffset.y = 0;
		}
		else
		{
			int nViewDiff = viewHeight - nLayoutHeight;
			if (y <= nViewDiff)
			{
				scrollOffset.y = (int)y;
			}
			else
			{
				scrollOffset.y = nViewDiff;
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

		// Get the data from the caller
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
		// On press
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchStartX = event.getX();
			touchStartY = event.getY();
		}

		// On drag
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Move the offset by the drag distance
			scrollOffset.x = (int)((float)scrollOffset.x +
					(touchStartX - event.getX()));
			// The offset moves against the finger: dragging left or up raises it.
			scrollOffset.y = (int)((float)scrollOffset.y +
					(touchStartY - event.getY()));
			
			// Clamp the offset and scroll
			clampScroll(scrollOffset.x,
					scrollOffset.y,
					raceBarView.getWidth(),
					raceBarView.getHeight());
			raceBarView.scrollTo(scrollOffset.x,
					scrollOffset.y);
			
			// Update the place where user touched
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
		this.hoursTag.setText(AppResources.string.pivot_hours_tag);
		
		// Initialize the UIs
		loadDailyData();
		// loadDailyData must run before initRaceBar, which sizes the bar from hourlyList.
		updateDial();
		initRaceBar();
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		// Return the root UI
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
