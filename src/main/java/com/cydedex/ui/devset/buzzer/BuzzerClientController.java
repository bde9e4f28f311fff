/*
 * Wraps a device channel for one physical id so a caller can switch its buzzer on and off and hear
 * back the outcome. initClientHandle must run before openBuzzer or stopBuzzer, which both pass
 * mHandle, and destroyHandle releases it. Channel events go through mHandler and reach the
 * callback as ZEventCode values.
 */
package com.cydedex.ui.devset.buzzer;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.libcore.ChannelObserver;
import com.libcore.ClientCore;
import com.libcore.ZEventCode;

public class BuzzerClientController implements ChannelObserver {

	public static final int HANDLE_OPEN_BUZZER = 1;
	public static final int HANDLE_CLOSE_BUZZER = 2;

	private static final int MSG_CHANNEL_EVENT = 1;

	/**
	 * Stays -1 when physical_id is empty, and destroyHandle skips release in that case.
	 */
	private int mHandle = -1;

	private String physical_id;

	private BuzzerClientController.BuzzerClientCallback mBuzzerClientCallback;

	public interface BuzzerClientCallback {

		void onEventCallback(ZEventCode nCode, String object);
	}

	public BuzzerClientController(String physical_id, BuzzerClientCallback buzzerClientCallback) {
		this.physical_id = physical_id;
		this.mBuzzerClientCallback = buzzerClientCallback;
	}

	public void initClientHandle() {
		mHandle = -1;
		if (!TextUtils.isEmpty(physical_id)) {
			mHandle = ClientCore.CreateDeviceHandle(physical_id, 0, this, 3, 0);
		}
	}

	public void openBuzzer() {
		ClientCore.Buzzer(mHandle, HANDLE_OPEN_BUZZER);
	}

	public void stopBuzzer() {
		ClientCore.Buzzer(mHandle, HANDLE_CLOSE_BUZZER);
	}

	public void destroyHandle() {
		if (-1 != mHandle) {
			ClientCore.DestroyHandle(mHandle);
		}
	}
	/**
	 * A Handler built without a Looper uses the constructing thread's looper, so callbacks run on
	 * the thread that created this controller.
	 */
	final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if( msg.what == MSG_CHANNEL_EVENT ) {
				String content = (String) msg.obj;
				// event_code is used as an ordinal into ZEventCode, so it must be within values()
				// or this throws ArrayIndexOutOfBoundsException.
				ZEventCode nCode = ZEventCode.values()[msg.arg1];
				if(mBuzzerClientCallback != null){
					mBuzzerClientCallback.onEventCallback(nCode,content);
				}
			}
		};
	};
	@Override
	public void OnChannelEvent(int event_code, String json_data, int data1) {
		// The event is posted rather than delivered directly so the callback leaves the channel's
		// thread; json_data travels in obj, the code in arg1.
		Message msg = mHandler.obtainMessage(MSG_CHANNEL_EVENT, json_data);
		msg.arg1 = event_code;
		mHandler.sendMessage(msg);
	}

	@Override
	public void OnRawData(byte[] data, int size) {

	}

	@Override
	public void OnVideoData(byte[] imageY, byte[] u, byte[] v, int nWidth, int nHeight, int nTimestamp) {

	}

	@Override
	public void OnAudioData(byte[] data, int size) {

	}

	@Override
	public void OnRGBData(int[] framebuffer, int width, int height, int nTimestamp) {

	}
}
