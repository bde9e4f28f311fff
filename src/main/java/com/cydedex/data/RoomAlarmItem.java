/*
 * Pairs a room id with its alarms for a list that shows one extra row at the front.
 */
package com.cydedex.data;

import java.util.List;

/**
 *
 * 报警消息
 */
public class RoomAlarmItem {

	/**
	 * 	房间
	 */
	public int roomId;

	/**
	 * 	报警消息序列
	 */
	public List<PushAlarmItem> mPushAlarmItems;

	public RoomAlarmItem(int roomId, List<PushAlarmItem> mPushAlarmItems) {
		this.roomId = roomId;
		this.mPushAlarmItems = mPushAlarmItems;
	}

	public PushAlarmItem getItem(int position) {
		// Rows 0 and 1 both give the first alarm, and row n gives alarm n-1; an empty list throws.
		return position == 0 ?
				mPushAlarmItems.get(0)
				: mPushAlarmItems.get(position - 1);
	}

	public int getCount() {
		return mPushAlarmItems.size() + 1;
	}
}
