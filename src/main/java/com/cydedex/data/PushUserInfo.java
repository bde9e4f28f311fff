/*
 * A push user record that reuses the alarm notification text unchanged.
 */
package com.cydedex.data;

/**
 * 推送用户信息
 */
public class PushUserInfo extends PushAlarmInfo {

	private static final long serialVersionUID = 1L;
	
	@Override
	public String getNotifyDescribe() {
		return super.getNotifyDescribe();
	}
}
