/*
 * Builds and queues server requests for device work: listing devices and groups, modes, presets,
 * relays, sharing, schedules, discovery and light control. Every request method makes an HttpParam
 * for an endpoint in NetDef.Url and adds the session tokenid from UserManager plus its own fields.
 * It then hands the request to HttpRequest with a callback. The callback either passes the raw
 * result code or JSON to the caller, uses the shared OnCommonCallback/OnCommonListCallback
 * wrappers, or uses a nested observer. Nested observers parse the response into typed lists or
 * maps and call the listener from a finally block. Each method returns the boolean from
 * HttpRequest, or false when a login or argument guard stops it before queuing.
 */
package com.cydedex.request;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.data.AccessItem;
import com.cydedex.data.ClassifyItemBean;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.ImageItem;
import com.cydedex.data.JsonItem;
import com.cydedex.data.NewAccessInfo;
import com.cydedex.data.PresetItem;
import com.cydedex.data.PublicDeviceItem;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All request builders here are static, so callers never need an instance. The nested listener
 * interfaces and observers are paired, one observer per custom result shape.
 */
public class DeviceRequest extends HttpResult
{
	/**
	 * Schedule kind codes 0, 1 and 2, kept as plain ints because the request methods take and send
	 * the kind as an int.
	 */
	public static final int SCHEDULE_DEVICE_ON =0X00;
	public static final int SCHEDULE_NOTIFICATION =0X01;
	public static final int SCHEDULE_DOORBELL_CHIME =0X02;
	
	/**
	 * Field names for the generic key/value calls; KEY_DEVICE_SCHE and KEY_TURN_ON equal the keys
	 * that modifyDeviceon writes literally, so modifyDevice(item, KEY_TURN_ON, 1, l) sends the
	 * same device_on field.
	 */
	public static final String KEY_DEVICE_SCHE = "device_schedule";
	public final static String KEY_LOCAL_PWD = "local_pwd";
	public final static String KEY_TURN_ON = "device_on";

	/**
	 * Pages through the account's devices with start/count, filtered by dev_type.
	 * OnGetListObserver turns the reply into DeviceItem objects with group membership and group
	 * rooms filled in.
	 */
	public static boolean getDeviceList(int start, int count, int dev_type, OnGetListListener l)
	{
		// Without a logged-in session nothing is queued and the listener is never called, so
		// callers must handle a false return themselves.
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.GetDeviceList);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("start", start);
		params.AddParams("count", count);
		params.AddParams("dev_type", dev_type);
		// The app version is a fixed string on every list request, not read from the installed
		// package.
		params.AddParams("app_version", "3.1");

