/*
 * Runs a smart-link Wi-Fi setup session. start hands the SSID and password to the SmartLinkAPI
 * routines, listens for devices through ServerEngine for up to 105000 ms, and polls a server over
 * HTTP for devices tagged with a hash of the credentials. Both paths merge into one
 * OnEzLinkCallback, which drops duplicate device_ids and tells the caller when the list grows.
 * Only one session is held in static state: start replaces any earlier callback, and stop undoes
 * the whole session.
 */
package com.evdavel.wifi;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.util2.CommonUtils;
import app.util2.CountdownTimer;
import app.util2.FileNameUtil;

import com.cydedex.CydedexApp;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.ServerEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * smartlink interface
 */
public class SmartLink extends SmartLinkAPI {

	private static final int MONITOR_INTERVAL_TIME = 5000;
	private static final int MONITOR_START_TIME = 20000;
	protected static boolean mIsRunning = false;
	protected static OnEzLinkCallback mOnEzCallback = null;
	private static final int TOTAL_TIME_OUT = 105000;

	@SuppressLint("DefaultLocale")
	static class OnEzLinkCallback implements ServerEngine.OnEzLinkListener, CountdownTimer.TimerCallback {

		private OnRespondListener mListener = null;
		ArrayList<AddDevInfo> mList = new ArrayList<AddDevInfo>();
		// upper-cased hash of the Wi-Fi credentials, set in startTimer
		private String smartLinkTask = null;
		private CountdownTimer mTimer = null;

		public OnEzLinkCallback(OnRespondListener listener) {
			mListener = listener;
		}

		@Override
		public void onTimer(int millisLeft) {
			// Polling runs as a chain. The first poll fires 20000 ms after startTimer, and each
			// HTTP reply, failed or not, schedules the next one 5000 ms later while mTimer is
			// still set; stopTimer clears mTimer and so ends the chain.
			smartLink(smartLinkTask, new ServerEngine.OnEzLinkListener() {
				@Override
				public void onCallback(int result, List<AddDevInfo> data) {
					if (ErrorCodes.isSuccess(result)) {
						mergeLanDevItems(data);
					}
					if (mTimer != null) {
						mTimer.start(OnEzLinkCallback.this, MONITOR_INTERVAL_TIME);
					}
				}
			});
		}

		private void addLanDevItem(AddDevInfo item) {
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
			if (lastSize < mList.size() && mListener != null) {
				mListener.onResult(0, mList);
			}
		}

		@Override
		public void onCallback(int result, List<AddDevInfo> data) {
			if (ErrorCodes.isSuccess(result)) {
				mergeLanDevItems(data);
			} else if (result == -2) {
				OnRespondListener listener = mListener;
				// After this call, polling replies still merge devices but no longer notify
				// anyone.
				stopTimer();
				if (listener != null) {
					listener.onResult(result, mList);
				}
			}
		}

		public void startTimer(String ssid, String pwd) {
			mTimer = new CountdownTimer();
			mTimer.start(this, MONITOR_START_TIME);
			// Example: with an empty password the task is the hash of the SSID alone; otherwise it
			// is the hash of the SSID and password joined with no separator.
			if (TextUtils.isEmpty(pwd)) {
				smartLinkTask = FileNameUtil.md5(ssid).toUpperCase();
			} else {
				smartLinkTask = FileNameUtil.md5(ssid + pwd).toUpperCase();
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

	private static void smartLink(String task, final ServerEngine.OnEzLinkListener callback){
		HttpRequest hr = new HttpRequest(UrlConfig.HostType.HOST_TYPE_USER_MGR, UrlConfig.smartLinkPath);
		// Sends the login token, the task hash and the current Wi-Fi BSSID, the last as
		// gateway_mac.
		hr.addParam("tokenid", LoginManager.getToken());
		hr.addParam("smartlink_task", task);
		hr.addParam("gateway_mac", CommonUtils.getWifiBssid(CydedexApp.getContext()));
		HttpRequestManager.postRequest(hr, new HttpRequestManager.OnHttpResultListener() {
			@Override
			public void onHttpResult(int responseResult, JSONObject jsonObject) {
				// The callback runs in finally after every reply. devList is null when the request
				// failed or returned no devices. If a JSON field is missing, devList holds only
				// the items parsed before the exception.
				List<AddDevInfo> devList = null;
				try {
					if (ErrorCodes.isSuccess(responseResult)) {
						JSONArray devArray = jsonObject.getJSONArray("data");
						for (int j = 0; j < devArray.length(); j++) {
							JSONObject item = devArray.getJSONObject(j);
							String mac = item.getString("physical_id");
							int type = item.getInt("device_type");
							AddDevInfo tmp = new AddDevInfo(mac, type);
							tmp.devModel = item.getString("device_model");
							if (devList == null) {
								devList = new ArrayList<AddDevInfo>();
							}
							devList.add(tmp);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (callback != null) {
						callback.onCallback(responseResult, devList);
					}
				}
			}
		});
	}

	public static void start(final String ssid, final String pwd, final OnRespondListener response) {
		if (!mIsRunning) {
			// SmartLinkStartup runs only when no session is running. A second start while running
			// skips it and only replaces the callback and the listen.
			SmartLinkStartup();
			mIsRunning = true;
		}
		if(mOnEzCallback != null){
			mOnEzCallback.stopTimer();
			serverEngine().stopEzLinkListen();
		}
		mOnEzCallback = new OnEzLinkCallback(response);
		// Passes 1 for a Chinese locale, otherwise 2.
		SmartLinkRun(ssid, pwd, CommonUtils.isChineseLocale() ? 1 : 2);
		serverEngine().startEzLinkListen(mOnEzCallback, TOTAL_TIME_OUT);
		mOnEzCallback.startTimer(ssid, pwd);
	}

	public static void stop() {
		if (mOnEzCallback != null) {
			// SmartLinkStop runs only when a callback exists, but SmartLinkClearup runs below
			// whenever mIsRunning is set.
			SmartLinkStop();
			if(serverEngine() != null){
				serverEngine().stopEzLinkListen();
			}
			mOnEzCallback.stopTimer();
			mOnEzCallback = null;
		}
		if (mIsRunning) {
			SmartLinkClearup();
			mIsRunning = false;
		}
	}

}
