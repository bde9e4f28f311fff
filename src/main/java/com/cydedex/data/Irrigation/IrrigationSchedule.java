/*
 * Holds one irrigation schedule as parsed from JSON and turns its stored values into display data.
 * start_time is split on ':' and its hour is shifted by the device's current time-zone offset,
 * giving either a 12-hour label with an am/pm string resource or a zero-padded HH:mm string.
 * water_times is JSON text holding seconds per hole under keys "hole_N"; the hole getters turn it
 * into whole minutes and filter holes 0 to 2 against IrrigationUtil.getHole. water_times is parsed
 * again on every call, so no state is shared between calls.
 */
package com.cydedex.data.Irrigation;

import com.cydedex.R;
import com.cydedex.data.device.HoleItem;
import com.nine.nson.Nson;

import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationSchedule extends com.cydedex.data.base.BaseBean {
	public String					physical_id;
	public int						schedule_id;
	public String					schedule_name;
	public int						repeat_day;
	public String					create_time;
	/**
	 * Starts as an empty list rather than null.
	 */
	public ArrayList<String> 		canceled_dates	= new ArrayList<String>();

	/**
	 * JSON object text such as {"hole_0":600}, in seconds; parsed anew by each hole getter.
	 */
	public String 					water_times;
	public String 					start_time;

	/*
	 * {@inheritDoc}
	 */
	@Override
	public boolean fromJsonObj(JSONObject jsonobj) {
		try {
			// Any exception thrown here makes the method return false after printing the stack
			// trace.
			Nson.fromJson(this, jsonobj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	public String getSectionTime() {
		// A string with no ':' gives one element; the hour is still shifted, but start_time is
		// then returned unchanged.
		String[] times = start_time.split(":");
		int hour = 0;
		int minute = 0;
		try {
			hour = Integer.valueOf(times[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		TimeZone zone = TimeZone.getDefault();
		// The offset includes daylight saving at the current instant, and integer division drops
		// any partial hour.
		int offsetHours = zone.getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;

		// Wraps into 0..23; for example "14:05" with an offset of +8 gives 22, and "02:00" with an
		// offset of -5 gives 21.
		hour += offsetHours;
		if (hour >= 24) {
			hour -= 24;
		} else if (hour < 0) {
			hour += 24;
		}
		String sectionTime;
		if (times.length == 2) {
			minute = Integer.valueOf(times[1]);
			// Hours 12 to 23 lose 12 and take the pm label, so 22:05 is shown as "10:05" followed
			// by the pm string.
			if (hour > 11) {
				hour -= 12;
				String hourStr = hour + "";
				String minuteStr = minute + "";
				if (hourStr.length() == 1) {
					hourStr = "0" + hourStr;
				}
				if (minuteStr.length() == 1) {
					minuteStr = "0" + minuteStr;
				}
				sectionTime = hourStr + ":" + minuteStr + AppUtils.getStringRes(R.string.pm);

			} else {
				String hourStr = hour + "";
				String minuteStr = minute + "";
				if (hourStr.length() == 1) {
					hourStr = "0" + hourStr;
				}
				if (minuteStr.length() == 1) {
					minuteStr = "0" + minuteStr;
				}
				sectionTime = hourStr + ":" + minuteStr + AppUtils.getStringRes(R.string.am);

			}
			return sectionTime;
		} else {
			sectionTime = start_time;
		}
		return sectionTime;
	}

	/**
	 * 开始时间换算到本地时区，格式为HH:mm
	 */
	public String getFormatTime() {
		// Same hour shift and wrap as getSectionTime, but the result stays in 24-hour form.
		String[] times = start_time.split(":");
		int intestineTime = 0;
		try {
			intestineTime = Integer.valueOf(times[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		TimeZone zone = TimeZone.getDefault();
		int locatime = zone.getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;

		intestineTime += locatime;
		if (intestineTime >= 24) {
			intestineTime -= 24;
		} else if (intestineTime < 0) {
			intestineTime += 24;
		}
		times[0] = intestineTime + "";
		String sectionTime;
		if (times.length == 2) {
			// Only one-digit parts are padded, so "7:5" becomes "07:05" and the minute text is
			// kept as given rather than reparsed.
			if (times[0].length() == 1) {
				times[0] = "0" + times[0];
			}
			if (times[1].length() == 1) {
				times[1] = "0" + times[1];
			}
			sectionTime = times[0] + ":" + times[1];
			return sectionTime;
		} else {
			sectionTime = start_time;
		}
		return sectionTime;
	}



	public int getHoleMin(int hole) {
		try {
			JSONObject jsonObject = new JSONObject(water_times);
			// Seconds become whole minutes by integer division, so 90 gives 1; a missing key or
			// bad JSON gives 0.
			return jsonObject.getInt("hole_" + hole) / 60;
		} catch (JSONException e1) {
			return 0;
		}
	}
	/**
	 * Same lookup as getHoleMin; an error leaves second at 0, so the result is 0.
	 */
	public int getHoleMinById(int id) {

		String key = "hole_" + id;
		int second = 0;
		try {
			second = new JSONObject(water_times).getInt(key);
		} catch (JSONException e) {
		}
		return second / 60;
	}



	/**
	 * A hole is kept when it has at least one whole minute (60 seconds or more) and
	 * IrrigationUtil.getHole returns an item for it; the order is always 0, 1, 2.
	 */
	public ArrayList<HoleItem> getSettedHole() {
		int hole1minute = getHoleMinById(0);
		int hole2minute = getHoleMinById(1);
		int hole3minute = getHoleMinById(2);
		ArrayList<HoleItem> list = new ArrayList<HoleItem>();
		HoleItem holeInfo1 = IrrigationUtil.getHole(0);
		HoleItem holeInfo2 = IrrigationUtil.getHole(1);
		HoleItem holeInfo3 = IrrigationUtil.getHole(2);
		if(hole1minute > 0 && holeInfo1 != null){
			list.add(holeInfo1);
		}
		if(hole2minute > 0 && holeInfo2 != null){
			list.add(holeInfo2);
		}
		if(hole3minute > 0 && holeInfo3 != null){
			list.add(holeInfo3);
		}
		return list;
	}
	public ArrayList<HoleItem> getWorkingHole() {
		int hole1minute = getHoleMinById(0);
		int hole2minute = getHoleMinById(1);
		int hole3minute = getHoleMinById(2);
		ArrayList<HoleItem> list = new ArrayList<HoleItem>();
		HoleItem holeInfo1 = IrrigationUtil.getHole(0);
		HoleItem holeInfo2 = IrrigationUtil.getHole(1);
		HoleItem holeInfo3 = IrrigationUtil.getHole(2);
		// Unlike getSettedHole, the item must also have enabled == 1.
		if(hole1minute > 0 && holeInfo1 != null && holeInfo1.enabled ==1){
			list.add(holeInfo1);
		}
		if(hole2minute > 0 && holeInfo2 != null&& holeInfo2.enabled ==1){
			list.add(holeInfo2);
		}
		if(hole3minute > 0 && holeInfo3 != null&& holeInfo3.enabled ==1){
			list.add(holeInfo3);
		}
		return list;
	}
}
