/*
 * Scans the local network through the shared ServerEngine, keeps only the devices that pass a bit
 * mask of rules, and can ask the server for each kept device's bind status before handing the list
 * to an OnSeekListener. Scan results go through OnScanLanObserver.onCallback, which rescans on an
 * empty result and otherwise filters into mValidDevices; startCheckBindStatus and setBindStatus
 * then read and update that list. mSeekingStarted and mCheckBindStarted gate the callbacks, so
 * after stopSeeking no pending result reaches a listener. Accessory search, accessory add and
 * Pivot bluetooth requests each create a new DeviceSettingEngine and get their result through
 * OnEngineObserver, chosen by command number.
 */
package com.cydedex.support.util;

import com.cydedex.data.DeviceItem;
import com.cydedex.data.LanDevInfo;
import com.cydedex.data.NewAccessInfo;
import com.cydedex.engine.DeviceSettingEngine;
import com.cydedex.engine.ServerEngine;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速局域网/远程设备搜索和设备绑定状态查询
 */
public class SearchHelper {

	/** 最多扫描次数 */
	public static final int MAX_SCAN_TIMES = 3;

	/** 当扫描不到有效设备时再次进行扫描 */
	public static final int RULES_RETRY = 1;
	/** 必须要是IPC */
	public static final int RULES_IPC = 2;
	/** 必须要是NVR */
	public static final int RULES_NVR = 0x04;
	/** 必须要是DVR */
	public static final int RULES_DVR = 0x08;
	/** 必须要是获取绑定状态 */
	public static final int RULES_BIND_STATUS = 0x20;

	/** 必须有扩展能力位表示支持附件功能 */
	public static final int RULES_SUPPORT_ACCESS = 0x10;

	/** 在App中必须已经拥有此设备 */
	public static final int RULES_OWNED = 0x40;
	/** 在App中必须还未拥有当前设备 */
	public static final int RULES_NO_OWNED = 0x80;

	/**
	 * Scans since the last reset. startScanLanDevice increments it, and the seek methods and any
	 * non-empty result set it back to 0. Example with retry: the counts go 1, 2, 3, and at 3 the
	 * check 3 < MAX_SCAN_TIMES fails, so at most three scans run.
	 */
	private int mScanTimes = 0;
	/**
	 * Set by each scan start and cleared by the first callback, which drops any result that finds
	 * it false.
	 */
	private boolean mSeekingStarted = false;
	/**
	 * Same gate for the bind-status HTTP reply; stopSeeking clears it so that reply is ignored.
	 */
	private boolean mCheckBindStarted = false;
	/**
	 * Filtered result of the latest scan, shared by the observer and the bind-status methods. It
	 * holds the scanner's own null or empty list when nothing was found.
	 */
	protected List<LanDevInfo> mValidDevices = null;
	/**
	 * Each accessory or bluetooth request replaces this engine and the observer below.
	 */
	private DeviceSettingEngine mDeviceSettingEngine = null;
	private OnEngineObserver mEngineObserver = null;

	public void seekLanIpc(OnSeekListener listener) {
		mScanTimes = 0;
		OnScanLanObserver observer = new OnScanLanObserver(listener);
		// Retry on empty results, keep only IPCs, and drop devices DeviceMgr already knows.
		observer.setRules(RULES_RETRY | RULES_IPC | RULES_NO_OWNED);
		startScanLanDevice(observer);
	}

	public void seekLanNvr(OnSeekListener listener) {
		mScanTimes = 0;
		OnScanLanObserver observer = new OnScanLanObserver(listener);
		// Keep only NVRs and fill in their bind status before reporting.
		observer.setRules(RULES_RETRY | RULES_NVR | RULES_BIND_STATUS);
		startScanLanDevice(observer);
	}

	public void seekLanPivot(OnSeekListener listener) {
		mScanTimes = 0;
		OnScanLanObserver observer = new OnScanLanObserver(listener);
		// 0x50 is RULES_OWNED | RULES_SUPPORT_ACCESS: only devices DeviceMgr knows whose item has
		// extend bit 23 valid. There is no type filter.
		observer.setRules(RULES_RETRY | 0x50);
		startScanLanDevice(observer);
	}

