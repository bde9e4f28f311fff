/*
 * Runs one EZ-link listen through the ServerEngine singleton at a time and reports the devices it
 * finds to an OnRespondListener. start stops any earlier callback and listen before it registers a
 * new OnEzLinkCallback with a 105000 ms timeout. stop tears these down and clears the static
 * state.
 */
package com.evdavel.wifi;

import android.annotation.SuppressLint;

import app.http.ErrorCodes;
import app.util2.CountdownTimer;

import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.ServerEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 静态类
 */
public class Ezlink {

	private static final int MONITOR_INTERVAL_TIME = 5000;
	private static final int MONITOR_START_TIME = 20000;
	protected static boolean mIsRunning = false;
	protected static OnEzLinkCallback mOnEzCallback = null;
	private static final int TOTAL_TIME_OUT = 105000;

	@SuppressLint("DefaultLocale")
	static class OnEzLinkCallback implements ServerEngine.OnEzLinkListener, CountdownTimer.TimerCallback {

		private OnRespondListener mListener = null;
		ArrayList<AddDevInfo> mList = new ArrayList<AddDevInfo>();
		private String smartLinkTask = null;
		private CountdownTimer mTimer = null;

		public OnEzLinkCallback(OnRespondListener listener) {
			mListener = listener;
		}

		@Override
		public void onTimer(int millisLeft) {
		}

		private void addLanDevItem(AddDevInfo item) {
			// Skips null items and any item whose device_id matches one already held, ignoring
			// case.
			if (item == null) {
				return;
			}

			for (AddDevInfo tmp : mList) {
				if (tmp.device_id.equalsIgnoreCase(item.device_id)) {
					return;
				}
			}

			mList.add(item);
		}

		private void mergeLanDevItems(List<AddDevInfo> list) {
			if (list == null) {
				return;
			}
			int lastSize = mList.size();
			for (AddDevInfo item : list) {
				addLanDevItem(item);
			}
			// The listener is called only when the merge added at least one device, and it gets
			// the whole list gathered so far.
			if (lastSize < mList.size() && mListener != null) {
				mListener.onResult(0, mList);
			}
		}

		@Override
		public void onCallback(int result, List<AddDevInfo> data) {
			if (ErrorCodes.isSuccess(result)) {
				mergeLanDevItems(data);
			} else if (result == -2) {
				// mListener is read before stopTimer, which sets it to null, so a -2 result is
				// still reported once with the devices gathered so far. Other failure codes are
				// ignored.
				OnRespondListener listener = mListener;
				stopTimer();
				if (listener != null) {
					listener.onResult(result, mList);
				}
			}
		}

		public void stopTimer() {
			mListener = null;
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}

	public interface OnRespondListener {
		void onResult(int resultCode, List<AddDevInfo> list);
	}

	private static ServerEngine serverEngine() {
		return ServerEngine.getInstance();
	}

	public static void start (final OnRespondListener response) {
		if (!mIsRunning) {
			mIsRunning = true;
		}
		if(mOnEzCallback != null){
			mOnEzCallback.stopTimer();
			serverEngine().stopEzLinkListen();
		}
		mOnEzCallback = new OnEzLinkCallback(response);
		serverEngine().startEzLinkListen(mOnEzCallback, TOTAL_TIME_OUT);
	}

	public static void stop() {
		if (mOnEzCallback != null) {
			if(serverEngine() != null){
				serverEngine().stopEzLinkListen();
			}
			mOnEzCallback.stopTimer();
			mOnEzCallback = null;
		}
		if (mIsRunning) {
			mIsRunning = false;
		}
	}

}
