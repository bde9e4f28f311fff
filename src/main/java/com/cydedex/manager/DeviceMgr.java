/*
 * Keeps a per-user manager for devices: it sends device requests through DeviceRequest and
 * DbellRequest and, when one succeeds, copies the new values into the local DeviceTable and tells
 * registered observers what changed. Most write methods follow the same order. First the request
 * runs and the returned code is checked with NetUtil.IsSuccess. On success the item's fields and
 * its table row are updated, then the caller's listener runs, then notifyAllObserver sends a token
 * bitmask naming the changed fields. Device and shared-user lists are fetched in pages of
 * DEF_LOAD_COUNTS by observer objects that send the next request themselves until the reported
 * total is reached.
 */
package com.cydedex.manager;

import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.cydedex.CydedexApp;
import com.cydedex.data.DLampItem;
import com.cydedex.data.DbellItem;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.IMicrowave;
import com.cydedex.data.LampItem;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.RepeaterItem;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.newdata.mode.DeviceModeInfo;
import com.cydedex.data.newdata.mode.RoomModeInfo;
import com.cydedex.database.DeviceTable;
import com.cydedex.database.UserDatabase;
import com.cydedex.library.event.EventMsg;
import com.cydedex.library.event.EventMsgUtils;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DbellRequest;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are created only by getCurrInstance, so each instance, its cached table and its
 * observer set belong to one user id.
 */
public class DeviceMgr extends HttpResult
{
	/**
	 * Change tokens are single bits, so one notification can carry several. For example,
	 * modifyDeviceon reports TOKEN_DEV_TURNON | TOKEN_EXPAND = 0x8020. Observers and
	 * DeviceTable.updateDevice both receive these values.
	 */
	public static final int	TOKEN_DEV_NAME	= 0x1;
	public static final int	TOKEN_MSG_NUM	= 0x4;
	public static final int	TOKEN_COMMON	= 0x200;

	public static final int	TOKEN_DEV_ONLINE	= 0x10;
	public static final int	TOKEN_DEV_TURNON	= 0x20;
	public static final int	TOKEN_TIME_ZONE		= 0x40;
	public static final int	TOKEN_IMAGE_URL		= 0x80;
	public static final int	TOKEN_OWNER			= 0x100;
	public static final int	TOKEN_VERSION		= 0x200;
	public static final int	TOKEN_EXPAND		= 0x8000;
	public static final int	TOKEN_ADD			= 0x10000000;
	public static final int	TOKEN_DELETE		= 0x20000000;

	/**
	 * Keys sent with modify requests. modifyDevice and modifySetting also compare them in their
	 * callbacks to choose which local field gets the new value.
	 */
	public static final String	KEY_DEVICE_NAME		= "device_name";
	public static final String	KEY_TURN_ON			= "device_on";
	public static final String KEY_TIME_ZONE		= "time_zone";

	public static final String	KEY_DEVICE_SCHE		= "device_schedule";
	public static final String	KEY_NIGHT_VISION	= "nightvision";
	public static final String	KEY_IMAGE_FLIP		= "imageflip";
	public static final String	KEY_ALERT			= "notification";
	public static final String	KEY_NOTIFICATION	= "notifications";

	public static final String	KEY_DBELL_CHIME			= "chime";
	public static final String	KEY_MICRO_WAVE			= "microwave_switch";
	public static final String	KEY_DBELL_VOICE			= "use_voice_message";
	public static final String	KEY_DOORLAMP_LIGHT_SCHE	= "light_schedule";
	public static final String	KEY_BUZZER_LAST			= "buzzer_last";

	public static final String	KEY_REPEATER_LIGHT_COLOR	= "light_color";
	public static final String	KEY_REPEATER_LIGHT_MODE		= "light_mode";
	public static final String	KEY_REPEATER_LIGHT_SWITCH	= "light_switch";
	
	public static final String	KEY_ANSWERING	= "answering";

	/**
	 * Operation codes passed to shareOperate. modifyShareon sends the literal 6 and 7, which equal
	 * SHARE_OPERATE_CLOSE and SHARE_OPERATE_OPEN.
	 */
	public static final int	SHARE_OPERATE_CANCEL		= 0x1;
	public static final int	SHARE_OPERATE_LOCK			= 0x2;
	public static final int	SHARE_OPERATE_REFUSE		= 0x3;
	public static final int	SHARE_OPERATE_ACCEPT		= 0x4;
	public static final int	SHARE_OPERATE_RESEND		= 0x5;
	public static final int	SHARE_OPERATE_CLOSE			= 0x6;
	public static final int	SHARE_OPERATE_OPEN			= 0x7;
	public static final int	SHARE_OPERATE_CONFIRM_CANCEL= 0x8;

	/**
	 * Passed unchanged as the type argument of every device-list page request made by
	 * refreshDevices.
	 */
	public static final int	DEF_DEVICE_TYPE		= 1011;
	/**
	 * Page size shared by the device-list and shared-list paging observers. Each observer also
	 * advances its offset by this amount.
	 */
	public static final int	DEF_LOAD_COUNTS		= 50;

	/**
	 * Pairs the user id with its manager. When the logged-in id changes, a fresh manager replaces
	 * it, and observers registered on the old one stop receiving notifications.
	 */
	protected static Pair<String, DeviceMgr>	gCurrInstance	= null;

	/**
	 * Cached table handle, refreshed by getTable whenever it is null or closed.
	 */
	private DeviceTable	mDeviceTable	= null;

	/**
	 * Returns null when no user id is set. Otherwise it reuses the cached manager only if it was
	 * built for the same id, so switching users yields a new manager with an empty observer set.
	 */
	public static DeviceMgr getCurrInstance()
	{
		String userId = UserManager.userId();
		if (TextUtils.isEmpty(userId)) return null;

		if (gCurrInstance == null || !userId.equals(gCurrInstance.first))
		{
			gCurrInstance = new Pair<String, DeviceMgr>(userId, new DeviceMgr());
		}
		return gCurrInstance.second;
	}

	/**
	 * Static lookup through the current user's manager. It returns null when there is no user, no
	 * table, or no stored row for the id.
	 */
	public static DeviceItem getInstanceDevice(String id)
	{
		return getCurrInstance() == null || getCurrInstance().getTable() == null ? null
				: getCurrInstance().getTable().getDevice(id);
	}
	