	/**
	 * 从网络中重新搜索所有前端设备列表并判断是否存在devId对应的设备
	 *
	 */
	public void isDeviceInLan(final String devId, final OnSearchListener listener) {
		mScanTimes = 0;
		OnScanLanObserver observer = new OnScanLanObserver(new OnSeekListener() {

			@Override
			public void onResult(List<LanDevInfo> lst) {
				boolean inLan = false;
				if (lst != null) {
					for (LanDevInfo info : lst) {
						// Case-insensitive match; the first hit ends the loop.
						if (devId.equalsIgnoreCase(info.devId)) {
							inLan = true;
							break;
						}
					}
				}
				if (listener != null) {
					// The error code is always 0 here. A null or empty scan simply gives false.
					listener.onResult(0, inLan);
				}
			}
		});
		// With no filter rules, every scanned device counts.
		observer.setRules(RULES_RETRY);
		startScanLanDevice(observer);
	}

	/**
	 * Only clears the gates; results that come later are dropped instead of reported.
	 */
	public void stopSeeking() {
		mCheckBindStarted = false;
		mSeekingStarted = false;
	}

	/**
	 * 扫描已经声明的类型的设备
	 * @param devId the device[physical_id] will be searched
	 */
	public void searchAccessory(String devId, OnSearchAccessListener l) {
		mDeviceSettingEngine = new DeviceSettingEngine(devId);
		mEngineObserver = new OnEngineObserver();
		// The listener is set after Init but before the request is sent, so the result can find
		// it.
		mDeviceSettingEngine.Init(mEngineObserver);
		mEngineObserver.setCallback(l);
		mDeviceSettingEngine.SearchAccessory();
	}

	/**
	 * 向网络中添加扫描结果列表{@link AccessInfo}中的附件类设备列表
	 * @param devId the device[physical_id] the accessories are added to
	 * @param json the accessories to add, as JSON text
	 */
	public void addAccessory(String devId, String json, OnAddAccessListener l) {
		mDeviceSettingEngine = new DeviceSettingEngine(devId);
		mEngineObserver = new OnEngineObserver();
		mDeviceSettingEngine.Init(mEngineObserver);
		mEngineObserver.setCallback(l);
		mDeviceSettingEngine.AddAccessory(json);
	}

	/**
	 * 请求Pivot设备开启配对蓝牙功能，与蓝牙控件配对使用
	 * @param devId the Pivot device[physical_id]
	 */
	public void startBluetoothOnPivot(String devId, OnStartBluetoothOnPivotListener l) {
		mDeviceSettingEngine = new DeviceSettingEngine(devId);
		mEngineObserver = new OnEngineObserver();
		mDeviceSettingEngine.Init(mEngineObserver);
		mEngineObserver.setCallback(l);
		mDeviceSettingEngine.startBluetoothOnPivot();
	}

	/**
	 * The count and flag are set before the scan starts so its callback passes the mSeekingStarted
	 * check. The observer also calls this for retries.
	 */
	public void startScanLanDevice(ServerEngine.OnScanLanListener listener) {
		mScanTimes++;
		mSeekingStarted = true;
		ServerEngine.getInstance().scanLanDevices(listener);
	}

