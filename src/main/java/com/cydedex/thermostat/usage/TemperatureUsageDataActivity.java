/*
 * Shows how long a thermostat spent in each status over a chosen period, as a percentage pie chart
 * with the total running hours in its centre. The arrows change currentIndex, and the drop-down
 * popup changes rangeType. loadRange picks the period builder for the range type, and that builder
 * sets startTime and endTime, updates the label and calls requestUsage. A successful response is
 * parsed with Gson, summed per status by accumulateUsage and drawn by updatePieChart. Type 1 uses
 * a single day, type 2 uses a start/end pair from DateUtil.getDateRange, type 3 uses a month, and
 * type 0 uses a fixed range with the arrows disabled.
 */
package com.cydedex.thermostat.usage;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseCompatActivity;
import com.cydedex.request.RequestHelper;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.DialogUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;

public class TemperatureUsageDataActivity extends BaseCompatActivity implements View.OnClickListener{

	private TextView timeText;
	private ImageView leftArrow;
	private ImageView rightArrow;
	/**
	 * Indexed by record status 0 to 3, in the same order as the usages array and the first four
	 * colors.
	 */
	protected int[] usageLabels = new int[]{R.string.txt_thermostat_usage_cooling,R.string.thermostat_usage_heating,R.string.txt_thermostat_usage_ventilation,R.string.txt_thermostat_usage_stop};
	
