/*
 * Represents one recorded video segment: a start and end time in milliseconds, a type (ordinary
 * recording or alert) and a level. It is filled from a JSON object through the inherited
 * serialization base class.
 */
package com.cydedex.common;

import com.cydedex.data.SerializeItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄像机录像片断
 * 
 */
public class RecordSlice extends SerializeItem {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_RECORD = 0; // 录像片断
	public static final int TYPE_ALERT = 1; // 警报片断

	/* 视频片断等级 */
	public static final int LEVEL_0 = 0; // 默认
	public static final int LEVEL_1 = 1; // 运动
	public static final int LEVEL_2 = 2; // 报警

	public long start; // 开始时间
	public long end; // 结束时间
	public int type = TYPE_RECORD; // 录像片断类型(0:普通录像片断, 1:报警记录片断)
	public int level = LEVEL_0; // 视频片断等级

	public RecordSlice() {
		super();
	}

	public RecordSlice(long start, long end, int type) {
		super();
		this.start = start;
		this.end = end;
		this.type = type;
	}

	public boolean isRecord() {
		return type == TYPE_RECORD;
	}

	@Override
	public boolean fromJsonObj(JSONObject jsonObject) {
		boolean ret = true;
		try {
			// start_time and end_time are read as seconds and stored as milliseconds, so
			// 1425700000 becomes 1425700000000. If either key is missing, JSONException is caught
			// below and false is returned, and start may already have been overwritten when end
			// fails.
			start = jsonObject.getLong("start_time") * 1000;
			end = jsonObject.getLong("end_time") * 1000;

			// file_type and level are optional; an absent key keeps the current value, which
			// defaults to TYPE_RECORD and LEVEL_0.
			if (jsonObject.has("file_type")) {
				type = jsonObject.getInt("file_type");
			}

			if (jsonObject.has("level")) {
				level = jsonObject.getInt("level");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public static RecordSlice createFromJson(JSONObject jsonObject) {
		// Delegates to the inherited generic factory, passing this class so the result is a
		// RecordSlice.
		return createFromJson(RecordSlice.class, jsonObject);
	}
}
