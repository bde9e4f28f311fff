package com.cydedex.data;

import android.content.Context;

/**
 * 推送用户信息
 */
public class PushUserInfo extends PushAlarmInfo {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Uses the alarm notification text unchanged.
	 */
	@Override
	public String getNotifyDescribe(Context context) {
		String des = super.getNotifyDescribe(context);
		return des;
	}
}
