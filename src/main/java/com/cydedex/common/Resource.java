/*
 * Holds fixed, ordered arrays of Android drawable resource ids. IDS_TALK_ANIMATE and
 * IDS_CAMERA_TALK_ANIMATE hold the same five ids in the same order.
 */
package com.cydedex.common;

import com.cydedex.R;

/**
 * 程序内部图片资源
 * 
 */
public final class Resource {

	public static final int[] IDS_WIFI_WAVE = { R.drawable.ic_cam_wait00,
			R.drawable.ic_cam_wait01, R.drawable.ic_cam_wait02,
			R.drawable.ic_cam_wait03, };

	/**
	 * Both entries are the same drawable, so the array has two slots but one image.
	 */
	public static final int[] IDS_PUSH_GESTURE = { R.drawable.ic_cam_push_default,
			R.drawable.ic_cam_push_default, };

	/**
	 * 对讲
	 */
	public static final int[] IDS_TALK_ANIMATE = { R.drawable.ic_talk_00,
			R.drawable.ic_talk_01, R.drawable.ic_talk_02,
			R.drawable.ic_talk_03, R.drawable.ic_talk_04, };

	/**
	 * 对讲
	 */
	public static final int[] IDS_CAMERA_TALK_ANIMATE = { R.drawable.ic_talk_00,
			R.drawable.ic_talk_01, R.drawable.ic_talk_02,
			R.drawable.ic_talk_03, R.drawable.ic_talk_04, };
}