	public void startCheckBindStatus(final OnSeekListener listener) {
		JSONArray jsonArr = new JSONArray();
		// Builds a JSON array of ids, e.g. ["A1","B2"]. It expects mValidDevices to hold a scan's
		// filtered list.
		for (LanDevInfo info : mValidDevices) {
			jsonArr.put(info.devId);
		}
		mCheckBindStarted = true;
		DeviceRequest.checkBindDevice(jsonArr.toString(), new HttpRequest.OnHttpResultListener() {

			@Override
			public void onHttpResult(int result, JSONObject jsonObj) {
				if (!mCheckBindStarted) return;
				mCheckBindStarted = false;
				try {
					// On failure no status changes, but the finally block still reports the list.
					// A parse error partway keeps the statuses already set.
					if (NetUtil.IsSuccess(result)) {
						JSONArray arr = jsonObj.getJSONArray("data");
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							setBindStatus(obj.getString("physical_id"), obj.getInt("bind_status"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					if (listener != null) {
						listener.onResult(mValidDevices);
					}
				}
			}
		});
	}

	/**
	 * Unknown or null ids are ignored; only the first case-insensitive match is updated.
	 */
	protected void setBindStatus(String devId, int status) {
		if (Utils.isEmpty(mValidDevices) || devId == null) return;
		for (LanDevInfo info : mValidDevices) {
			if (devId.equalsIgnoreCase(info.devId)) {
				info.bindStatus = status;
				break;
			}
		}
	}

	/**
	 * Id and type of one accessory, built from JSON keys "id" and "type" or copied from a
	 * NewAccessInfo.
	 */
	public static class AccessInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		/** {@link NewAccessInfo#physical_id} */
		public final String Id;

		/** {@link NewAccessInfo#dev_type} */
		public final int Type;

		public AccessInfo(String id, int type) {
			Id = id;
			Type = type;
		}

		/**
		 * Returns null when either key is missing or has the wrong type, so callers must check the
		 * result.
		 */
		public static AccessInfo fromJson(JSONObject obj) {
			AccessInfo info = null;
			try {
				String id = obj.getString("id");
				int type = obj.getInt("type");
				info = new AccessInfo(id, type);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return info;
		}

		public static AccessInfo createFromNewAccessInfo(NewAccessInfo newAccessInfo) {
			return new AccessInfo(newAccessInfo.physical_id, newAccessInfo.dev_type);
		}
	}

	/**
	 * Holds one listener per request kind and routes results by cmd: 34 to search, 35 to add, 36
	 * to bluetooth.
	 */
	static class OnEngineObserver implements DeviceSettingEngine.OnSetEngineListener {

		private OnSearchAccessListener mSearchListener = null;
		private OnAddAccessListener mAddListener = null;
		private OnStartBluetoothOnPivotListener mStartBluetoothListener = null;

		public void setCallback(OnSearchAccessListener l) {
			mSearchListener = l;
		}

		public void setCallback(OnAddAccessListener l) {
			mAddListener = l;
		}

		public void setCallback(OnStartBluetoothOnPivotListener l) {
			mStartBluetoothListener = l;
		}

		@Override
		public void onResult(int cmd, boolean success, String content) {
			switch (cmd) {
				case 34: { // accessory search result
					// Each listener is cleared before it is called, so it fires at most once and
					// later results with the same cmd are ignored.
					if (mSearchListener != null) {
						OnSearchAccessListener listener = mSearchListener;
						mSearchListener = null;
						ArrayList<AccessInfo> list = null;
						try {
							// Bad content or a missing "accessorys" array goes to the catch, and
							// the listener still gets whatever list was built.
							JSONObject jsonObj = new JSONObject(content);
							JSONArray jsonArray = jsonObj.getJSONArray("accessorys");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject aObj = jsonArray.getJSONObject(i);
								AccessInfo info = AccessInfo.fromJson(aObj);
								if (info != null) {
									if (list == null) {
										list = new ArrayList<AccessInfo>();
									}
									list.add(info);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// success maps to 0, and anything else to -1. list stays null, not empty,
							// when no entry could be parsed.
							listener.onResult(success ? 0 : -1, list);
						}
					}
				}
				break;

				case 35: { // accessory add result
					if (mAddListener != null) {
						OnAddAccessListener listener = mAddListener;
						mAddListener = null;
						JSONObject retJson = null;
						try {
							retJson = new JSONObject(content);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// retJson stays null when content is not a JSON object; the code
							// reflects only the success flag.
							listener.onResult(success ? 0 : -1, retJson);
						}
					}
				}
				break;

				case 36: { // start bluetooth result
					if (mStartBluetoothListener != null) {
						OnStartBluetoothOnPivotListener listener = mStartBluetoothListener;
						mStartBluetoothListener = null;
						JSONObject retJson = null;
						try {
							retJson = new JSONObject(content);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							listener.onResult(success ? 0 : -1, retJson);
						}
					}
				}
				break;

				// Other command numbers are ignored.
				default:
					break;
			}
		}

	}

	/**
	 * An inner class, so it reads and writes the helper's scan fields. The same instance is passed
	 * back for retries, which keeps its rules and listener.
	 */
	class OnScanLanObserver implements ServerEngine.OnScanLanListener {
		private OnSeekListener mListener;
		private int mRules = 0;

		public OnScanLanObserver(OnSeekListener listener) {
			mListener = listener;
		}

		public void setRules(int rules) {
			mRules = rules;
		}

		@Override
		public void onCallback(List<LanDevInfo> lst, String error) {
			if (!mSeekingStarted) return; // 取消的搜索结果不予回调
			mSeekingStarted = false;
			if (Utils.isEmpty(lst)) {
				mValidDevices = lst;
				// The retry needs RULES_RETRY and fewer than three scans. Otherwise the listener
				// gets the null or empty list as is.
				if ((mRules & RULES_RETRY) != 0 && mScanTimes < MAX_SCAN_TIMES) {
					startScanLanDevice(this);
				} else {
					if (mListener != null) {
						mListener.onResult(mValidDevices);
					}
				}
			} else {
				mScanTimes = 0;
				mValidDevices = new ArrayList<LanDevInfo>();
				for (LanDevInfo info : lst) {
					// A device is dropped when any requested type check fails, so setting both IPC
					// and NVR keeps only devices that pass both.
					if (((mRules & RULES_IPC) != 0 && !info.isIpc())
						|| ((mRules & RULES_NVR) != 0 && !info.isNvr())
						|| ((mRules & RULES_DVR) != 0 && !info.isDvr())) {
						continue;
					}
					// DeviceMgr is queried only when an ownership or accessory rule is set.
					if ((mRules & RULES_OWNED) != 0
						|| (mRules & RULES_NO_OWNED) != 0
						|| (mRules & RULES_SUPPORT_ACCESS) != 0) {
						DeviceItem item = DeviceMgr.getInstanceDevice(info.devId);
						// Accessory support needs a known item. With 0x50, a device missing from
						// DeviceMgr fails both RULES_OWNED and this check.
						if ((((mRules & RULES_OWNED) != 0 && item == null))
							|| (((mRules & RULES_NO_OWNED) != 0) && item != null)
							|| ((mRules & RULES_SUPPORT_ACCESS) != 0 && (item == null || !item.isExtendValid(23)))) {
							continue;
						}
					}
					mValidDevices.add(info);
				}
				if ((mRules & RULES_BIND_STATUS) != 0) {
					// An empty filtered list is reported at once. Otherwise the listener is called
					// later from the bind-status reply.
					if (!Utils.isEmpty(mValidDevices)) {
						startCheckBindStatus(mListener);
					} else if (mListener != null) {
						mListener.onResult(mValidDevices);
					}
				} else if (mListener != null) {
					mListener.onResult(mValidDevices);
				}
			}
		}
	}

	/**
	 * Receives the filtered devices, which may be null or empty.
	 */
	public interface OnSeekListener {
		public abstract void onResult(List<LanDevInfo> lst);
	}

	/**
	 * The error is 0 in isDeviceInLan; result tells whether the device was found.
	 */
	public interface OnSearchListener {
		public abstract void onResult(int error, boolean result);
	}

	/**
	 * error is 0 on success and -1 otherwise; lst is null when no entry could be parsed.
	 */
	public static interface OnSearchAccessListener {
		public abstract void onResult(int error, List<AccessInfo> lst);
	}

	/**
	 * result is null when the engine's content is not a JSON object.
	 */
	public static interface OnAddAccessListener {
		public abstract void onResult(int error, JSONObject result);
	}

	/**
	 * Same codes as the add listener; result is null when the content does not parse.
	 */
	public static interface OnStartBluetoothOnPivotListener {
		public abstract void onResult(int error, JSONObject result);
	}
}