		return HttpRequest.AddTask(params, new OnGetListObserver(l));
	}

	/**
	 * The boolean push flag is sent as 1 or 0 because the request carries ints, not JSON booleans.
	 */
	public static boolean setDeviceMode(String physicalId, int type, boolean isPushAlarm, OnCommonListener l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.SET_DEVICE_MODE);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", physicalId);
		params.AddParams("mode_type", type);
		params.AddParams("alarm_push", isPushAlarm ? 1 : 0);

		return HttpRequest.AddTask(params, new HttpRequest.OnHttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject jsonObj)
			{
				// Only the result code reaches the listener and the JSON body is dropped; a null
				// listener is allowed and the request still runs.
				if (l != null)
					l.onResult(result);
			}
		});
	}

	public static boolean getDeviceMode(String physicalId, int type, HttpRequest.OnHttpResultListener l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.GET_DEVICE_MODE);
		params.AddParams("tokenid", UserManager.tokenID());
		// An empty id leaves physical_id out of the request entirely rather than sending an empty
		// string.
		if (!TextUtils.isEmpty(physicalId))
			params.AddParams("physical_id", physicalId);

		// -1 means no mode type was given, so mode_type is left out; any other value, including 0,
		// is sent.
		if (-1 != type)
			params.AddParams("mode_type", type);

		return HttpRequest.AddTask(params, l);
	}

	public static boolean setBuzzerSwitch(DeviceItem deviceItem, String access_phy_id, int mode_buzzer, OnCommonListener l)
	{
		// This call has no login guard, and deviceItem must be non-null because its id and type
		// are read at once. The hub id comes from the device and physical_id from the separate
		// accessory id argument.
		HttpParam params = new HttpParam(NetDef.Url.SET_BUZZER_SWITCH);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", access_phy_id);
		params.AddParams("hub_id", deviceItem.physical_id);
		params.AddParams("dev_type", deviceItem.type());
		params.AddParams("mode_buzzer", mode_buzzer);

		return HttpRequest.AddTask(params, new HttpRequest.OnHttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject jsonObj)
			{
				if (l != null)
					l.onResult(result);
			}
		});
	}

	public static boolean resetDeviceMode(String physicalId, int type, OnCommonListener l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.RESET_DEBICE_MODE);
		params.AddParams("tokenid", UserManager.tokenID());
		// physical_id is optional here as in getDeviceMode, but mode_type is always sent, so the
		// caller cannot pass -1 to omit it.
		if (!TextUtils.isEmpty(physicalId))
			params.AddParams("physical_id", physicalId);

		params.AddParams("mode_type", type);

		return HttpRequest.AddTask(params, new HttpRequest.OnHttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject jsonObj)
			{
				if (l != null)
					l.onResult(result);
			}
		});
	}

	public static boolean getImagesList(String devlist, OnCommonListListener<ImageItem> l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.ImageRefresh);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("list", devlist);

		// This is the only request in the class queued through AddTaskToTimerThread instead of
		// AddTask. The devlist string is sent as given, so the caller formats the list.
		return HttpRequest.AddTaskToTimerThread(params, new OnCommonListCallback<ImageItem>(ImageItem.class, l));
	}

	public static boolean getSharedList(String id, int start, int count, OnPartListListener<SharingInfo> l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;
		// This is the only request here built with the two-argument HttpParam constructor.
		HttpParam params = new HttpParam(NetDef.Url.GetShareDevList, true);
		params.AddParams("tokenid", UserManager.tokenID());

		// An empty id leaves physical_id out, so the same call serves both a single device and no
		// device filter.
		if (!TextUtils.isEmpty(id))
			params.AddParams("physical_id", id);

		params.AddParams("start", start);
		params.AddParams("count", count);

		return HttpRequest.AddTask(params, new OnCommonListCallback<SharingInfo>(SharingInfo.class, l));
	}

	public static boolean getDeviceInfo(String physical_id, int dev_type, HttpRequest.OnHttpResultListener l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.GetDevice);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", physical_id);
		params.AddParams("dev_type", dev_type);

		// The caller's listener gets the raw result code and JSON, so parsing the device record is
		// the caller's job.
		return HttpRequest.AddTask(params, l);
	}

	public static boolean wakeUpDevice(String physical_id, OnCommonListener l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.WAKE_UP_DEVICE);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", physical_id);

		return HttpRequest.AddTask(params, new HttpRequest.OnHttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject jsonObj)
			{
				if (l != null)
					l.onResult(result);
			}
		});
	}

	/**
	 * All nine query fields are always sent, so the caller must supply every paging, channel and
	 * time-range value. None of them is treated as "not given".
	 */
	public static boolean getTempHumidty(String physical_id, int type, int start, int count, int flag, int channel_id, int start_time, int end_time, HttpRequest.OnHttpResultListener l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.getTempHumidList);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", physical_id);
		params.AddParams("start", start);
		params.AddParams("count", count);
		params.AddParams("type", type);
		params.AddParams("channel_id", channel_id);
		params.AddParams("flag", flag);
		params.AddParams("start_time", start_time);
		params.AddParams("end_time", end_time);

		return HttpRequest.AddTask(params, l);
	}

	public static boolean updateDeviceVersion(String physicalId, String version_latest, String update_url, HttpRequest.OnHttpResultListener l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		// Version and download URL are sent as given; this method does not check them against
		// updateDeviceState.
		HttpParam params = new HttpParam(NetDef.Url.UpdateDevice);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", physicalId);
		params.AddParams("version_latest", version_latest);
		params.AddParams("update_url", update_url);

		return HttpRequest.AddTask(params, l);
	}

	public static boolean updateDeviceState(String physicalId, HttpRequest.OnHttpResultListener l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		// Only the device id is sent, and the raw reply goes to the caller.
		HttpParam params = new HttpParam(NetDef.Url.CheckUpdateDevice);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", physicalId);

		return HttpRequest.AddTask(params, l);
	}

	public static boolean addDevices(String list, HttpRequest.OnHttpResultListener l)
	{
		// addDevices, addGroup and bindDevice skip the login guard and always reach HttpRequest,
		// sending whatever token UserManager reports.
		HttpParam params = new HttpParam(NetDef.Url.AddDevices);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("list", list);

		return HttpRequest.AddTask(params, l);
	}

	public static boolean addGroup(String group_name, String list, HttpRequest.OnHttpResultListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.AddGroup);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("group_name", group_name);
		// The member list is a caller-built string sent unchanged under "list".
		params.AddParams("list", list);

		return HttpRequest.AddTask(params, l);
	}

	public static boolean bindDevice(String hub_id, int flag, String list, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.BindDevice);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("hub_id", hub_id);
		params.AddParams("flag", flag);
		params.AddParams("list", list);

		// OnCommonCallback wraps the listener, so the caller gets the shared result handling
		// instead of the raw JSON.
		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean getRelist(DeviceItem item, OnCommonListListener<AccessItem> l)
	{
		// Both getRelist overloads hit the same endpoint; this one reads the hub id and type from
		// a DeviceItem, and the other takes them directly.
		HttpParam params = new HttpParam(NetDef.Url.ReList);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("hub_id", item.physical_id);
		params.AddParams("dev_type", item.type());

		// OnCommonListCallback is given AccessItem.class so it can build typed items from the
		// reply for the listener.
		return HttpRequest.AddTask(params, new OnCommonListCallback<AccessItem>(AccessItem.class, l));
	}

	public static boolean getRelist(String physicalId, int type, OnCommonListListener<AccessItem> l)
	{
		HttpParam params = new HttpParam(NetDef.Url.ReList);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("hub_id", physicalId);
		params.AddParams("dev_type", type);

		return HttpRequest.AddTask(params, new OnCommonListCallback<AccessItem>(AccessItem.class, l));
	}

	public static boolean getPresets(DeviceItem item, OnCommonListListener<PresetItem> l)
	{
		HttpParam params = new HttpParam(NetDef.Url.GetPreset);
		params.AddParams("tokenid", UserManager.tokenID());
		// Presets are keyed by hub id and device type, and each is named by preset_name in the
		// modify and delete calls below.
		params.AddParams("hub_id", item.physical_id);
		params.AddParams("dev_type", item.type());

		return HttpRequest.AddTask(params, new OnCommonListCallback<PresetItem>(PresetItem.class, l));
	}

	public static boolean modifyPreset(DeviceItem item, String preset_name, int preset_on, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.ModifyPreset);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("hub_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		params.AddParams("preset_name", preset_name);
		// preset_on is an int flag sent as given; no range is checked here.
		params.AddParams("preset_on", preset_on);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean deletePreset(DeviceItem item, String preset_name, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.DeletePreset);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("hub_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		params.AddParams("preset_name", preset_name);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean getTriggers(DeviceItem item, HttpRequest.OnHttpResultListener l)
	{
		// Both getTriggers overloads send the same three fields and pass the raw reply to the
		// caller.
		HttpParam params = new HttpParam(NetDef.Url.GetTriggers);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("hub_id", item.physical_id);
		params.AddParams("dev_type", item.type());

		return HttpRequest.AddTask(params, l);
	}

	public static boolean getTriggers(String physicalId, int type, HttpRequest.OnHttpResultListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.GetTriggers);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("hub_id", physicalId);
		params.AddParams("dev_type", type);

		return HttpRequest.AddTask(params, l);
	}

	public static boolean setRedevs(DeviceItem item, String list, OnCommonListener l)
	{
		// setRedevs and delRedevs differ only in endpoint; both send the caller's list string with
		// the hub id and type.
		HttpParam params = new HttpParam(NetDef.Url.Relset);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("hub_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		params.AddParams("list", list);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean delRedevs(DeviceItem item, String list, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.Reldel);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("hub_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		params.AddParams("list", list);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean GetPassives(DeviceItem item, OnCommonListListener<JsonItem> l)
	{
		HttpParam params = new HttpParam(NetDef.Url.GetPassive);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("hub_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		// The passive type is always 16 here; callers cannot pick another type through this
		// method.
		params.AddParams("passive_type", 16);

		return HttpRequest.AddTask(params, new OnCommonListCallback<JsonItem>(JsonItem.class, l));
	}

	public static boolean deleteDevice(String physicalId, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.DeleteDevice);
		params.AddParams("tokenid", UserManager.tokenID());
		// The delete endpoint takes the device id under "id", not "physical_id" as most calls here
		// use.
		params.AddParams("id", physicalId);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean deleteGroup(String gid, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.DeleteGroup);
		params.AddParams("tokenid", UserManager.tokenID());
		// Groups are addressed by "gid"; elsewhere a group DeviceItem's physical_id is sent as
		// that gid.
		params.AddParams("gid", gid);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean shareDevice(String devId, String eMail, String friendUserId, String phoneNum,
			OnCommonListener l)
	{
		// An empty device id returns false at once, without a request or a listener call.
		if (TextUtils.isEmpty(devId))
			return false;

		HttpParam params = new HttpParam(NetDef.Url.ShareDevice);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", devId);
		// Email, friend id and phone are each optional and sent only when non-empty. Any mix of
		// them can go out, including none, and the server decides what is valid.
		if (!TextUtils.isEmpty(eMail))
		{
			params.AddParams("to_email", eMail);
		}

		if (!TextUtils.isEmpty(friendUserId))
		{
			params.AddParams("friend_id", friendUserId);
		}
		
		if (!TextUtils.isEmpty(phoneNum))
		{
			params.AddParams("to_phone", phoneNum);
		}
		
		// The app's language code goes with share requests, alongside the recipient fields.
		params.AddParams("language", CydedexApp.getLanguageCode());
		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean shareDevices(String dev_list, OnCommonListener l)
	{
		// The batch share needs a non-empty list string, but unlike shareDevice it has no
		// per-recipient fields.
		if (TextUtils.isEmpty(dev_list))
			return false;

		HttpParam params = new HttpParam(NetDef.Url.ShareDevices);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("language", CydedexApp.getLanguageCode());
		params.AddParams("list", dev_list);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}
	
	public static boolean SocialShareDevice(String devId, int social_type, String owner_social_id, String friend_id, String friend_name, String photo_url, OnCommonListener l)
	{
		// Every social field is sent as given, even when null or empty; nothing is checked before
		// queuing.
		HttpParam params = new HttpParam(NetDef.Url.SocialShareDevice);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", devId);
		params.AddParams("social_type", social_type);
		params.AddParams("owner_social_id", owner_social_id);
		params.AddParams("friend_id", friend_id);
		params.AddParams("friend_name", friend_name);
		params.AddParams("photo_url", photo_url);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean confirmAddNewDevice(String phyId, OnCommonListener l)
	{
		// The id goes under "id" to the ClearNewFlag endpoint, matching deleteDevice's key.
		HttpParam params = new HttpParam(NetDef.Url.ClearNewFlag);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("id", phyId);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean shareOperate(int id, int type, OnCommonListener l)
	{
		// shareOperate and sharePermis post to the same ShareOperate endpoint; this one sends
		// "type", the other "permission".
		HttpParam params = new HttpParam(NetDef.Url.ShareOperate);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("id", id);
		params.AddParams("type", type);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean sharePermis(int id, String permission, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.ShareOperate);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("id", id);
		params.AddParams("permission", permission);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean deleteShares(String ids, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.SharesDel);
		params.AddParams("tokenid", UserManager.tokenID());
		// The share ids arrive as one caller-formatted string.
		params.AddParams("ids", ids);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	/**
	 * Both modifyDevice overloads write one arbitrary field named by key; for example
	 * modifyDevice(item, KEY_LOCAL_PWD, "1234", l) sends local_pwd=1234 with the id and type.
	 */
	public static boolean modifyDevice(DeviceItem item, String key, String value, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.ModifyDevice);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		params.AddParams(key, value);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean modifyDevice(DeviceItem item, String key, int value, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.ModifyDevice);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		params.AddParams(key, value);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}
	
	public static boolean modifyDeviceNightLight(DeviceItem item, String key, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.ModifyDevice);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		// The key argument is a JSON object string, not a field name. Only four light fields are
		// copied: light_mode and light_off_after as ints, and light_from and light_to as strings.
		try
		{
			String valueTem;
			// For key {"light_mode":1,"light_from":"20:00"} the request gets light_mode=1 and
			// light_from=20:00. light_to and light_off_after are absent from the key, so they are
			// not sent.
			JSONObject object = new JSONObject(key);
			if(object.has("light_mode"))
				params.AddParams("light_mode", object.getInt("light_mode"));
			
			if(object.has("light_from"))
			{
				valueTem = object.getString("light_from");
				params.AddParams("light_from", valueTem);
			}
			
			if(object.has("light_to"))
			{
				valueTem = object.getString("light_to");
				params.AddParams("light_to", valueTem);
			}
			
			if(object.has("light_off_after"))
				params.AddParams("light_off_after", object.getInt("light_off_after"));
		} catch (JSONException e)
		{
			// On bad JSON or a wrong field type the error is only printed. Fields added before the
			// failure stay in params, and the request still goes out below.
			e.printStackTrace();
		}
		
		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean modifySetting(DeviceItem item, String key, int value, OnCommonListener l)
	{
		// This writes to the user-config endpoint, not ModifyDevice, with the same
		// id/type/key/value shape.
		HttpParam params = new HttpParam(NetDef.Url.ModifyUsrcfg);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		params.AddParams(key, value);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean modifyGroupSetting(DeviceItem item, String key, int value, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.ModifyUsrGroupcfg);
		params.AddParams("tokenid", UserManager.tokenID());
		// The group's physical_id is sent as gid and no dev_type is added, unlike the device-level
		// setters.
		params.AddParams("gid", item.physical_id);
		params.AddParams(key, value);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean modifyDeviceon(DeviceItem item, int on, int schedule, OnCommonListener l)
	{
		HttpParam params = new HttpParam(NetDef.Url.ModifyDevice);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		// The on state and schedule flag always go together in one request.
		params.AddParams("device_on", on);
		params.AddParams("device_schedule", schedule);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	/**
	 * 设备静音
	 * 
	 * @param item
	 * @param mute
	 * @param l
	 */
	public static boolean setMute(DeviceItem item, int mute, OnCommonListener l)
	{
		// Null device returns false before touching the token, with no listener call.
		if (item == null)
			return false;
		HttpParam params = new HttpParam(NetDef.Url.DeviceMute);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", item.physical_id);
		params.AddParams("mute", mute);
		params.AddParams("dev_type", item.type());
		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	/**
	 * 设置设备的报警开关。
	 */
	public static boolean setAlarm(DeviceItem item, boolean isOpen, int ala_interval, OnCommonListener l)
	{
		// The device must exist and have a non-empty id, or nothing is sent.
		if (item == null || TextUtils.isEmpty(item.physical_id))
			return false;

		HttpParam params = new HttpParam(NetDef.Url.SetDeviceAlarm);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", item.physical_id);
		// Opening sends Integer.MAX_VALUE for the IO and motion alarms and 1 for video loss;
		// closing sends 0 for all three. The interval is sent either way.
		params.AddParams("device_ioalarm", isOpen ? 0x7FFFFFFF : 0);
		params.AddParams("device_mdalarm", isOpen ? 0x7FFFFFFF : 0);
		params.AddParams("device_videolostalarm", isOpen ? 1 : 0);
		params.AddParams("alarm_interval", ala_interval);
		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public interface OnGetListListener
	{
		/**
		 * addition carries the top-level "addition" int of the list reply, or 0 when the request
		 * failed.
		 */
		public void onResult(int result, List<DeviceItem> data, int addition);
	}

	public interface OnGetImageListListener
	{
		public void onResult(int result, List<ImageItem> data);
	}

	public interface OnGetPublicListListener
	{
		/**
		 * Same shape as OnGetListListener but for public device items.
		 */
		public void onResult(int result, List<PublicDeviceItem> data, int addition);
	}

	/**
	 * Parses the device list reply, marks group members, and gives each group the room of its
	 * first member before calling the listener.
	 */
	static class OnGetListObserver implements HttpRequest.OnHttpResultListener
	{
		OnGetListListener mListener = null;

		public OnGetListObserver(OnGetListListener l)
		{
			mListener = l;
		}

		@Override
		public void onHttpResult(int result, JSONObject jsonObj)
		{
			// On a failed result, data stays null and addition stays 0.
			List<DeviceItem> data = null;
			int addition = 0;

			try
			{
				if (NetUtil.IsSuccess(result))
				{
					// addition is read first, so a reply without it throws before data is created
					// and the listener gets null data.
					addition = jsonObj.getInt("addition");

					data = new ArrayList<DeviceItem>();
					JSONArray list = jsonObj.getJSONArray("data");
					for (int i = 0; i < list.length(); i++)
					{
						JSONObject obj = list.getJSONObject(i);
						// Entries that createFromJson rejects with null are skipped, so the list
						// can be shorter than the reply array.
						DeviceItem item = DeviceItem.createFromJson(obj);
						if (item != null)
						{
							Logger.d("item index="+i+" -- device item = " + item.physical_id+" -- "+item.device_name);
							data.add(item);
						}
					}
					
					// mark every device that belongs to a group
					for(int i = 0;i < data.size();i ++) {
						DeviceItem item = data.get(i);
						for(int j = 0;j < data.size();j ++) {
							if(data.get(j).isGroup()) {
								DeviceGroup group = (DeviceGroup)data.get(j);
								for(int k = 0;k < group.devIds.size();k ++) {
									// An exception in these loops, such as a null id, is caught
									// below. The listener then still receives data as far as it
									// was built.
									if(item.physical_id.equals(group.devIds.get(k))) {
										item.is_group_membe = 1;
									}
								}
							}
						}
					}
					// a group takes the room of its first member
					for (int i = 0; i < data.size(); i++)
					{
						if(data.get(i).isGroup()) {
							DeviceGroup group = (DeviceGroup)data.get(i);
							// Only the first member id is used. If that member is not in this
							// page, the group's room_id is left as parsed; for example devIds
							// [A,B] with A in room 3 gives the group room 3.
							if(group.devIds != null && group.devIds.size() > 0) {
								for(int j = 0;j < data.size();j ++) {
									if(data.get(j).physical_id.equals(group.devIds.get(0))) {
										data.get(i).room_id = data.get(j).room_id;
										break;
									}
								}
							}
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
				// The listener is always called, even after an exception, with the original result
				// code. So a success code can arrive with null or partly processed data.
				if (mListener != null)
					mListener.onResult(result, data, addition);
			}
		}
	}

	/**
	 * Same flow as OnGetListObserver for public items, without the group marking or room steps.
	 */
	static class OnGetPublicListObserver implements HttpRequest.OnHttpResultListener
	{
		OnGetPublicListListener mListener = null;

		public OnGetPublicListObserver(OnGetPublicListListener l)
		{
			mListener = l;
		}

		@Override
		public void onHttpResult(int result, JSONObject jsonObj)
		{
			List<PublicDeviceItem> data = null;
			int addition = 0;

			try
			{
				if (NetUtil.IsSuccess(result))
				{
					// A missing "addition" throws before the list is made, leaving data null for
					// the listener.
					addition = jsonObj.getInt("addition");

					data = new ArrayList<PublicDeviceItem>();
					JSONArray list = jsonObj.getJSONArray("data");
					for (int i = 0; i < list.length(); i++)
					{
						JSONObject obj = list.getJSONObject(i);
						PublicDeviceItem item = PublicDeviceItem.createFromJson(obj);
						if (item != null)
							data.add(item);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (mListener != null)
					mListener.onResult(result, data, addition);
			}
		}
	}

	public interface OnGetSchedulesListener
	{
		/**
		 * srray gets schedules whose is_limit is 0 and scarray all others; either may be null.
		 */
		public void onResult(int result, List<ScheduleData> srray, List<ScheduleData> scarray);
	}

	/**
	 * 查询指定用户的指定设备的定时信息
	 * 
	 * @param item
	 * @param userId
	 * @param type
	 * @param l
	 * @return
	 */
	public static boolean getSchedules(DeviceItem item, String userId, int type, OnGetSchedulesListener l)
	{
		// The device item must be non-null. user_id is sent only when given, and type goes under
		// "flag".
		HttpParam params = new HttpParam(NetDef.Url.GetSchedules);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		if (!TextUtils.isEmpty(userId))
			params.AddParams("user_id", userId);
		params.AddParams("flag", type);
		return HttpRequest.AddTask(params, new OnGetSchedulesObserver(l));
	}

	/**
	 * Splits the schedule reply into two lists by is_limit and hands both to the listener.
	 */
	static class OnGetSchedulesObserver implements HttpRequest.OnHttpResultListener
	{
		OnGetSchedulesListener mListener;

		public OnGetSchedulesObserver(OnGetSchedulesListener l)
		{
			mListener = l;
		}

		@Override
		public void onHttpResult(int result, JSONObject jsonObj)
		{
			List<ScheduleData> ls = null;
			List<ScheduleData> lsc = null;

			try
			{
				if (NetUtil.IsSuccess(result))
				{
					JSONArray devList = jsonObj.getJSONArray("data");
					for (int i = 0; i < devList.length(); i++)
					{
						JSONObject obj = devList.getJSONObject(i);
						ScheduleData item = ScheduleData.createFromJson(obj);
						// Lists are created only when a first item of that kind appears. With
						// items of is_limit 0, 1, 0, ls gets two and lsc one; with no limited
						// items lsc stays null.
						if (item.is_limit == 0)
						{
							if (ls == null)
								ls = new ArrayList<ScheduleData>();
							ls.add(item);
						}
						else
						{
							if (lsc == null)
								lsc = new ArrayList<ScheduleData>();
							lsc.add(item);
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
				// Runs after success, failure or a parse error, so both lists may be null even
				// with a success code.
				if (mListener != null)
					mListener.onResult(result, ls, lsc);
			}
		}
	}

	public interface OnSetScheduleListener
	{
		/**
		 * Receives the schedule_id read from the reply's data object, or null when the request or
		 * parsing failed.
		 */
		public void onResult(int result, String schedule_id);
	}

	/**
	 * 设置定时
	 */
	public static boolean setSchedule(DeviceItem devItem, int schedule_type, String schedule_id, String off_at, String on_at,
			int repeat, final OnSetScheduleListener l)
	{
		// off_at and on_at are sent as given strings; an empty schedule_id leaves that field out
		// of the request.
		HttpParam params = new HttpParam(NetDef.Url.SetSchedule);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", devItem.physical_id);
		params.AddParams("dev_type", devItem.type());
		params.AddParams("flag", schedule_type);
		if (!TextUtils.isEmpty(schedule_id))
			params.AddParams("schedule_id", schedule_id);
		params.AddParams("off_at", off_at);
		params.AddParams("on_at", on_at);
		params.AddParams("repeat_day", repeat);

		return HttpRequest.AddTask(params, new HttpRequest.OnHttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject jsonObj)
			{
				String scheduleid = null;
				try
				{
					if (NetUtil.IsSuccess(result))
					{
						JSONObject data = jsonObj.getJSONObject("data");
						// The id comes from a nested "data" object; if that object or key is
						// missing, scheduleid stays null.
						scheduleid = data.getString("schedule_id");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (l != null)
						l.onResult(result, scheduleid);
				}
			}
		});
	}

	/**
	 * Replaces the schedules of one type (and of one user when userId is given) with the JSON list
	 * that SetHelper.slicesToString makes.
	 */
	public static boolean setSchedules(DeviceItem item, String userId, int type, String list, OnCommonListener l)
	{
		// This uses the same SetSchedule endpoint as setSchedule but sends the whole list at once,
		// with no single off_at/on_at pair.
		HttpParam params = new HttpParam(NetDef.Url.SetSchedule);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", item.physical_id);
		params.AddParams("dev_type", item.type());
		if (!TextUtils.isEmpty(userId))
			params.AddParams("user_id", userId);
		params.AddParams("flag", type);
		params.AddParams("list", list);
		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	public static boolean delSchedule(DeviceItem devItem, String schedule_id, OnCommonListener l)
	{
		// The schedule is removed by its id together with the device id and type.
		HttpParam params = new HttpParam(NetDef.Url.DelSchedule);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", devItem.physical_id);
		params.AddParams("dev_type", devItem.type());
		params.AddParams("schedule_id", schedule_id);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

	/**
	 * 查询设备是否被绑定
	 * 
	 * @param phy_id
	 * @param l
	 * @return
	 */
	public static boolean checkBindDevice(String phy_id, HttpRequest.OnHttpResultListener l)
	{
		// The single id goes under "physical_id_list", and the raw reply goes to the caller.
		HttpParam params = new HttpParam(NetDef.Url.CheckBind);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id_list", phy_id);

		return HttpRequest.AddTask(params, l);
	}

	/** discovery devices API **/

	public static boolean getDiscoveryDeviceList(int start, int count, int type, int doseGetTopDevices, OnGetDiscoveryListListener listner)
	{
		// Discovery requests need a logged-in session; otherwise false is returned and no listener
		// is called.
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.DISCOVERY_DEVICE_LIST);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("start", start);
		params.AddParams("count", count);

		// A value of 1 asks for top devices and sends only "top"; any other value sends the
		// category under "class" instead. The observer also uses this value to decide on caching.
		if (doseGetTopDevices != 1)
		{
			params.AddParams("class", type);
		}
		else
		{
			params.AddParams("top", doseGetTopDevices);
		}
		return HttpRequest.AddTask(params, new OnGetDiscoveryDeviceObserver(doseGetTopDevices, listner));
	}

	public interface OnGetDiscoveryListListener
	{
		/**
		 * datas maps each item's position in the reply array to its parsed bean.
		 */
		public void onResult(int result, TreeMap<Integer, ClassifyItemBean> datas, int addition);
	}

	/**
	 * Parses discovery replies into an index-ordered map and, for top-device requests, caches the
	 * raw reply.
	 */
	private static class OnGetDiscoveryDeviceObserver implements HttpRequest.OnHttpResultListener
	{
		private OnGetDiscoveryListListener mListener;
		private int doseGetTopDevices;

		public OnGetDiscoveryDeviceObserver(int doseGetTopDevices, OnGetDiscoveryListListener listner)
		{
			this.doseGetTopDevices = doseGetTopDevices;
			mListener = listner;
		}

		@Override
		public void onHttpResult(int result, JSONObject jsonObj)
		{
			// The raw reply is stored under "discovery_cache_info" only for successful top
			// requests. This happens before parsing, so the cache is written even if parsing later
			// fails.
			if (doseGetTopDevices == 1 && NetUtil.IsSuccess(result))
				Profile.writeString("discovery_cache_info", jsonObj.toString());

			TreeMap<Integer, ClassifyItemBean> datas = null;
			int addition = 0;

			try
			{
				if (NetUtil.IsSuccess(result))
				{
					addition = jsonObj.getInt("addition");

					JSONArray jsonArray = jsonObj.getJSONArray("data");

					// Keys are the array indexes 0..n-1, so iterating the TreeMap keeps the
					// server's order.
					datas = new TreeMap<Integer, ClassifyItemBean>();
					for (int i = 0; i < jsonArray.length(); i++)
					{
						ClassifyItemBean classifyItemBean = new ClassifyItemBean();
						classifyItemBean.fromJsonObj(jsonArray.getJSONObject(i));
						datas.put(i, classifyItemBean);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (mListener != null)
					mListener.onResult(result, datas, addition);
			}
		}
	}

	/**
	 * 设备操作
	 * 
	 * @param physical_id
	 * @return
	 */
	public static boolean discoveryDeviceOpetate(int operateType, String physical_id, OnDeviceOperateResultListener listener)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		// operateType is sent as "type", and the reply's count goes to the listener.
		HttpParam params = new HttpParam(NetDef.Url.DISCOVERY_DEVICE_OPERATE);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("type", operateType);
		params.AddParams("physical_id", physical_id);

		return HttpRequest.AddTask(params, new OnDeviceOperateResultObserver(listener));
	}

	public interface OnDeviceOperateResultListener
	{
		/**
		 * Only a count is given, with no result code, so a failure reaches the caller as 0.
		 */
		public void onResult(int count);
	}

	private static class OnDeviceOperateResultObserver implements HttpRequest.OnHttpResultListener
	{
		private OnDeviceOperateResultListener mListener;

		public OnDeviceOperateResultObserver(OnDeviceOperateResultListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onHttpResult(int result, JSONObject jsonObj)
		{
			// count stays 0 on a failed result or a missing data.count, which looks the same as a
			// real zero.
			int count = 0;
			try
			{
				if (NetUtil.IsSuccess(result))
				{
					JSONObject dataObj = jsonObj.getJSONObject("data");
					count = dataObj.getInt("count");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (mListener != null)
					mListener.onResult(count);
			}
		}
	}

	/**
	 * 获取我分享的设备列表
	 * 
	 * @param start
	 * @param count
	 * @param dev_type
	 * @param listener
	 * @return
	 */
	public static boolean getPublicDeviceList(int start, int count, int dev_type, OnGetPublicListListener listener)
	{
		// dev_type is sent under "type", and OnGetPublicListObserver parses the reply.
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.DISCOVERY_PUBLIC_DEVICE_LIST);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("start", start);
		params.AddParams("count", count);
		params.AddParams("type", dev_type);

		return HttpRequest.AddTask(params, new OnGetPublicListObserver(listener));
	}

	/**
	 * 获取设备的附加设备
	 * 
	 * @param devItem
	 *            设备
	 * @param l
	 *            callback
	 * @return
	 */
	public static boolean getConnectedDevices(DeviceItem devItem, HttpRequest.OnHttpResultListener l)
	{
		// The device item must be non-null; only its id is sent, and the raw reply goes to the
		// caller.
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.GetConnectedDevices);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", devItem.physical_id);

		return HttpRequest.AddTask(params, l);
	}

	public static boolean addingPassiveDevMode(String physical_id, int dev_type, HttpRequest.OnHttpResultListener l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		// Only the id and type are sent, and the raw reply goes to the caller.
		HttpParam params = new HttpParam(NetDef.Url.AddingPassiveDevMode);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", physical_id);
		params.AddParams("dev_type", dev_type);

		return HttpRequest.AddTask(params, l);
	}

	public static boolean getAddingPassiveDevs(String physical_id, int dev_type, OnPartListListener<NewAccessInfo> l)
	{
		if (!UserManager.IsLoginSuccess())
			return false;

		HttpParam params = new HttpParam(NetDef.Url.GetAddingPassiveDevs);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", physical_id);
		params.AddParams("dev_type", dev_type);

		// OnCommonListCallback builds NewAccessInfo items for an OnPartListListener, as
		// getSharedList does for SharingInfo.
		return HttpRequest.AddTask(params, new OnCommonListCallback<NewAccessInfo>(NewAccessInfo.class, l));
	}
	
	/**
	 * 灯泡开关控制接口，为null或-1的参数不发送
	 *
	 * @param physical_id 设备ID
	 * @param light_switch 灯开关
	 * @param white_switch 白灯开关
	 * @param breathe_switch 呼吸灯开关
	 * @param rgb 颜色
	 * @param color_template_id 颜色模板id
	 * @param notice_device 是否作为通知灯设备
	 * @param sunrise 日出时间
	 * @param sunset 日落时间
	 * @param l 结果监听器
	 */
	public static boolean setLightSwitch(String physical_id, String light_switch, String white_switch, String breathe_switch,
			final String rgb, int color_template_id, int notice_device, final String sunrise, final String sunset, OnCommonListener l)
	{
		// No login guard. Switch values are strings sent as given; for example (id, "1", null,
		// null, null, -1, -1, null, null, l) sends only tokenid, physical_id and light_switch=1.
		HttpParam params = new HttpParam(NetDef.Url.SetDoorLightSwitch);
		params.AddParams("tokenid", UserManager.tokenID());
		params.AddParams("physical_id", physical_id);

		if(light_switch != null)
			params.AddParams("light_switch", light_switch);
		if(white_switch != null)
			params.AddParams("white_switch", white_switch);
		if(breathe_switch != null)
			params.AddParams("breathe_switch", breathe_switch);
		if(rgb != null)
			params.AddParams("rgb", rgb);
		if(color_template_id != -1)
			params.AddParams("color_template_id", color_template_id);
		if(notice_device != -1)
			params.AddParams("notice_device", notice_device);
		if(sunrise != null)
			params.AddParams("sunrise", sunrise);
		if(sunset != null)
			params.AddParams("sunset", sunset);

		return HttpRequest.AddTask(params, new OnCommonCallback(l));
	}

}
