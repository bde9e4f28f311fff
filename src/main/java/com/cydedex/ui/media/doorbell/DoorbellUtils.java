/*
 * Gives the recording folder path and formats milliseconds as mm:ss.hh.
 */
package com.cydedex.ui.media.doorbell;

import app.util2.StorageUtils;

public abstract class DoorbellUtils {

	/**
	 * 录制视频文件位置
	 */
	public static String getVideoPath()
	{
		return StorageUtils.getDirPath("/examplecam/video/");
	}
	
	/**
	 * 音频时长(ms数)
	 */
	public static String formatDuration(int milliseconds)
	{
		// E.g. 65430 ms gives 43 hundredths and 65 s, printed as "01:05.43".
		int millisec = (milliseconds % 1000) / 10;
		int secs = (milliseconds / 1000);
		return String.format("%02d:%02d.%02d", secs / 60, secs % 60, millisec);
	}
}