	/**
	 * Returns true once the table query has started; the group itself arrives later through l. The
	 * query is checked against the current instance but runs on this manager's table.
	 */
	public boolean getInstanceGroup(final String devId, final OnGetGroupListener l)
	{
		boolean result = false;
		if (getCurrInstance() == null || getCurrInstance().getTable() == null) return result;
		
		result = true;
		getTable().startQueryList(new DeviceTable.OnQueryListListener()
		{
			@Override
			public void onResult(List<DeviceItem> mItems)
			{
				// With an empty or null table list the listener is never called, so callers cannot
				// rely on a callback in that case.
				if (mItems == null || mItems.size() <= 0) return;
				
				DeviceGroup group = null;
				for (DeviceItem dev : mItems)
				{
					// The group is matched by physical_id ignoring case, and only items reporting
					// isGroup qualify. If nothing matches, l receives null.
					if (dev.physical_id.equalsIgnoreCase(devId) && dev.isGroup())
					{
						group = (DeviceGroup)dev;
						break;
					}
				}
				
				if (null != group)
				{
					// The whole stored list is handed to the group so it can resolve its members
					// from the same snapshot.
					group.fillDevices(mItems);
				}
				
				if (null != l) l.onResult(group);
			}
		});
		
		return result;
	}
	
	public interface OnGetGroupListener
	{
		void onResult(DeviceGroup item);
	}
	
	/**
	 * The result has one entry per id, in the same order. Ids with no stored row add null entries,
	 * and a null ids list returns null rather than an empty list.
	 */
	public static List<DeviceItem> getInstanceDevices(List<String> ids)
	{
		List<DeviceItem> mDevices = null;
		if (ids != null)
		{
			mDevices = new ArrayList<DeviceItem>();
			for (String id : ids)
			{
				mDevices.add(getInstanceDevice(id));
			}
		}

		return mDevices;
	}

	/**
	 * Returns false if no table is available. Otherwise l later receives whatever list the
	 * asynchronous table query produced.
	 */
	public boolean getDevices(final OnGetDevicesListener l)
	{
		if (getTable() == null) return false;

		getTable().startQueryList(new DeviceTable.OnQueryListListener()
		{
			@Override
			public void onResult(List<DeviceItem> mItems)
			{
				if (l != null) l.onResult(mItems);
			}
		});
		return true;
	}

	/**
	 * Like the two methods below, this goes through the current user's manager rather than this
	 * instance, and returns null when there is no user or table.
	 */
	public List<DeviceItem> getDevicesByRoomId(int roomId)
	{
		return getCurrInstance() == null || getCurrInstance().getTable() == null ? null
				: getCurrInstance().getTable().getDevicesByRoomId(roomId);
	}

	public String getDevicesByRoomModeInfoWithGroup(RoomModeInfo rominfo)
	{
		return getCurrInstance() == null || getCurrInstance().getTable() == null ? null
				: getCurrInstance().getTable().getDevicesByRoomModeInfoWithGroup(rominfo);
	}

	public String getDevicesByDeviceModeWithGroup(List<DeviceModeInfo> devminfo)
	{
		return getCurrInstance() == null || getCurrInstance().getTable() == null ? null
				: getCurrInstance().getTable().getDevicesByDeviceModeWithGroup(devminfo);
	}

	/**
	 * Sends the mode change without touching the table, then echoes isPushAlarm and the view back
	 * so the caller can update that view.
	 */
	public boolean setDeviceMode( final String devId, final int mode, final boolean isPushAlarm, final View v, final SetDeviceModeListener l)
	{
		return DeviceRequest.setDeviceMode(devId, mode, isPushAlarm, new OnCommonListener()
		{
			@Override
			public void onResult(int result)
			{
				if (l != null) l.onResult(result, isPushAlarm, v);
			}
		});
	}
	
	public interface SetDeviceModeListener
	{
		void onResult(int result, boolean isPushAlarm, View v);
	}
	
	/**
	 * Same request, but the caller's listener receives the bare result code.
	 */
	public boolean setDeviceMode( final String devId, final int mode, final boolean isPushAlarm, final OnCommonListener l)
	{
		return DeviceRequest.setDeviceMode(devId, mode, isPushAlarm, l);
	}
	
	/**
	 * No local state changes here. The listener gets the requested mode back along with the result
	 * code.
	 */
	public boolean setBuzzerSwitch(DeviceItem item, final String devId, final int mode, final OnSetBuzzerTriggerListner l)
	{
		return DeviceRequest.setBuzzerSwitch(item, devId, mode, new OnCommonListener()
		{
			@Override
			public void onResult(int result)
			{
				if (l != null) l.onResult(result, mode);
			}
		});
	}
	
	public interface OnSetBuzzerTriggerListner
	{
		void onResult(int result, int mode);
	}
	
