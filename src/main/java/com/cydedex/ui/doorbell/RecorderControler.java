/*
 * Shared audio settings and helpers for voice messages: 8000 Hz mono 16-bit PCM in 320-byte
 * frames, row state codes, a cache folder and a time formatter.
 */
package com.cydedex.ui.doorbell;

import android.annotation.SuppressLint;
import android.media.AudioFormat;

import com.cydedex.support.util.FileUtils;

public class RecorderControler {
	public static final int STATE_CLOSED	= 0;
	public static final int STATE_OPENNING	= 1;
	public static final int STATE_CLOSING	= 2;
	public static final int STATE_OPENNED	= 3;

	public static final int			DEF_AUDIO_FORMAT	 = AudioFormat.ENCODING_PCM_16BIT;
	public static final int			DEF_AUDIO_FRAMELENGTH = 320;
	public static final int			DEF_SAMPLERATE_INHZ  = 8000;
	public static final int			DEF_CHANNEL_CONFIG	= AudioFormat.CHANNEL_CONFIGURATION_MONO;

	public static final int TOTAL_TIME = 60000;
	public static final int INTERVAL_TIME = 40;

	public static final int RECORDER_FILE_STATE_NULL = 0;
	public static final int RECORDER_FILE_STATE_LOADING = 1;
	public static final int RECORDER_FILE_STATE_FAILED = 2;
	public static final int RECORDER_FILE_STATE_READY = 3;
	public static final int RECORDER_FILE_STATE_PLAYING	= 4;

	@SuppressLint("DefaultLocale")
	public static String timeDescribe(int time) {
		int seconds = time / 1000;
		int minutes = seconds / 60;
		int secs = seconds % 60;
		int ms = (time % 1000) / 10;
		return String.format("%02d:%02d.%02d", minutes, secs, ms);
	}

	public static String cachePath() {
		// Builds the cache folder path through FileUtils.getPath.
		return FileUtils.getPath("/evdavel/video/");
	}
}