	/**
	 * Usage pie chart
	 */
	private PieChart chart;
	/**
	 * Positions 0 to 3 line up with the cooling, heating, ventilation and stop slices.
	 */
	protected ArrayList<Integer> colors = new ArrayList<>();
	private Dialog loadingDialog;
	private DeviceItem deviceItem;
	private View divider;
	/**
	 * Offset from the current period, where 0 is the current one and each arrow tap moves it by
	 * one. It resets to 0 whenever the range type changes.
	 */
	private int currentIndex = 0;
	private int rangeType = 1;// 0:all 1:day 2:week 3：month
	private UsageRangePopup rangePopup;
	private String[] monthNames;
	/**
	 * The last requested bounds, kept as strings because they are sent as request parameters in
	 * that form.
	 */
	private String startTime;
	private String endTime;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.fragment_temperature_usage_data);
		deviceItem = (DeviceItem)getIntent().getSerializableExtra("device_item");
	
		initViews();
	}
	
	private void initViews(){
		setTitle(R.string.txt_thermostat_usage_data);
		leftArrow = findViewById(R.id.img_left);
		rightArrow = findViewById(R.id.img_right);
		timeText = findViewById(R.id.tv_time);
		divider = findViewById(R.id.v1);
		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);
		timeText.setOnClickListener(this);
		rangePopup = new UsageRangePopup(this);
		rangePopup.setOnItemClickListener(new DropDownItemClickListener());
		//init colors
		colors.add(ColorTemplate.rgb("#006dca"));
		colors.add(ColorTemplate.rgb("#e77612"));
		colors.add(ColorTemplate.rgb("#7bdc1b"));
		colors.add(ColorTemplate.rgb("#4f5359"));
		monthNames = getResources().getStringArray(R.array.twelve_month);
		loadRange(currentIndex);
		setupChart();
	}
	
	/**
	 * Adds end minus start for each record to its status bucket, and ignores records with any
	 * other status. For example, a status 0 record running from 1000 to 4600 adds 3600 to cooling.
	 */
	private void accumulateUsage(UsageResponse response){
		long cooling_seconds = 0;
		long heating_seconds = 0;
		long ventilation_seconds = 0;
		long other_seconds = 0;
		
		for (UsageResponse.UsageRecord record : response.getData()) {
			switch(record.getStatus()){
			case 0:
				cooling_seconds += (record.getEnd_time() - record.getStart_time());
				break;
			case 1:
				heating_seconds += (record.getEnd_time() - record.getStart_time());
				break;
			case 2:
				ventilation_seconds += (record.getEnd_time() - record.getStart_time());
				break;
			case 3:
				other_seconds += (record.getEnd_time() - record.getStart_time());
				break;
			}
		}
		
		// The total leaves out status 3, so the centre shows running time only. For example, 3600
		// cooling plus 7200 stopped gives a centre value of 1.0, while the pie still shows the
		// stop slice.
		updatePieChart(new long[]{cooling_seconds,heating_seconds,ventilation_seconds,other_seconds},cooling_seconds+heating_seconds+ventilation_seconds);
	}
	
	private void updatePieChart(long[] usages,long total){
		ArrayList<PieEntry> yVals1 = new ArrayList<PieEntry>();
		for (int i = 0; i < usages.length; i++) {
			// The modulo keeps the label lookup inside the four labels, whatever the array length.
			yVals1.add(new PieEntry(usages[i], getResources().getString(usageLabels[i % usageLabels.length]) ,null));
		}
		
		PieDataSet dataSet = new PieDataSet(yVals1, null);
		dataSet.setDrawIcons(false);
		dataSet.setSliceSpace(3f);
		dataSet.setIconsOffset(new MPPointF(0f, 40f));
		dataSet.setSelectionShift(5f);
		colors.add(ColorTemplate.getHoloBlue());
		dataSet.setColors(colors);// 设置颜色
		// This later 0 overrides the 5 set above, so a tapped slice does not shift outward.
		dataSet.setSelectionShift(0f);

		PieData data = new PieData(dataSet);
		// Used with setUsePercentValues(true) in setupChart, so each slice shows its share rather
		// than its raw seconds.
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(11f);
		data.setValueTextColor(Color.WHITE);

		chart.setData(data);

		// Clears any slice highlighted from the previous data set.
		chart.highlightValues(null);
		chart.setCenterText(buildCenterText(getResources().getString(R.string.txt_thermostat_usage_runtime), total));
		chart.invalidate();
	}
	
	private SpannableString buildCenterText(String subtitle,long seconds) {
		
		DecimalFormat format = new DecimalFormat("0.0");
	    // Converts seconds to hours with one decimal place. For example, 5400 becomes "1.5".
	    SpannableString s = new SpannableString(subtitle + "\n" + format.format(seconds/(60*60.0)));
	    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. The subtitle is styled up to its own length, the
	    // number starts at subtitle.length() + 1, and the newline between them is left unstyled.
	    s.setSpan(new RelativeSizeSpan(1.7f), 0, subtitle.length(), 33);
	    s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_color_thermostat_mode_off)), 0, subtitle.length(), 0);
	    s.setSpan(new RelativeSizeSpan(3.0f), subtitle.length() + 1, s.length(), 33);
	    s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), subtitle.length() + 1, s.length(), 0);
	    return s;
	}
	
	private void setupChart() {
		chart = findViewById(R.id.chart1);
		chart.setUsePercentValues(true);
		chart.getDescription().setEnabled(false);
		chart.setExtraOffsets(20.f, 10.f, 20.f, 5.f);
		chart.setDragDecelerationFrictionCoef(0.95f);

		chart.setDrawHoleEnabled(true);
		chart.setHoleColor(Color.WHITE);
		chart.setTransparentCircleColor(Color.WHITE);
		chart.setTransparentCircleAlpha(110);

		// The transparent circle is a little wider than the hole, which draws a pale ring around
		// the centre text.
		chart.setHoleRadius(58f);
		chart.setTransparentCircleRadius(61f);
		chart.setDrawCenterText(true);
		chart.setRotationAngle(180);
		chart.setRotationEnabled(true);
		chart.setHighlightPerTapEnabled(true);
		chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
		//设置说明
		Legend legend = chart.getLegend();
		legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
		legend.setOrientation(Legend.LegendOrientation.VERTICAL);
		legend.setTextSize(13f);
		legend.setTextColor(getResources().getColor(R.color.base_toolbar_subtitle_color));
		legend.setDrawInside(false);
		legend.setXEntrySpace(7f);
		legend.setYEntrySpace(0f);
		legend.setYOffset(0f);
		legend.setXOffset(30f);
		chart.setEntryLabelColor(Color.WHITE);
		chart.setEntryLabelTextSize(13f);
	}
	
	@Override
	protected void initViewsAndEvents(Bundle bundle) {
		
	}
	
	private void requestUsage(String startTime,String endTime){
		//physical_id ,start_time ,end_time
		loadingDialog = DialogUtil.showLoadingDialog(this);
		HashMap<String, Object> params = new HashMap<>();
		params.put("physical_id", deviceItem.physical_id);
		params.put("start_time", startTime);
		params.put("end_time", endTime);
		RequestHelper.sendRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.THERMOSTAT_USAGE_DATA, params, new HttpRequestManager.OnHttpResultListener() {
			
			@Override
			public void onHttpResult(int result, JSONObject data) {
				loadingDialog.dismiss();
				if (ErrorCodes.isSuccess(result)) {
					// The chart is shown only after a successful load. On an error, only a toast
					// appears.
					chart.setVisibility(View.VISIBLE);
					UsageResponse response = new Gson().fromJson(data.toString(), UsageResponse.class);
					accumulateUsage(response);
					Logger.logDebugMessage("jso111111111111>"+data);
				}else {	
					ToastUtil.showToast(ErrorCodes.getErrorMessage(result));
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_left:
			// Each tap moves one period and reloads. Under type 0 the arrows are disabled, and
			// loadRange has no branch for that type.
			currentIndex--;
			loadRange(currentIndex);
			break;
		case R.id.img_right:
			currentIndex++;
			loadRange(currentIndex);
			break;
		case R.id.tv_time:
			rangePopup.showAsDropDown(divider);
			break;
		default:
			break;
		}
	}

	private class DropDownItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Picking the type already in use only closes the popup.
			if (rangeType != position) {
				rangeType = position;
				currentIndex = 0;
				if (rangeType == 0) {
					leftArrow.setEnabled(false);
					rightArrow.setEnabled(false);
					// The "All" range has no index: its bounds are two DateUtil offsets, widened
					// to the start of one day and the end of the other.
					timeText.setText("All");
					String endDay = DateUtil.getOffsetDate("yyyy-MM-dd", 2, 0);
					String startDay = DateUtil.getOffsetDate("yyyy-MM-dd", 1, -1);
					startTime = String.valueOf(DateUtil.toTimestamp(startDay+" 00:00:00", "yyyy-MM-dd HH:mm:ss"));
					endTime = String.valueOf(DateUtil.toTimestamp(endDay+" 23:59:59", "yyyy-MM-dd HH:mm:ss"));
					Logger.logDebugMessage("qqqqqqqq1>"+endDay+":   :"+startDay+":   :"+startTime+":   :"+endTime);
					requestUsage(startTime, endTime);
				}else {
					leftArrow.setEnabled(true);
					rightArrow.setEnabled(true);
					loadRange(currentIndex);
				}
				
			}
			rangePopup.dismiss();
		}
		
	}
	
	private String formatMonthLabel(String monthDay){
		String[] array = monthDay.split("-");
		// Takes "MM-dd" and returns the month name plus the day text. The month number minus one
		// indexes the twelve-entry array.
		return monthNames[Integer.parseInt(array[0])-1]+" "+array[1];
	}
	
	/**
	 * Type 1 expects a full "yyyy-MM-dd" date and covers that day from 00:00:00 to 23:59:59. Any
	 * other type reads "yyyy-MM", labels it with the month name, and takes its bounds from
	 * DateUtil's month start and end.
	 */
	private void loadRangeByUnit(int dateType,String timeFmt,int index){
		String time = DateUtil.getOffsetDate(timeFmt, dateType, index);
		String timeLabel = "";
		if (rangeType == 1) {
			timeLabel = formatMonthLabel(time.substring(time.indexOf("-")+1, time.length()));
			startTime = String.valueOf(DateUtil.toTimestamp(time+" 00:00:00", "yyyy-MM-dd HH:mm:ss"));
			endTime = String.valueOf(DateUtil.toTimestamp(time+" 23:59:59", "yyyy-MM-dd HH:mm:ss"));
		}else {
			timeLabel = monthNames[Integer.parseInt(time.split("-")[1])-1];
			Date date = DateUtil.parseDate(time, "yyyy-MM");
			startTime = DateUtil.getMonthStartTime(date);
			endTime = DateUtil.getMonthEndTime(date);			
		}
		
		Logger.logDebugMessage("qqqqqqqq1>"+startTime+":   :"+endTime+":     :"+timeLabel);
		timeText.setText(timeLabel);
		requestUsage(startTime, endTime);
	}
	
	/**
	 * Builds the bounds from the start of the first day to the end of the last day, and labels the
	 * range as "start - end", each part formatted through formatMonthLabel.
	 */
	private void loadDay(int index){
		String[] times = DateUtil.getDateRange("yyyy-MM-dd", index);
		String startDay = times[0];
		String endDay = times[1];
		startTime = String.valueOf(DateUtil.toTimestamp(startDay+" 00:00:00", "yyyy-MM-dd HH:mm:ss"));
		endTime = String.valueOf(DateUtil.toTimestamp(endDay+" 23:59:59", "yyyy-MM-dd HH:mm:ss"));
		Logger.logDebugMessage("qqqqqqqq1>"+startDay+":   :"+endDay+":   :"+startTime+":   :"+endTime);
		timeText.setText(formatMonthLabel(startDay.substring(startDay.indexOf("-")+1, startDay.length()))+" - "+formatMonthLabel(endDay.substring(endDay.indexOf("-")+1, endDay.length())));
		requestUsage(startTime, endTime);
	}
	
	private void loadRange(int index){
		// Each branch sets the bounds and the label and then sends the request. Type 0 matches no
		// branch, so nothing is loaded from here.
		if (rangeType == 1) {
			loadRangeByUnit(5,"yyyy-MM-dd",index);
		}else if(rangeType == 2){
			loadDay(index);
		}
		else if(rangeType == 3){
			loadRangeByUnit(2,"yyyy-MM",index);
		}
	}
}