	//回调按设备分组的推送信息
	public boolean getDeviceModeInDevice( final String devId, final int mode, final OnGetPushAlarmInDeviceListener l)
	{
		// Groups the returned push-alarm entries by physical_id. The listener runs from the
		// finally block, so it always fires once the response arrives. It receives an empty map on
		// failure and, if parsing throws partway, the entries read before the error.
		return DeviceRequest.getDeviceMode(devId, mode, new HttpRequest.OnHttpResultListener()
		{
			@Override
			public void onHttpResult(int result, JSONObject object)
			{
				Map<String, List<PushAlarmItem>> mPushAlarms = new HashMap<String, List<PushAlarmItem>>();
				try
				{
					if(NetUtil.IsSuccess(result))
					{
						JSONArray mSelects = object.getJSONArray("data");
						for (int i = 0; i < mSelects.length(); i++)
						{						
							PushAlarmItem item = PushAlarmItem.createFromJson(mSelects.getJSONObject(i));
							if(!mPushAlarms.containsKey(item.physical_id))
							{
								mPushAlarms.put(item.physical_id, new ArrayList<PushAlarmItem>());
							}
							mPushAlarms.get(item.physical_id).add(item);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (l != null) l.onResult(result, mPushAlarms);
				}
			}
		});
	}
	
	public interface OnGetPushAlarmInDeviceListener
	{
		void onResult(int result, Map<String, List<PushAlarmItem>> mPushAlarms);
	}
	
	//回调按房间分组的推送信息
	public boolean getDeviceModeByRoom( final String mStatus, final int mode, final OnGetPushAlarmByRoomListener l)
	{
		// mStatus goes where the other variants pass a device id. Entries are grouped by the
		// room_id of the matching stored device.
		return DeviceRequest.getDeviceMode(mStatus, mode, new HttpRequest.OnHttpResultListener()
		{
			@Override
			public void onHttpResult(int result, JSONObject object)
			{
				Map<Integer, List<PushAlarmItem>> mPushAlarms = new HashMap<Integer, List<PushAlarmItem>>();
				try
				{
					if(NetUtil.IsSuccess(result))
					{
						JSONArray mSelects = object.getJSONArray("data");
						for (int i = 0; i < mSelects.length(); i++)
						{						
							PushAlarmItem item = PushAlarmItem.createFromJson(mSelects.getJSONObject(i));
							DeviceItem mDeviceItem = getInstanceDevice(item.physical_id);
							// Entries whose device has no local row are dropped. The rest get
							// model, name and type copied from the stored device, because the room
							// grouping needs that row anyway.
							if(mDeviceItem != null)
							{
								item.device_model = mDeviceItem.device_model;
								item.device_name = mDeviceItem.device_name;
								int roomId = mDeviceItem.room_id;
								item.type = mDeviceItem.type();
								
								if(!mPushAlarms.containsKey(roomId))
								{
									mPushAlarms.put(roomId, new ArrayList<PushAlarmItem>());
								}
								mPushAlarms.get(roomId).add(item);
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (l != null) l.onResult(result, mPushAlarms);
				}
			}
		});
	}
	
	public interface OnGetPushAlarmByRoomListener
	{
		void onResult(int result, Map<Integer, List<PushAlarmItem>> mPushAlarms);
	}
	
	//回调按模式类型分组的推送信息
	public boolean getDeviceModeInMode( final String devId, final int mode, final OnGetPushAlarmInModeListener l)
	{
		// Same parsing as the per-device variant, but keyed by each entry's mode_type.
		return DeviceRequest.getDeviceMode(devId, mode, new HttpRequest.OnHttpResultListener()
		{
			@Override
			public void onHttpResult(int result, JSONObject object)
			{
				Map<Integer, List<PushAlarmItem>> mPushAlarms = new HashMap<Integer, List<PushAlarmItem>>();
				try
				{
					if(NetUtil.IsSuccess(result))
					{
						JSONArray mSelects = object.getJSONArray("data");
						for (int i = 0; i < mSelects.length(); i++)
						{						
							PushAlarmItem item = PushAlarmItem.createFromJson(mSelects.getJSONObject(i));
							if(!mPushAlarms.containsKey(item.mode_type))
							{
								mPushAlarms.put(item.mode_type, new ArrayList<PushAlarmItem>());
							}
							mPushAlarms.get(item.mode_type).add(item);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (l != null) l.onResult(result, mPushAlarms);
				}
			}
		});
	}
	
	public interface OnGetPushAlarmInModeListener
	{
		void onResult(int result, Map<Integer, List<PushAlarmItem>> mPushAlarms);
	}
	
	public interface OnGetBuzzerTriggerListner
	{
		void onResult(int result, Map<Integer, Boolean> buzzermodes);
	}

	/**
	 * Delegates with a null device id; how the request treats null is decided in DeviceRequest.
	 */
	public boolean resetDeviceMode(final int mode, final OnCommonListener l)
	{
		return resetDeviceMode(null, mode, l);
	}
	
	public boolean resetDeviceMode(String devId, final int mode, final OnCommonListener l)
	{
		return DeviceRequest.resetDeviceMode(devId, mode, l);
	}

	/**
	 * Starts paging at offset 0. The observer collects every page before merging into the table,
	 * so the listener fires once per refresh (or once on the first failed page).
	 */
	public boolean refreshDevices(final OnRefreshDevicesListener l)
	{
		if (getTable() == null) return false;

		return DeviceRequest.getDeviceList(0, DEF_LOAD_COUNTS, DEF_DEVICE_TYPE, new OnRefreshDevicesObserver(0, l));
	}

	/**
	 * Returns false for an empty serial or missing table. The listener always runs in the finally
	 * block, even when the overall result fails and results is still null.
	 */
	public boolean addDevices(String sn, final OnAddDevicesListener l)
	{
		if (getTable() == null || TextUtils.isEmpty(sn)) return false;

		return DeviceRequest.addDevices(sn, new HttpRequest.OnHttpResultListener()
		{

			@Override
			public void onHttpResult(int result, JSONObject object)
			{
				List<DeviceAddResult> results = null;
				try
				{
					// This early return still passes through finally, so l gets the failing code
					// and a null list.
					if (!NetUtil.IsSuccess(result)) return;

					JSONArray mSelects = object.getJSONArray("data");
					for (int i = 0; i < mSelects.length(); i++)
					{
						// Each entry is parsed in its own try, so one malformed entry is skipped
						// while the others are still reported. Both successful and failed entries
						// go into results; only successful ones are inserted into the table.
						try
						{
							JSONObject item = mSelects.getJSONObject(i);
							DeviceAddResult addResult = new DeviceAddResult(item.getString("physical_id"), item.getInt("result"));
							if (NetUtil.IsSuccess(addResult.result))
							{
								addResult.Item = DeviceItem.createFromJson(item);
								getTable().startInsert(addResult.Item, null);
							}

							if (results == null) results = new ArrayList<DeviceAddResult>();
							results.add(addResult);

						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// The caller hears the outcome first. Observers then get one TOKEN_ADD per
					// successfully added device, carrying the item that was inserted.
					if (l != null) l.onResult(result, results, object);
					if (NetUtil.IsSuccess(result) && results != null)
					{
						for (DeviceAddResult item : results)
						{
							if (NetUtil.IsSuccess(item.result))
							{
								notifyAllObserver(item.devId, TOKEN_ADD, item.Item);
							}
						}
					}
				}
			}

		});
	}

	public interface OnAddDevicesListener
	{
		public abstract void onResult(int result, List<DeviceAddResult> results, JSONObject object);
	}

	/**
	 * Per-serial outcome of addDevices. Item stays null unless that entry's own result code passed
	 * NetUtil.IsSuccess.
	 */
	public static final class DeviceAddResult
	{
		public DeviceItem	Item	= null;
		public final String	devId;
		public final int	result;

		public DeviceAddResult(String id, int code)
		{
			devId = id;
			result = code;
		}
	}

	/**
	 * Returns false for an empty id or missing table. A null bind sends an empty JSON array;
	 * otherwise the array holds one object with the bound device's id, name and type.
	 */
	public boolean bindDevice(final String physical_id, final DeviceItem bind, final OnCommonListener l)
	{
		if (getTable() == null || TextUtils.isEmpty(physical_id)) return false;

		JSONArray bindArray = new JSONArray();
		if (bind != null)
		{
			try
			{
				JSONObject bindJson = new JSONObject();
				bindJson.put("physical_id", bind.physical_id);
				bindJson.put("device_name", bind.device_name);
				bindJson.put("device_type", bind.type());
				bindArray.put(bindJson);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// The literal 1 is passed as-is to the request.
		return DeviceRequest.bindDevice(physical_id, 1, bindArray.toString(), new OnCommonListener()
		{

			@Override
			public void onResult(int result)
			{
				if (NetUtil.IsSuccess(result))
				{
					final DeviceItem item = getTable().getDevice(physical_id);
					// The local row changes only when the stored item is a doorbell and
					// setBindDevice reports a change. Observers are notified from the table
					// callback, after the write, whatever its boolean result.
					if (item instanceof DbellItem && ((DbellItem) item).setBindDevice(bind))
					{
						getTable().updateDevice(item, TOKEN_EXPAND, new DeviceTable.OnUpdateDeviceListener()
						{
							@Override
							public void onResult(boolean result, int change_filed)
							{
								notifyAllObserver(item.physical_id, TOKEN_EXPAND, item);
							}
						});
					}
				}
				// The caller's listener does not wait for the table update above, so it may run
				// before observers hear TOKEN_EXPAND.
				if (l != null) l.onResult(result);
			}
		});
	}
	
	/**
	 * Returns false for an empty group name or missing table. On success the server's "data"
	 * object is parsed into the new group and inserted.
	 */
	public boolean addGroup(String groupName, String ids, final OnCommonListener l)
	{
		if (getTable() == null || TextUtils.isEmpty(groupName)) return false;

		return DeviceRequest.addGroup(groupName, ids, new HttpRequest.OnHttpResultListener()
		{

			@Override
			public void onHttpResult(int result, JSONObject object)
			{
				try
				{
					if (NetUtil.IsSuccess(result))
					{
						JSONObject devObj = object.getJSONObject("data");
						DeviceItem dev = DeviceItem.createFromJson(devObj);
						if (null != dev)
						{
							getTable().startInsert(dev, null);
							// Unlike most methods here, observers get TOKEN_ADD before the
							// caller's listener. The caller's listener still runs last from
							// finally, even if parsing fails.
							notifyAllObserver(dev.physical_id, TOKEN_ADD, dev);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (l != null) l.onResult(result);
				}
			}
		});
	}

	/**
	 * On success the row is deleted, an EventMsg with code 100 and the id is posted, the caller is
	 * told, and observers get TOKEN_DELETE with a null item.
	 */
	public boolean deleteDevice(final String physical_id, final OnCommonListener l)
	{
		if (getTable() == null || TextUtils.isEmpty(physical_id)) return false;

		return DeviceRequest.deleteDevice(physical_id, new OnCommonListener()
		{
			@Override
			public void onResult(int result)
			{
				if (NetUtil.IsSuccess(result))
				{
					getTable().startDelete(physical_id, null);
					EventMsgUtils.postEventMsg(new EventMsg(100, physical_id));
				}
				if (l != null) l.onResult(result);
				if (NetUtil.IsSuccess(result)) notifyAllObserver(physical_id, TOKEN_DELETE, null);
			}
		});
	}
	
	/**
	 * Returns false for a null group or missing table. The request is keyed by gid, and the
	 * notification is sent under gid.
	 */
	public boolean deleteGroup(final DeviceGroup item, final OnCommonListener l)
	{
		if (getTable() == null || item == null) return false;

		return DeviceRequest.deleteGroup(item.gid, new OnCommonListener()
		{
			@Override
			public void onResult(int result)
			{
				if (NetUtil.IsSuccess(result))
				{
					// The group row and every member device row are deleted in one call. Member
					// devices therefore disappear locally along with the group.
					List<String> ids = new ArrayList<String>();
					ids.add(item.gid);
					for (String id : item.devIds)
					{
						ids.add(id);
					}
					
					getTable().startDelete(ids, null);
				}
				if (l != null) l.onResult(result);
				if (NetUtil.IsSuccess(result)) notifyAllObserver(item.gid, TOKEN_DELETE, null);
			}
		});
	}

	/**
	 * On success is_new is cleared and the row written. Observers then get TOKEN_ADD, so they
	 * treat the confirmed device like a newly added one.
	 */
	public boolean confirmAddNewDevice(final DeviceItem item, final OnCommonListener l)
	{
		return DeviceRequest.confirmAddNewDevice(item.physical_id, new OnCommonListener()
		{
			@Override
			public void onResult(int result)
			{
				if (NetUtil.IsSuccess(result))
				{
					item.is_new = 0;
					getTable().updateDevice(item, 1024, null);
				}
				if (l != null) l.onResult(result);
				if (NetUtil.IsSuccess(result)) notifyAllObserver(item.physical_id, TOKEN_ADD, item);
			}
		});
	}

	/**
	 * Only three operations change local state. REFUSE and CONFIRM_CANCEL set is_owner to 3 and
	 * delete the row; ACCEPT sets is_owner to 0 and updates the owner field. Every other code only
	 * reports the result.
	 */
	public boolean shareOperate(final DeviceItem item, final int operate, final OnCommonListener l)
	{
		return DeviceRequest.shareOperate(item.id, operate, new OnCommonListener()
		{
			@Override
			public void onResult(int result)
			{
				if (NetUtil.IsSuccess(result))
				{
					// The table is changed before the caller's listener runs, and observers are
					// notified after it. That is why the same switch appears twice.
					switch (operate)
					{
					case SHARE_OPERATE_REFUSE:
					case SHARE_OPERATE_CONFIRM_CANCEL:
						item.is_owner = 3;
						getTable().startDelete(item.physical_id, null);
						break;
					case SHARE_OPERATE_ACCEPT:
						item.is_owner = 0;
						getTable().updateDevice(item, TOKEN_OWNER, null);
						break;
					}
				}
				if (l != null) l.onResult(result);

				if (NetUtil.IsSuccess(result))
				{
					switch (operate)
					{
					case SHARE_OPERATE_REFUSE:
					case SHARE_OPERATE_CONFIRM_CANCEL:
						notifyAllObserver(item.physical_id, TOKEN_DELETE, null);
						break;
					case SHARE_OPERATE_ACCEPT:
						notifyAllObserver(item.physical_id, TOKEN_ADD, item);
						break;
					}
				}
			}
		});
	}

	/**
	 * Returns false when the device has no stored row or the new name is empty. The cached item is
	 * renamed only after the server accepts the change.
	 */
	public boolean modifyName(final String devId, final String newName, final OnCommonListener l)
	{
		final DeviceTable table = getTable();
		final DeviceItem item = table.getDevice(devId);
		if (item == null || TextUtils.isEmpty(newName)) return false;

		return DeviceRequest.modifyDevice(item, KEY_DEVICE_NAME, newName, new OnCommonListener()
		{

			@Override
			public void onResult(int result)
			{
				if (NetUtil.IsSuccess(result))
				{
					item.device_name = newName;
					table.updateDevice(item, TOKEN_DEV_NAME, null);
				}
				if (l != null) l.onResult(result);

				if (NetUtil.IsSuccess(result)) notifyAllObserver(devId, TOKEN_DEV_NAME, item);
			}
		});
	}
	
	/**
	 * Any time zone string, including an empty one, is sent. The method returns false only when
	 * the device is not stored locally.
	 */
	public boolean modifyTimeZone(final String devId, final String timeZone, final OnCommonListener l)
	{
		final DeviceTable table = getTable();
		final DeviceItem item = table.getDevice(devId);
		if (item == null || TextUtils.isEmpty(devId)) return false;
		
		return DeviceRequest.modifyDevice(item, KEY_TIME_ZONE, timeZone, new OnCommonListener()
		{
			@Override
			public void onResult(int result)
			{
				if (NetUtil.IsSuccess(result))
				{
					item.time_zone = timeZone;
					table.updateDevice(item, TOKEN_TIME_ZONE, null);
				}
				if (l != null) l.onResult(result);
				
				if (NetUtil.IsSuccess(result)) notifyAllObserver(devId, TOKEN_TIME_ZONE, item);
			}
		});
	}

	/**
	 * Copies the new value into the field that matches key, on the stored item. Callers must pass
	 * doorbell, door-lamp or repeater keys only for devices of that subclass, because those casts
	 * are unchecked.
	 */
	public boolean modifyDevice(final String devId, final String key, final int value, final OnCommonListener l)
	{
		if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(key)) return false;

		final DeviceTable table = getTable();
		final DeviceItem item = table.getDevice(devId);
		if (item == null) return false;

		return DeviceRequest.modifyDevice(item, key, value, new OnCommonListener()
		{

			@Override
			public void onResult(int result)
			{
				// update_field stays 0 for an unmatched key, or for a microwave key on a device
				// that is not IMicrowave. The table is then updated with 0, and observers receive
				// 0 tokens.
				int update_field = 0;
				if (NetUtil.IsSuccess(result))
				{
					if (key.equals(KEY_TURN_ON))
					{
						item.device_on = value;
						update_field = TOKEN_DEV_TURNON;
					}
					else if (key.equals(KEY_DEVICE_SCHE))
					{
						item.device_schedule = value;
						update_field = 1024;
					}
					else if(key.equals(KEY_NIGHT_VISION))
					{
						item.nightvision = value;
						update_field = 1024;
					}
					else if(key.equals(KEY_IMAGE_FLIP))
					{
						item.imageflip = value;
						update_field = 1024;
					}
					else if (key.equals(KEY_DBELL_CHIME))
					{	
						((DbellItem) item).chime = value;
						update_field = TOKEN_EXPAND;
					}
					else if (key.equals(KEY_DBELL_VOICE))
					{	
						((DbellItem) item).use_voice_message = value;
						update_field = TOKEN_EXPAND;
					}
					else if(key.equals(KEY_MICRO_WAVE))
					{
						// Microwave detection goes through the IMicrowave interface, so several
						// device classes can accept the same key.
						if(item instanceof IMicrowave)
						{
							((IMicrowave) item).setDetect(value);
							update_field = TOKEN_EXPAND;
						}
					}
					else if (key.equals(KEY_DOORLAMP_LIGHT_SCHE))
					{	
						((DLampItem) item).light_schedule = value;
						update_field = TOKEN_EXPAND;
					}
					else if (key.equals(KEY_BUZZER_LAST))
					{	
						((RepeaterItem) item).buzzer_last = value;
						update_field = TOKEN_EXPAND;
					}
					else if (key.equals(KEY_REPEATER_LIGHT_SWITCH))
					{	
						((RepeaterItem) item).light_switch = value;
						update_field = TOKEN_EXPAND;
					}
					
					// Runs for every successful result, whether or not a field was changed above.
					table.updateDevice(item, update_field, null);
				}
				if (l != null) l.onResult(result);
				if (NetUtil.IsSuccess(result)) notifyAllObserver(item.physical_id, update_field, item);
			}
		});
	}

	/**
	 * Returns false for an empty id or key, or an unknown device. Items whose type() is 65535 take
	 * the group path instead.
	 */
	public boolean modifySetting(final String devId, final String key, final int value, final OnCommonListener l)
	{
		if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(key)) return false;

		final DeviceTable table = getTable();
		final DeviceItem item = table.getDevice(devId);
		if (item == null) return false;

		// groups are changed through their own request
		if (item.type() == 65535)
		{
			return modifyGroupSetting(devId, key, value, l);
		}
		else
		{
			return DeviceRequest.modifySetting(item, key, value, new OnCommonListener()
			{
				@Override
				public void onResult(int result)
				{
					// Keys other than the three below still update the row with this default
					// field, even though no local value was copied.
					int update_field = 1024;
					if (NetUtil.IsSuccess(result))
					{
						if (key.equals(KEY_NOTIFICATION))
						{
							item.notifications = value;
						}
						else if (key.equals(KEY_ALERT))
						{
							item.notification = value;
						}
						else if(key.equals(KEY_ANSWERING)){
							// answering is stored only on doorbells, but the TOKEN_EXPAND field is
							// reported for any device given this key.
							if(item instanceof DbellItem)
							{
								((DbellItem) item).answering = value;
							}
							update_field = TOKEN_EXPAND;
						}
						table.updateDevice(item, update_field, null);
					}

					if (l != null) l.onResult(result);
					if (NetUtil.IsSuccess(result)) notifyAllObserver(item.physical_id, update_field, item);
				}
			});
		}
	}
	
	/**
	 * Only KEY_NOTIFICATION is copied locally. Other keys are sent and the row rewritten with
	 * field 1024, but the item's values stay as they were.
	 */
	public boolean modifyGroupSetting(final String devId, final String key, final int value, final OnCommonListener l)
	{
		if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(key)) return false;

		final DeviceTable table = getTable();
		final DeviceItem item = table.getDevice(devId);
		if (item == null) return false;

		return DeviceRequest.modifyGroupSetting(item, key, value, new OnCommonListener()
		{
			@Override
			public void onResult(int result)
			{
				int update_field = 1024;
				if (NetUtil.IsSuccess(result))
				{
					if (key.equals(KEY_NOTIFICATION))
					{
						item.notifications = value;
					}
					table.updateDevice(item, update_field, null);
				}

				if (l != null) l.onResult(result);
				if (NetUtil.IsSuccess(result)) notifyAllObserver(item.physical_id, update_field, item);
			}
		});
	}

	/**
	 * Returns false for a null item or table. A value of 0 sends 6 (SHARE_OPERATE_CLOSE) and any
	 * other value sends 7 (SHARE_OPERATE_OPEN); value itself is stored in share_on.
	 */
	public boolean modifyShareon(final DeviceItem item, final int value, final OnCommonListener l)
	{
		final DeviceTable table = getTable();
		if (item == null || table == null) return false;

		return DeviceRequest.shareOperate(item.id, value == 0 ? 6 : 7, new OnCommonListener()
		{

			@Override
			public void onResult(int result)
			{
				int update_field = TOKEN_OWNER;
				if (NetUtil.IsSuccess(result))
				{
					item.share_on = value;
					table.updateDevice(item, update_field, null);
				}
				if (l != null) l.onResult(result);
				if (NetUtil.IsSuccess(result)) notifyAllObserver(item.physical_id, update_field, item);
			}
		});
	}

	/**
	 * Looks up the stored copy of the device so both the caller's object and the table's item get
	 * the same new values. The literals 1 and 0 are passed unchanged to the request.
	 */
	public boolean modifyDeviceon(final DeviceItem device, final OnCommonListener l)
	{
		final DeviceTable table = getTable();
		final DeviceItem item = table.getDevice(device.physical_id);
		return DeviceRequest.modifyDeviceon(item, 1, 0, new OnCommonListener()
		{
			@Override
			public void onResult(int result)
			{
				// Both bits are reported because device_on and the status fields change together:
				// 0x20 | 0x8000 = 0x8020.
				int update_field = TOKEN_DEV_TURNON | TOKEN_EXPAND;
				if (NetUtil.IsSuccess(result))
				{
					// Each chained assignment writes the caller's device and the stored item in
					// one step, keeping them equal.
					device.device_on = item.device_on = 1;
					device.device_schedule = item.device_schedule = 0;
					device.device_status = item.device_status = 1;

					table.updateDevice(item, update_field, null);
				}
				if (l != null) l.onResult(result);

				if (NetUtil.IsSuccess(result)) notifyAllObserver(item.physical_id, update_field, item);
			}
		});
	}

	/**
	 * Integer switch states are sent as strings. On success the whole item is written with change
	 * field -1 and the outcome goes to l. No observer is notified here.
	 */
	public boolean modifyLightStatus(final int type, final LampItem item, final DeviceTable.OnUpdateDeviceListener l)
	{
		int light_switch = item.light_switch;
		int white_switch = item.white_switch;
		int breathe_switch = item.breathe_switch;
		String rgb = item.rgb;
		int color_template_id = item.color_template_id;
		String rw_switch_temp = "" + light_switch;
		String cw_switch_temp = "" + white_switch;
		String breathe_switch_temp = "" + breathe_switch;
		// Type 0 sends only the light switch. The other switches and the rgb value become null,
		// and the template id becomes -1.
		if (type == 0)
		{
			cw_switch_temp = breathe_switch_temp = null;
			rgb = null;
			color_template_id = -1;
		}

		return DeviceRequest.setLightSwitch(item.physical_id, rw_switch_temp, cw_switch_temp, breathe_switch_temp, rgb,
				color_template_id, 0, null, null, new OnCommonListener()
				{
					// A failed request reports false to l without touching the table. Otherwise
					// l is the table's listener.
					@Override
					public void onResult(int result)
					{
						if (!NetUtil.IsSuccess(result))
						{
							if (l != null) l.onResult(false, 0);
							return;
						}
						DeviceTable table = getTable();
						table.updateDevice(item, -1, l);
					}
				});
	}

	/**
	 * Returns false when the device is unknown. The row is written with field 1024, and observers
	 * are told TOKEN_VERSION (0x200).
	 */
	public boolean setMute(final String devId, final int mute, final OnCommonListener l)
	{
		final DeviceTable table = getTable();
		final DeviceItem item = table.getDevice(devId);
		if (item == null || TextUtils.isEmpty(devId)) return false;

		return DeviceRequest.setMute(item, mute, new OnCommonListener()
		{
			@Override
			public void onResult(int result)
			{
				if (NetUtil.IsSuccess(result))
				{
					item.mute = mute;
					table.updateDevice(item, 1024, null);
				}
				if (l != null) l.onResult(result);
				if (NetUtil.IsSuccess(result)) notifyAllObserver(item.physical_id, TOKEN_VERSION, item);
			}
		});
	}

	/**
	 * The stored item is cast to DbellItem, so devId must name a doorbell. The schedule value is
	 * stored in its chime field.
	 */
	public boolean doorSetChime(final String devId, final int schedule, final OnCommonListener l)
	{
		final DeviceTable table = getTable();
		final DbellItem item = (DbellItem) table.getDevice(devId);
		if (item == null || TextUtils.isEmpty(devId)) return false;

		return DbellRequest.setChime(devId, schedule, new OnCommonListener()
		{
			@Override
			public void onResult(int result)
			{
				if (NetUtil.IsSuccess(result))
				{
					item.chime = schedule;
					table.updateDevice(item, TOKEN_EXPAND, null);
				}
				if (l != null) l.onResult(result);
				if (NetUtil.IsSuccess(result)) notifyAllObserver(item.physical_id, TOKEN_EXPAND, item);
			}
		});
	}

	/**
	 * Changes only local state, with no request. The row is written only when the count differs;
	 * the method returns true even when nothing changed, and then l is not called.
	 */
	public boolean saveMsgNumber(final String devId, final int number, final OnCommonListener l)
	{
		final DeviceTable table = getTable();
		final DeviceItem item = table.getDevice(devId);
		if (item == null || TextUtils.isEmpty(devId)) return false;

		if (item.no_read_num != number)
		{
			item.no_read_num = number;
			table.updateDevice(item, TOKEN_MSG_NUM, new DeviceTable.OnUpdateDeviceListener()
			{
				@Override
				public void onResult(boolean result, int change_filed)
				{
					// l always receives 0 here. Observers hear TOKEN_MSG_NUM only if the table
					// reports a successful write.
					if (l != null) l.onResult(0);
					if (result) notifyAllObserver(item.physical_id, TOKEN_MSG_NUM, item);
				}
			});
		}
		return true;
	}

	/**
	 * Passes -1 as the change field, which the table receives unchanged.
	 */
	public boolean updateTable(final DeviceItem item, final OnCommonListener l)
	{
		return updateTable(item, -1, l);
	}

	/**
	 * Writes the caller's item, not the stored copy. It needs an existing row and a non-zero
	 * field, and returns false otherwise.
	 */
	public boolean updateTable(final DeviceItem item, final int change_filed, final OnCommonListener l)
	{
		DeviceItem oldItem = getTable().getDevice(item.physical_id);
		// The stored row is read only to check that it exists; its values are not merged into
		// item.
		if (oldItem == null || change_filed == 0) return false;

		getTable().updateDevice(item, change_filed, new DeviceTable.OnUpdateDeviceListener()
		{
			@Override
			public void onResult(boolean result, int change_field)
			{
				if (l != null) l.onResult(0);

				if (result) notifyAllObserver(item.physical_id, change_field, item);
			}
		});
		return true;
	}
	
	/**
	 * The observer starts its counter at 1 and resends after failures. That gives up to four
	 * requests before the listener sees the last failing code.
	 */
	public boolean wakeUpDevice(String physicalId, OnCommonListener listener)
	{
		return DeviceRequest.wakeUpDevice(physicalId, new OnWakeupDeviceObserver(physicalId, 1, listener));
	}
	
	/**
	 * Reuses itself as the listener for each resend. Trace: times 1 fails → 2 and resend; 2 fails
	 * → 3; 3 fails → 4; 4 fails → 4 <= 3 is false, so the listener gets the failure. Any success
	 * is passed on immediately.
	 */
	private class OnWakeupDeviceObserver implements OnCommonListener
	{
		private String physicalId;
		private int times = 0;
		private OnCommonListener listener;
		
		public OnWakeupDeviceObserver(String physicalId, int times, OnCommonListener listener)
		{
			this.physicalId = physicalId;
			this.times = times;
			this.listener = listener;
		}

		@Override
		public void onResult(int result)
		{
			if(!NetUtil.IsSuccess(result) && times <= 3)
			{
				times++;
				DeviceRequest.wakeUpDevice(physicalId, this);
			}
			else if (listener != null)
			{
				listener.onResult(result);
			}
		}
		
	}

	/**
	 * Returns false for an empty id. Otherwise pages start at 0, and the observer gathers every
	 * page before calling l once.
	 */
	public boolean getSharedList(String devId, OnGetSharedListListener l)
	{
		if (TextUtils.isEmpty(devId)) return false;
		return DeviceRequest.getSharedList(devId, 0, DEF_LOAD_COUNTS, new OnGetSharedListObserver(devId, l));
	}

	public interface OnGetSharedListListener
	{
		void onResult(int result, List<SharingInfo> items);
	}

	/**
	 * Holds the running offset and accumulated list for a single shared-list fetch, so each call
	 * to getSharedList needs a fresh observer.
	 */
	class OnGetSharedListObserver implements OnPartListListener<SharingInfo>
	{
		OnGetSharedListListener	mListener	= null;
		private int				mCurrPos	= 0;
		private List<SharingInfo>	mSharedList	= null;
		private String			mDeviceId	= null;

		public OnGetSharedListObserver(String id, OnGetSharedListListener listener)
		{
			mDeviceId = id;
			mListener = listener;
		}

		@Override
		public void onResult(int result, List<SharingInfo> items, int total)
		{
			// On failure the entries gathered from earlier pages are still delivered. That list is
			// null if no page had returned any entries yet.
			if (!NetUtil.IsSuccess(result))
			{
				if (mListener != null) mListener.onResult(result, mSharedList);
			}
			else
			{
				int count = 0;
				if (!Utils.isEmpty(items))
				{
					count = items.size();
					for (SharingInfo item : items)
					{
						if (mSharedList == null) mSharedList = new ArrayList<SharingInfo>();
						mSharedList.add(item);
					}
				}

				// Continues while the offset plus the entries just received is below total. For
				// total 120: 0+50 < 120 → offset 50; 50+50 < 120 → offset 100; 100+20 < 120 fails,
				// so all 120 entries are delivered.
				if (mCurrPos + count < total)
				{
					mCurrPos += DEF_LOAD_COUNTS;
					DeviceRequest.getSharedList(mDeviceId, mCurrPos, DEF_LOAD_COUNTS, this);
				}
				else
				{
					if (mListener != null) mListener.onResult(result, mSharedList);
				}
			}
		}
	}

	public interface OnRefreshDevicesListener
	{
		void onResult(int result, boolean isChanged, List<DeviceItem> items);
	}

	public interface OnGetDevicesListener
	{
		void onResult(List<DeviceItem> items);
	}

	/**
	 * Accumulates devices across pages and merges them into the table only after the last page.
	 * The merged list replaces the local set, so devices filtered out here are not kept.
	 */
	class OnRefreshDevicesObserver implements DeviceRequest.OnGetListListener
	{
		OnRefreshDevicesListener	mListener		= null;
		List<DeviceItem>			mValidDevice	= null;
		private int				mCurrPos		= 0;

		public OnRefreshDevicesObserver(int currPos, OnRefreshDevicesListener listener)
		{
			mCurrPos = currPos;
			mListener = listener;
		}

		@Override
		public void onResult(int result, List<DeviceItem> items, int total)
		{
			if (!NetUtil.IsSuccess(result))
			{
				if (mListener != null) mListener.onResult(result, false, mValidDevice);
			}
			else
			{
				if (!Utils.isEmpty(items))
				{
					for (DeviceItem item : items)
					{
						// Only ownership values 0, 1, 2 and 5 are kept. Rows set to 3 by
						// shareOperate therefore drop out on the next refresh.
						switch (item.is_owner)
						{
						case 0:
						case 1:
						case 2:
						case 5:
							if (mValidDevice == null) mValidDevice = new ArrayList<DeviceItem>();
							mValidDevice.add(item);
							break;
						}
					}
				}

				// Stops once this page's end reaches total, whatever count came back. For total
				// 120: 120 <= 50 no → offset 50; 120 <= 100 no → offset 100; 120 <= 150 yes →
				// merge.
				if (total <= mCurrPos + DEF_LOAD_COUNTS)
				{
					updateDeviceTable(mValidDevice);
				}
				else
				{
					mCurrPos += DEF_LOAD_COUNTS;
					DeviceRequest.getDeviceList(mCurrPos, DEF_LOAD_COUNTS, DEF_DEVICE_TYPE, this);
				}
			}
		}

		/**
		 * items may be null when no device passed the ownership filter. A missing table is
		 * reported with code -1 and no list.
		 */
		private void updateDeviceTable(List<DeviceItem> items)
		{
			DeviceTable table = getTable();
			if (table == null)
			{
				if (mListener != null) mListener.onResult(-1, false, null);
			}
			else
			{
				table.startMergeList(items, new DeviceTable.OnMergeListListener()
				{
					@Override
					public void onResult(final boolean isChanged)
					{
						DeviceTable table = getTable();
						// When the merge changed something, the full table is read back so the
						// listener sees stored rows rather than the raw server page. Otherwise the
						// listener gets a null list.
						if (isChanged && table != null && mListener != null)
						{
							table.startQueryList(new DeviceTable.OnQueryListListener()
							{
								@Override
								public void onResult(List<DeviceItem> items)
								{
									mListener.onResult(0, isChanged, items);
								}
							});
						}
						else if (mListener != null)
							mListener.onResult(0, isChanged, null);
					}
				});
			}
		}

	}

	/**
	 * Both update calls pass straight to DeviceRequest; the table and observers are not touched.
	 */
	public void checkUpdateState(String deviceId, HttpRequest.OnHttpResultListener listener)
	{
		DeviceRequest.updateDeviceState(deviceId, listener);
	}

	public void startUpdateDevice(String deviceId, String lastVer, String updateUrl, HttpRequest.OnHttpResultListener listener)
	{
		DeviceRequest.updateDeviceVersion(deviceId, lastVer, updateUrl, listener);
	}

	/**
	 * Every add, remove and clear locks on this set itself, and notifyAllObserver copies it under
	 * the same lock.
	 */
	private Set<OnDeviceChangedObserver>	mObservers	= new HashSet<OnDeviceChangedObserver>();

	/**
	 * Set semantics mean adding the same observer twice still gives one callback per change.
	 */
	public void addObserver(OnDeviceChangedObserver l)
	{
		synchronized (mObservers)
		{
			mObservers.add(l);
		}
	}

	public void removeObserver(OnDeviceChangedObserver l)
	{
		synchronized (mObservers)
		{
			mObservers.remove(l);
		}
	}

	public void clearObserver()
	{
		synchronized (mObservers)
		{
			mObservers.clear();
		}
	}

	/**
	 * tokens is a bitmask of TOKEN_* values, and item is null for deletions.
	 */
	public interface OnDeviceChangedObserver
	{
		void onChanged(String physicalId, int tokens, DeviceItem item);
	}

	/**
	 * Private so instances come only from getCurrInstance, which binds each one to a user id.
	 */
	private DeviceMgr()
	{};

	/**
	 * Opens the database for the user who is logged in now on every call, then reuses the cached
	 * table unless it is missing or closed.
	 */
	public DeviceTable getTable()
	{
		UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());
		if (mDeviceTable == null || mDeviceTable.isClosed())
		{
			mDeviceTable = DeviceTable.getCurrInstance();
		}
		return mDeviceTable;
	}

	/**
	 * Observers run synchronously on the caller's thread, in HashSet order. Observers added or
	 * removed during a round only take effect on the next notification.
	 */
	protected void notifyAllObserver(String physicalId, int tokens, DeviceItem item)
	{
		if (mObservers.size() > 0)
		{
			// 由于变更通知中会有变更自身，所以这里需要拷贝一份。
			Set<OnDeviceChangedObserver> obs = new HashSet<OnDeviceChangedObserver>();
			synchronized (mObservers)
			{
				for (OnDeviceChangedObserver l : mObservers)
				{
					obs.add(l);
				}
			}
			for (OnDeviceChangedObserver l : obs)
			{
				l.onChanged(physicalId, tokens, item);
			}
		}
	}
}
