/*
 * Holds the app's server host fields and endpoint path constants, and builds brand-specific web
 * page URLs from them. loadHosts parses a JSON object of host lists into hostMap, shuffling each
 * list, and applyHostList then copies each list's first entry into the matching host field.
 * updateHost later moves one field to the next entry in its list, and hostUrl reads the fields
 * back by HostType. hostsJson turns hostMap back into JSON under the same keys. All of this state
 * is static and shared, and the page URL builders read the current host fields and login token at
 * call time, so they reflect whatever loadHosts or updateHost last set.
 */
package app.http;

import android.text.TextUtils;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;
import app.prefs.DecodePrefs;

public abstract class UrlConfig
{
	/**
	 * Maps a HostType to an ArrayList of host strings; it is raw typed, so every read casts. It is
	 * null until the first loadHosts. After that it holds a key for each type loadHosts fills,
	 * with a null value where the JSON lacked that key, which is why readers test both containsKey
	 * and a non-null value.
	 */
	public static HashMap hostMap;

	/**
	 * Active host for HOST_TYPE_ACCESS. Like the other fields that hostUrl maps to a list-backed
	 * type, it keeps this default until loadHosts finds a non-empty list for the type.
	 */
	public static String appMopHost = "https://11-app-mop.camnet.example";
	/**
	 * Active host for HOST_TYPE_USER_MGR. loadHosts fills that type from the same app_address key
	 * as ACCESS but shuffles it separately, so the two fields can settle on different entries of
	 * one list.
	 */
	public static String appMopBackupHost = "https://11-app-mop.camnet.example";
	public static String alarmMopHost = "https://11-alarm-mop.camnet.example";

	public static String mngMopHost = "https://11-mng-mop.camnet.example";
	public static String alertsFileHost = "https://11-alertsfile.camnet.example";
	public static String discoverHost = "https://11-appsdiscover.camnet.example";
	public static String shareHost = "https://11-APPsShare.camnet.example";
	public static String diskHost = "https://diskservice.camnet.example";
	public static String faceHost = "https://13-face.camnet.example";

	public static String upgradeHost = "https://11-upgrade-mop.camnet.example";
	/**
	 * Active host for HOST_TYPE_SKU. It carries a port and a path, and iconUrl appends to it
	 * directly.
	 */
	public static String swiftHost = "https://203.0.113.30:88/v1/swift";
	/**
	 * Active host for HOST_TYPE_USER_CONNECTION. Unlike the others it holds host and port with no
	 * scheme. applyHostList treats it specially so that a reload moves it off the host it already
	 * holds.
	 */
	public static String legacyIpHost = "203.0.113.174:6202";
	/**
	 * Active host for HOST_TYPE_ZINK, filled from the device_add key.
	 */
	public static String taskAddDevHost = "https://11-tasksadddev.camnet.example";
	public static String tryRegisterPath = "/user/try_register";
	public static String appSupportHost = "https://11-appssupport.camnet.example";
	/**
	 * Base of the web pages. No host list sets it. In debug builds baseUrl rewrites it on each
	 * call, and diskUrl, introUrl and bundleUrl read it directly without a brand segment.
	 */
	public static String webHost = "https://11-web.camnet.example";
	/**
	 * Fixed web base used instead of baseUrl by deviceDetailUrl when
	 * BrandConfig.isNorthwireBrand() holds, and by cloudIndexUrl for every brand.
	 */
	public static String northwireHost = "https://northwire.camnet.example/northwire";

	/**
	 * Active host for HOST_TYPE_WEB_DISK. applyHostList sets it from vdr_web_address, but
	 * updateHost has no case for that type, so it is never rotated.
	 */
	public static String storageHost = "https://storage.camnet.example";
	/**
	 * The old platform's hosts, which no host list updates.
	 */
	public static String oldAppHost = "https://app.camnet.example";
	public static String oldMiscHost = "https://misc.camnet.example";
	public static String oldUpgradeHost = "https://devupgrade.camnet.example";

	/**
	 * Endpoint path constants, each starting with a slash. Some values repeat under two names,
	 * such as relationBindPath and relationBindAltPath, groupAddPath and groupAddAltPath,
	 * groupDelPath and groupDeletePath, and resetPasswdPath and resetPasswdV2Path, so changing one
	 * does not change its twin.
	 */
	public static String usrLoginPath = "/user/usrlogin";
	public static String userLoginPath = "/user/user_login";
	public static String registerPath = "/user/register";
	public static String checkRegisterPath = "/user/check_register";
	public static String userLogoutPath = "/user/user_logout";
	public static String sendVerificationPath = "/user/send_verification";
	public static String checkVerificationPath = "/user/check_verification";

	public static String resetPasswdPath = "/user/reset_passwd";
	public static String refreshLoginPath = "/user/refresh_login";
	public static String phoneLoginPath = "/user/phonelogin";
	public static String wakeupPath = "/device/wakeup";
	public static String deviceResetPath = "/device/device_reset";
	public static String apModePath = "/device/device_apmode";
	public static String deviceModeResetPath = "/mode/device_mode_reset";
	public static String smartLinkPath = "/device/smartlink";
	public static String addingDevsPath = "/device/get_adding_devs";
	public static String checkBindPath = "/device/checkbind";
	public static String devAddInfoPath = "/device/get_devadd_info";
	public static String deviceListPath = "/device/device_list";
	public static String deviceDetailPath = "/device/device_detail";
	public static String deviceClearPath = "/device/device_clear";
	public static String deviceLanguagePath = "/device/device_language";
	public static String cloudValidDayPath = "/device/cloud_valid_day";
	public static String deviceDelPath = "/device/device_del";

	public static String deviceUpgradePath = "/device/device_upgrade";
	public static String deviceModifyPath = "/device/device_modify";
	public static String deviceModeSetsPath = "/mode/device_mode_sets";
	public static String deviceModeGetPath = "/mode/device_mode_get";

	public static String deviceModeBuzzerPath = "/device/device_mode_buzzer";
	public static String devTriggerGetPath = "/device/dev_trigger_get";
	public static String devTriggerSetPath = "/device/dev_trigger_set";
	public static String diskTryUploadByChunkPath = "/disk/try_upload_by_chunk";
	public static String diskUploadFileChunkPath = "/disk/upload_file_chunk";
	public static String diskDownloadFilePath = "/disk/download_file";
	public static String diskUploadFilePath = "/disk/upload_file";
	public static String setMutePath = "/device/set_mute";

	public static String devUpdatePath = "/device/devupdate";
	public static String devsCheckPath = "/upgrade/devscheck";
	public static String modifyPasswdPath = "/user/modify_passwd";
	public static String forgetPasswdPath = "/user/forget_passwd";
	public static String modifyAccountPath = "/user/modify_account";
	public static String modifyEmailPath = "/user/modify_email";
	public static String addByPhonePath = "/user/addbyphone";
	public static String userModeGetPath = "/mode/user_mode_get";

	public static String userModeAddPath = "/mode/user_mode_add";
	public static String userModeDelPath = "/mode/user_mode_del";
	public static String checkUpgradePath = "/device/check_upgrade";
	public static String userModeScheduleGetPath = "/mode/user_mode_schedule_get";
	public static String userModeScheduleSetPath = "/mode/user_mode_schedule_set";
	public static String userModeScheduleAddPath = "/mode/user_mode_schedule_add";
	public static String userModeScheduleDelPath = "/mode/user_mode_schedule_del";
	public static String deviceModeSetPath = "/mode/device_mode_set";

	public static String upgradeGetStPath = "/upgrade/getst";
	public static String folderPath = "/folder";
	public static String getFilePath = "/storage/get_file";
	public static String downloadFilePath = "/storage/download_file";
	public static String appUploadFilePath = "/storage/app_upload_file";
	public static String timezoneListPath = "/common/timezone_list";
	public static String timezoneGetPath = "/common/timezone_get";

	public static String pivotWeatherListPath = "/device/pivot_weather_list";
	public static String gpaChargePath = "/cloud/gpa_charge";
	public static String gpaConfirmPath = "/cloud/gpa_confirm";
	public static String vdrGpaChargePath = "/cloud/vdr_gpa_charge";
	public static String vdrGpaConfirmPath = "/cloud/vdr_gpa_confirm";
	public static String gpaOrderFailPath = "/cloud/gpa_order_fail";
	public static String vdrGpaOrderFailPath = "/cloud/vdr_gpa_order_fail";
	public static String recordDatePath = "/device/record_date";

	public static String recordListPath = "/device/record_list";
	public static String videoClipPath = "/device/video_clip";
	public static String imgRefreshPath = "/device/img_refresh";
	public static String storageListPath = "/device/storage_list";
	public static String storagePlanPath = "/device/storageplan";
	public static String userDeviceSetPath = "/device/user_device_set";

	public static String shareAddPath = "/device/share_add";
	public static String friendRequestPath = "/user/friendrequest";
	public static String relationBindPath = "/device/relation_bind";
	public static String relationBindAltPath = "/device/relation_bind";
	public static String deviceModifyAltPath = "/device/device_modify";
	public static String clipResourcesPath = "/video_base/clip_resources";

	public static String mediaFileAddPath = "/device/mediafile_add";
	public static String mediaFileSetPath = "/device/mediafile_set";

	public static String mediaFileDelPath = "/device/mediafile_del";
	public static String deletePushMessagePath = "/user/delete_pushmessage";
	public static String friendSearchPath = "/user/friendsearch";
	public static String friendAddPath = "/user/friendadd";
	public static String friendDeletePath = "/user/frienddelete";
	public static String friendModifyPath = "/user/friendmodify";
	public static String friendAcceptPath = "/user/friendaccept";
	public static String mediaFileGetPath = "/device/mediafile_get";
	public static String ptPresetGetPath = "/device/pt_preset_get";

	public static String ptPresetSetPath = "/device/pt_preset_set";
	public static String ptPresetTriggersPath = "/device/pt_preset_triggers";
	public static String doorLightSetPath = "/device/door_light_set";
	public static String messageSearchPath = "/message/search";
	public static String messageUpdatePath = "/message/update";
	public static String messageDeletePath = "/message/delete";
	public static String slAlarmerGetPath = "/device/SL_alarmer_get";
	public static String slAlarmerSetPath = "/device/SL_alarmer_set";
	public static String pubDevOperatePath = "/device/pub_dev_operate";
	public static String faceRegPath = "/face/facereg";
	public static String faceInfoPath = "/face/faceinfo";
	public static String faceModifyPath = "/face/facemodify";
	public static String faceDeletePath = "/face/facedelete";
	public static String faceRecognitionPath = "/face/facerecognition";
	public static String faceSwitchPath = "/face/faceswitch";
	public static String userConfigSetPath = "/mode/user_config_set";
	public static String userConfigGetPath = "/mode/user_config_get";
	public static String lockFingerListPath = "/device/lock_finger_list";
	public static String lockFingerSetPath = "/device/lock_finger_set";

	public static String groupSetPath = "/device/group_set";
	public static String groupAddPath = "/device/group_add";
	public static String groupDelPath = "/device/group_del";
	public static String relationSetPath = "/device/relation_set";
	public static String relationListPath = "/device/relation_list";
	public static String groupModifyPath = "/device/groupmodify";
	public static String shareListPath = "/device/share_list";

	public static String shareDelPath = "/device/share_del";
	public static String shareSetPath = "/device/share_set";
	public static String connectedDevGetPath = "/device/connected_dev_get";
	public static String snsFriendListPath = "/sns/friend_list";
	public static String startupInfoPath = "/user/startup_info";
	public static String snsPostPath = "/user/snspost";
	public static String snsUserPagePath = "/user/snsuserpage";
	public static String snsCommentPath = "/user/snscomment";
	public static String snsMomentPath = "/user/snsgetmoment";
	public static String snsNewCommentPath = "/user/snsnewcomment";
	public static String snsAlbumPath = "/user/snsalbum";
	public static String deviceAddPath = "/device/device_add";
	public static String snsDeletePath = "/user/snsdelete";
	public static String bindDeviceTokenPath = "/user/bind_device_token";
	public static String unbindDeviceTokenPath = "/user/unbind_device_token";
	public static String addRelationGetPath = "/device/add_relation_get";
	public static String addRelationListenPath = "/device/add_relation_listen";
	public static String groupAddAltPath = "/device/group_add";
	public static String groupDeletePath = "/device/group_del";
	public static String activateEmailPath = "/user/activate_email";
	public static String opReportPath = "/app/op_report";

	public static String verifyEmailPath = "/user/verify_email";
	public static String cloudDiskUploadApplyPath = "/clouddisk/upload_apply";
	public static String cloudDiskUploadPath = "/clouddisk/upload";
	public static String cloudDiskUploadReportPath = "/clouddisk/upload_report";
	public static String vdrStoragePath = "/vdr/storage";
	public static String propertySetPath = "/user/property_set";
	public static String resetPasswdV2Path = "/user/reset_passwd";
	public static String modifyProfilePath = "/user/modify_profile";
	public static String urgentFlagClearPath = "/user/urgent_flag_clear";
	public static String scheduleSetPath = "/device/schedule_set";
	public static String scheduleGetPath = "/device/schedule_get";
	public static String THERMOSTAT_USAGE_DATA = "/device/thermostat_usage_data";

	public static String settingPath = "/setting";

	/**
	 * Selects a server role. hostUrl maps every constant except HOST_TYPE_ACCESS_OLD and
	 * HOST_TYPE_NULL to a field. loadHosts fills lists for fifteen of them, and updateHost can
	 * rotate each of those except HOST_TYPE_WEB_DISK.
	 */
	public enum HostType
	{
		HOST_TYPE_ACCESS_OLD,
		HOST_TYPE_ACCESS,
		HOST_TYPE_ALERT,
		HOST_TYPE_USER_MGR,
		HOST_TYPE_FILE_SERVER,
		HOST_TYPE_ZINK,
		HOST_TYPE_DEVICE_MGR,
		HOST_TYPE_MOMENTS,
		HOST_TYPE_USER_CONNECTION,
		HOST_TYPE_UPGRADE,
		HOST_TYPE_UPGRADE_Leftrice_checkupgrade,
		HOST_TYPE_SKU,
		HOST_TYPE_SUPPORT,
		HOST_TYPE_DISCOVERY,
		HOST_TYPE_AI,
		HOST_TYPE_CLOUD_DISK,
		HOST_TYPE_WEB_DISK,
		HOST_TYPE_OLD_APP,
		HOST_TYPE_OLD_MISC,
		HOST_TYPE_OLD_UPGRADE,
		HOST_TYPE_NULL
	}

	/**
	 * Returns how many hosts are loaded for the type, or 1 when hostMap is null, the type was
	 * never loaded, or its JSON key was absent. An empty list gives 0. It is the only method here
	 * that holds the class lock. It checks the login info first, but the result depends only on
	 * hostMap: with hostMap null the inner test fails and 1 comes back either way.
	 */
	public static synchronized int hostCount(HostType hostType)
	{
		if (LoginManager.getLoginInfo() != null || hostMap != null)
		{
			HashMap hm = hostMap;
			if (hm != null && hm.containsKey(hostType) && hm.get(hostType) != null)
			{
				return ((ArrayList<String>) hm.get(hostType)).size();
			}
		}

		return 1;
	}

	// Number of known hosts for the type, or 1 (the one fixed host) when none are loaded
	public static int hostCountOrDefault(HostType hostType)
	{
		// Same answer as hostCount without the lock or the login check. An empty list, which comes
		// from an empty JSON array, returns 0 rather than the 1 given for a missing list.
		HashMap hm = hostMap;
		if (hm != null && hm.containsKey(hostType) && hm.get(hostType) != null)
		{
			return ((ArrayList<String>) hm.get(hostType)).size();
		}

		return 1;
	}

	// Returns the host following currentHost in the list, wrapping around
	private static String pickNextHost(HostType hostType, String currentHost)
	{
		// Expects loadHosts to have run, since hostMap is dereferenced without a null test.
		ArrayList<String> items = (ArrayList<String>) hostMap.get(hostType);
		if (items != null && !items.isEmpty())
		{

			if (items.size() > 1)
			{
				// index stays 0 when currentHost is not in the list, and the scan keeps the last
				// match if a host repeats. With [A, B, C]: current B gives index 1 and returns C;
				// current C gives (2 + 1) % 3 = 0 and returns A; a host not in the list returns B.
				int index = 0;
				for (int i = 0; i < items.size(); ++i){
					if (items.get(i).equals(currentHost)){
						index = i;
					}
				}
				return items.get((index + 1) % items.size());
			}
			else if (items.size() > 0)
			{
				return items.get(0);
			}
		}

		// Null for a missing or empty list, which updateHost treats as no change.
		return null;
	}

	/**
	 * Advances the host field for one type to the entry after its current value in hostMap,
	 * wrapping at the end, so repeated calls cycle through the list. A null or empty result leaves
	 * the field as it was. Types with no case are ignored: ACCESS_OLD,
	 * UPGRADE_Leftrice_checkupgrade, WEB_DISK, the OLD_ types and NULL.
	 * UPGRADE_Leftrice_checkupgrade still follows DEVICE_MGR rotations, because hostUrl returns
	 * mngMopHost for it. hostMap must be loaded first.
	 */
	public static void updateHost(HostType hostType)
	{
		String host = null;

		switch (hostType)
		{
		case HOST_TYPE_ACCESS:
			host = pickNextHost(hostType, appMopHost);
			if (!TextUtils.isEmpty(host))
			{
				appMopHost = host;
			}
			break;
		case HOST_TYPE_ALERT:
			host = pickNextHost(hostType, alarmMopHost);
			if (!TextUtils.isEmpty(host))
			{
				alarmMopHost = host;
			}
			break;
		case HOST_TYPE_USER_MGR:
			// USER_MGR rotates within its own shuffled copy of app_address, independently of
			// ACCESS.
			host = pickNextHost(hostType, appMopBackupHost);
			if (!TextUtils.isEmpty(host))
			{
				appMopBackupHost = host;
			}
			break;
		case HOST_TYPE_FILE_SERVER:
			host = pickNextHost(hostType, alertsFileHost);
			if (!TextUtils.isEmpty(host))
			{
				alertsFileHost = host;
			}
			break;
		case HOST_TYPE_ZINK:
			host = pickNextHost(hostType, taskAddDevHost);
			if (!TextUtils.isEmpty(host))
			{
				taskAddDevHost = host;
			}
			break;
		case HOST_TYPE_DEVICE_MGR:
			host = pickNextHost(hostType, mngMopHost);
			if (!TextUtils.isEmpty(host))
			{
				mngMopHost = host;
			}
			break;
		case HOST_TYPE_MOMENTS:
			host = pickNextHost(hostType, shareHost);
			if (!TextUtils.isEmpty(host))
			{
				shareHost = host;
			}
			break;
		case HOST_TYPE_USER_CONNECTION:
			host = pickNextHost(hostType, legacyIpHost);
			if (!TextUtils.isEmpty(host))
			{
				legacyIpHost = host;
			}
			break;
		case HOST_TYPE_UPGRADE:
			host = pickNextHost(hostType, upgradeHost);
			if (!TextUtils.isEmpty(host))
			{
				upgradeHost = host;
			}
			break;
		case HOST_TYPE_SKU:
			host = pickNextHost(hostType, swiftHost);
			if (!TextUtils.isEmpty(host))
			{
				swiftHost = host;
			}
			break;
		case HOST_TYPE_SUPPORT:
			host = pickNextHost(hostType, appSupportHost);
			if (!TextUtils.isEmpty(host))
			{
				appSupportHost = host;
			}
			break;
		case HOST_TYPE_DISCOVERY:
			host = pickNextHost(hostType, discoverHost);
			if (!TextUtils.isEmpty(host))
			{
				discoverHost = host;
			}
			break;
		case HOST_TYPE_AI:
			host = pickNextHost(hostType, faceHost);
			if (!TextUtils.isEmpty(host))
			{
				faceHost = host;
			}
			break;
		case HOST_TYPE_CLOUD_DISK:
			host = pickNextHost(hostType, diskHost);
			if (!TextUtils.isEmpty(host))
			{
				diskHost = host;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the active host for a type. UPGRADE_Leftrice_checkupgrade shares mngMopHost. The
	 * OLD_ types return the old platform's hosts. ACCESS_OLD and NULL fall to "".
	 */
	public static String hostUrl(HostType hostType)
	{
	      switch (hostType)
	        {
	        case HOST_TYPE_ACCESS:
	            return appMopHost;
	        case HOST_TYPE_ALERT:
	            return alarmMopHost;
	        case HOST_TYPE_USER_MGR:
	            return appMopBackupHost;
	        case HOST_TYPE_FILE_SERVER:
	            return alertsFileHost;
	        case HOST_TYPE_ZINK:
	            return taskAddDevHost;
	        case HOST_TYPE_DEVICE_MGR:
	            return mngMopHost;
	        case HOST_TYPE_MOMENTS:
	            return shareHost;
	        case HOST_TYPE_USER_CONNECTION:
	            return legacyIpHost;
	        case HOST_TYPE_UPGRADE:
	            return upgradeHost;
	        case HOST_TYPE_UPGRADE_Leftrice_checkupgrade:
	            return mngMopHost;
	        case HOST_TYPE_SKU:
	            return swiftHost;
	        case HOST_TYPE_SUPPORT:
	            return appSupportHost;
	        case HOST_TYPE_DISCOVERY:
	            return discoverHost;
	        case HOST_TYPE_AI:
	            return faceHost;
	        case HOST_TYPE_CLOUD_DISK:
	            return diskHost;
	        case HOST_TYPE_WEB_DISK:
	            return storageHost;
	        case HOST_TYPE_OLD_APP:
	       	    return oldAppHost;
			case HOST_TYPE_OLD_MISC:
				return oldMiscHost;
			case HOST_TYPE_OLD_UPGRADE:
				return oldUpgradeHost;
	        default:
	            return "";
	        }
	}

	/**
	 * Serializes the loaded lists under the key names that loadHosts reads. Throws when hostMap is
	 * null. ACCESS and USER_MGR share "app_address". A type with no list
	 * maps to a null array, and org.json's put removes the key in that case, so the type is left
	 * out.
	 */
	public static JSONObject hostsJson()
	{
		JSONObject hosts = new JSONObject();
		try
		{
			// Lists go out in hostMap's current order, which is the shuffled order from the last
			// load. Feeding the result back to loadHosts therefore reshuffles them rather than
			// restoring the active hosts.
			hosts.put("app_address", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_ACCESS)));
			hosts.put("alarm_address", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_ALERT)));
			hosts.put("file_server", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_FILE_SERVER)));
			hosts.put("device_add", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_ZINK)));
			hosts.put("mng_address", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_DEVICE_MGR)));
			hosts.put("moments", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_MOMENTS)));
			hosts.put("user_conn", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_USER_CONNECTION)));
			hosts.put("upgrade_address", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_UPGRADE)));
			hosts.put("inner_resource", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_SKU)));
			hosts.put("support", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_SUPPORT)));
			hosts.put("discover", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_DISCOVERY)));
			hosts.put("ai_server", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_AI)));
			hosts.put("vdr_address", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_CLOUD_DISK)));
			hosts.put("vdr_web_address", toJsonArray((ArrayList<String>) hostMap.get(HostType.HOST_TYPE_WEB_DISK)));
		} catch (JSONException e)
		{
			// A JSONException skips the remaining puts, and the partly filled object is still
			// returned.
			e.printStackTrace();
		}
		return hosts;
	}

	/**
	 * Copies a list into a JSONArray in the same order. A null list returns null, while an empty
	 * list returns an empty array, so its key is still written.
	 */
	private static JSONArray toJsonArray(ArrayList<String> items)
	{
		if (items != null)
		{
			JSONArray array = new JSONArray();
			for (String item : items)
			{
				array.put(item);
			}
			return array;
		}
		return null;
	}

	// Reads the host list under key in random order, or null when the key is absent
	public static ArrayList<String> parseHostList(JSONObject hosts,
			final String key)
	{
		try
		{
			// A key present with a non-array value throws in getJSONArray, and the catch then
			// returns null, just as for a missing key. An empty array gives an empty list, not
			// null.
			if (hosts.has(key))
			{
				ArrayList<String> hostList = new ArrayList<String>();
				JSONArray ip = hosts.getJSONArray(key);
				int len = ip.length();
				// Position i takes element index[i], so the list is a permutation of the array.
				// For three entries a, b, c and index [2, 0, 1], the list is [c, a, b].
				int[] index = shuffledIndices(len);
				for (int i = 0; i < len; i++)
					hostList.add(ip.getString(index[i]));
				return hostList;
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the first entry of each loaded list into its host field, and since parseHostList
	 * shuffled the lists, each load picks a random starting host per type. Null or empty lists
	 * leave the field at its previous value, so a type missing from the JSON keeps its default or
	 * its last loaded host. HashMap iteration order is unspecified, but each type writes a
	 * different field, so the order has no effect.
	 */
	private static void applyHostList()
	{
		Logger.logDebug();
		for (Map.Entry entry : (Set<Map.Entry>) hostMap.entrySet()) {
			HostType hostType = (HostType) entry.getKey();
			ArrayList<String> hosts = (ArrayList<String>) entry.getValue();
			if (hosts != null && hosts.size() > 0){
				String host = hosts.get(0);
				switch (hostType){
					case HOST_TYPE_ACCESS:
						appMopHost = host;
						break;
					case HOST_TYPE_ALERT:
						alarmMopHost = host;
						break;
					case HOST_TYPE_USER_MGR:
						appMopBackupHost = host;
						break;
					case HOST_TYPE_FILE_SERVER:
						alertsFileHost = host;
						break;
					case HOST_TYPE_ZINK:
						taskAddDevHost = host;
						break;
					case HOST_TYPE_DEVICE_MGR:
						mngMopHost = host;
						break;
					case HOST_TYPE_MOMENTS:
						shareHost = host;
						break;
					case HOST_TYPE_USER_CONNECTION:
						// When the first host is the one already in use, switch to the next one
						if (legacyIpHost != null && legacyIpHost.equals(host)) {
							ArrayList<String> legacyIPs = hosts;
							// With list [X, Y] and legacyIpHost already X, 1 % 2 = 1 picks Y. With
							// a one-entry list, 1 % 1 = 0 keeps the same host.
							legacyIpHost = legacyIPs.get(1 % legacyIPs.size());
						} else {
							// When the first entry differs from the current host it is taken, even
							// if the current host appears later in the list.
							legacyIpHost = host;
						}
						break;
					case HOST_TYPE_UPGRADE:
						upgradeHost = host;
						break;
					case HOST_TYPE_SKU:
						swiftHost = host;
						break;
					case HOST_TYPE_SUPPORT:
						appSupportHost = host;
						break;
					case HOST_TYPE_DISCOVERY:
						discoverHost = host;
						break;
					case HOST_TYPE_AI:
						faceHost = host;
						break;
					case HOST_TYPE_CLOUD_DISK:
						diskHost = host;
						break;
					case HOST_TYPE_WEB_DISK:
						storageHost = host;
						break;
					default:
						break;
				}
			}
		}
	}

	// Random permutation of 0..count-1
	public static int[] shuffledIndices(int count)
	{
		// Draws without replacement: at step i a random k in [0, count - i) removes one remaining
		// number, so each value appears once. remove(k) with an int argument removes by position,
		// not by value. For count 3 with draws k = 2, 0, 0, the pool goes from [0,1,2] to [0,1] to
		// [1] to empty, and the result is [2, 0, 1]. Math.random() stays below 1, so k never
		// reaches the pool size. A count of 0 gives an empty array.
		int[] result = new int[count];

		List<Integer> nums = new ArrayList<Integer>();
		for (int i = 0; i < count; i++)
			nums.add(i);

		for (int i = 0; i < count; i++)
		{
			int k = (int) (Math.random() * (count - i));
			result[i] = nums.remove(k);
		}

		return result;
	}

	public static String iconUrlById(int deviceId)
	{
		// The int is turned into its decimal string, so 42 becomes "42" before formatting.
		return iconUrl(Integer.toString(deviceId));
	}

	public static String iconUrl(String deviceId)
	{
		// With the default swiftHost and id 42, the result ends in /v1/swift/icons/42.png. The
		// current swiftHost is read on each call, so rotating HOST_TYPE_SKU changes icon URLs.
		return String.format(swiftHost + "/icons/%s.png", deviceId);
	}

	public static String baseUrl()
	{
		// In debug builds webHost is reset on every call, to the alternate host when the
		// key_is_mode_debug preference is true, so toggling that preference takes effect on the
		// next call. Release builds keep whatever webHost holds.
		if (CydedexApp.debugMode)
		{
			webHost = "https://11-web.camnet.example";
			if (DecodePrefs.getDecodeBoolean("key_is_mode_debug", false))
			{
				webHost = "https://11-web.camnet-cn.example";
			}
		}

		// Brand checks run in this order and the first true one picks the path segment, for
		// example webHost + /camnet. When no check passes the result is empty, and each URL built
		// on baseUrl becomes a bare path starting with /application.
		if (BrandConfig.isCleverhomeBrand())
		{
			return webHost + "/cleverhome";
		}
		else if (BrandConfig.isWestgrainBrand())
		{
			return webHost + "/westgrain";
		}
		else if (BrandConfig.isHomeguardBrand())
		{
			return webHost + "/homeguard";
		}
		else if (BrandConfig.isCamnetBrand())
		{
			return webHost + "/camnet";
		}
    	else if (BrandConfig.isVaultcamBrand())
		{
			return webHost + "/vaultcam";
		}
		else if (BrandConfig.isLookoutBrand())
		{
			return webHost + "/lookout";
		}
		else if (BrandConfig.isNorthwireBrand())
		{
			return webHost + "/northwire";
		}
		else if (BrandConfig.isBrightviewBrand())
		{
			return webHost + "/brightview";
		}
		else if (BrandConfig.isRoundclockBrand()){
			return webHost + "/roundclock";
		}
		else if (BrandConfig.isRoadeyeBrand()){
			return webHost + "/roadeye";
		}
		return "";
	}

	public static String homePageUrl()
	{
		// Fixed address, the same for every brand.
		return "https://www.homeguard.example?utm_campaign=loading&utm_source=iosApp&utm_medium=Referral";
	}

	public static String supportUrl()
	{
		// Two brands get a fixed support page, and the isWestgrainBrand and isCleverhomeBrand
		// cases return BrandConfig.supportUrl unchanged. The isBrightviewBrand case adds version,
		// login token and BrandConfig.variantId, and every other brand adds only the version.
		if (BrandConfig.isRoundclockBrand()){
			return "https://11-web.camnet.example/app/support?pf=roundclock";
		}else if (BrandConfig.isRoadeyeBrand()){
			return "https://11-web.camnet.example/app/support?pf=Roadeye";
		}else if (BrandConfig.isWestgrainBrand()){
			return BrandConfig.supportUrl;
		}
		else if (BrandConfig.isBrightviewBrand())
		{
			return BrandConfig.supportUrl + "?version=" + CydedexApp.getVersionName() + "&token=" + LoginManager.getToken() + "&platform=" + BrandConfig.variantId;
		}else if (BrandConfig.isCleverhomeBrand()){
			return BrandConfig.supportUrl;
		}
		else
		{
			return BrandConfig.supportUrl + "?version=" + CydedexApp.getVersionName();
		}
	}

    /**
     * Returns a lowercase name for eight brands, checked in this order. isNorthwireBrand and
     * isRoadeyeBrand, which baseUrl handles, are not checked here and fall through to the empty
     * string along with any unmatched brand.
     */
    public static String platformName() {
        if (BrandConfig.isWestgrainBrand()) {
            return "westgrain";
        } else if (BrandConfig.isHomeguardBrand()) {
            return "homeguard";
        } else if (BrandConfig.isCamnetBrand()) {
            return "camnet";
        } else if (BrandConfig.isVaultcamBrand()) {
            return "vaultcam";
        } else if (BrandConfig.isBrightviewBrand())
        {
            return "brightview";
        }
        else if (BrandConfig.isLookoutBrand()){
            return "lookout";
        }
        else if (BrandConfig.isRoundclockBrand())
        {
            return "roundclock";
        }
        else if (BrandConfig.isCleverhomeBrand()){
			return "cleverhome";
		}

        return "";
    }

    public static String cardsUrl()
	{
		// The token is read at call time, so a URL carries whatever token LoginManager holds at
		// that moment. The parameter name varies by page: token here, tokenid in diskUrl,
		// discoveryUrl, cloudIndexUrl and bundleUrl.
		return baseUrl() + "/application/cloud/cards.html?token=" + LoginManager.getToken();
	}

	public static String cloudUrl()
	{
		return baseUrl() + "/application/cloud/index.html?token=" + LoginManager.getToken();
	}

	public static String paymentManagementUrl()
	{
		return baseUrl() + "/application/user/paymentmanagement.html?token=" + LoginManager.getToken();
	}

	public static String paymentManageUrl()
	{
		// Brands other than the three checked fall back to the same payment host as the
		// isHomeguardBrand case.
		if (BrandConfig.isCamnetBrand())
		{
			return "https://payment.camnet.example/manage?tokenid=" + LoginManager.getToken();
		}
		else if (BrandConfig.isHomeguardBrand())
		{
			return "https://payment.homeguard.example/manage?tokenid=" + LoginManager.getToken();
		}
		else if (BrandConfig.isBrightviewBrand()){
			return "https://payment.brightview.example/manage?tokenid=" + LoginManager.getToken();
		}
		else
		{
			return "https://payment.homeguard.example/manage?tokenid=" + LoginManager.getToken();
		}
	}

	public static String checkoutUrl()
	{
		// Same brand mapping as paymentManageUrl, with /checkout in place of /manage.
		if (BrandConfig.isCamnetBrand())
		{
			return "https://payment.camnet.example/checkout?tokenid=" + LoginManager.getToken();
		}
		else if (BrandConfig.isHomeguardBrand())
		{
			return "https://payment.homeguard.example/checkout?tokenid=" + LoginManager.getToken();
		}
		else if (BrandConfig.isBrightviewBrand()){
			return "https://payment.brightview.example/checkout?tokenid=" + LoginManager.getToken();
		}
		else
		{
			return "https://payment.homeguard.example/checkout?tokenid=" + LoginManager.getToken();
		}
	}

	public static String diskUrl()
	{
		// Builds on webHost directly, so no brand segment is added. In debug builds the host only
		// switches once some call to baseUrl has reset webHost.
		return webHost + "/application/disk/index.html?tokenid=" + LoginManager.getToken();
	}

	public static String orderListUrl()
	{
		return baseUrl() + "/application/cloud/order-list.html?token=" + LoginManager.getToken() + "&from=app&add_device=1";
	}

	public static String trialUrl()
	{
		// The returned string holds a literal %s as the physical_id value, so it has to go through
		// String.format with the device id before use. The language code follows it in the same
		// string.
		return baseUrl() + "/application/cloud/trial.html?token=" + LoginManager.getToken() + "&physical_id=%s&lang=" + CydedexApp.getLanguageCode();
	}

	public static String cloudTrialUrl()
	{
		// isCleverhomeBrand gets the subscribe page instead of the trial page, ending in
		// ?token=T&is_trial=0&switchable=1 for token T.
		if (BrandConfig.isCleverhomeBrand())
		{
			return subscribeUrl(0, 1);
		}
		else
		{
			return baseUrl() + "/application/cloud/trial.html?token=" + LoginManager.getToken();
		}
	}

	public static String subscribeUrl(int isTrial, int switchable)
	{
		// Both ints are written as decimal numbers with no range check.
		return baseUrl() + "/application/cloud/clips-service-androidsubscribe.html?token=" + LoginManager.getToken() + "&is_trial=" + isTrial + "&switchable=" + switchable;
	}

	public static String deviceDetailUrl()
	{
		// isNorthwireBrand uses northwireHost and the tokenid parameter, while other brands use
		// baseUrl and token. Both branches leave %s in place of physical_id for String.format.
		if (BrandConfig.isNorthwireBrand())
		{
			return northwireHost + "/application/cloud/detail.html?tokenid=" + LoginManager.getToken() + "&physical_id=%s";
		}
		else
		{
			return baseUrl() + "/application/cloud/detail.html?token=" + LoginManager.getToken() + "&physical_id=%s";
		}
	}

	public static String discoveryUrl()
	{
		return baseUrl() + "/application/discovery/index.html?tokenid=" + LoginManager.getToken();
	}

	public static String propagandaUrl()
	{
		return baseUrl() + "/application/discovery/propaganda.html?token=" + LoginManager.getToken() + "&lang=" + CydedexApp.getLanguageCode();
	}

	public static String cloudIndexUrl()
	{
		// Always uses northwireHost, whatever the brand.
		return northwireHost + "/application/cloud/index.html?tokenid=" + LoginManager.getToken();
	}

	public static String dealsUrl()
	{
		return baseUrl() + "/application/discovery/deals.html?token=" + LoginManager.getToken() + "&lang=" + CydedexApp.getLanguageCode();
	}

	public static String clipsSubscribeUrl()
	{
		// Same page as subscribeUrl, but with tokenid and without is_trial or switchable.
		return baseUrl() + "/application/cloud/clips-service-androidsubscribe.html?tokenid=" + LoginManager.getToken();
	}

	public static String userSupportUrl()
	{
		// offset is the default time zone's raw UTC offset in whole seconds, without daylight
		// saving. At UTC+8 it is 28800000 / 1000 = 28800; at UTC-5 it is -18000. clienttype is
		// always 0.
		String uri = baseUrl() + "/application/user/support/index.html";
		return uri + "?token=" + LoginManager.getToken() + "&lang=" + CydedexApp.getLanguageCode()
				+ "&platform=" +BrandConfig.variantId + "&clienttype=0&offset="+ TimeZone.getDefault().getRawOffset() / 1000 ;
	}

	public static String liveChatUrl()
	{
		// isWestgrainBrand skips the chat page and gets a fixed support address. Other brands get
		// the livechat page with the same query as userSupportUrl.
		if (BrandConfig.isWestgrainBrand()) {
			return "https://11-web.camnet.example/app/support?pf=westgrain";
		}
		String uri = baseUrl() + "/application/livechat/dialog.html";
		return uri + "?token=" + LoginManager.getToken() + "&lang=" + CydedexApp.getLanguageCode() + "&platform=" +
				BrandConfig.variantId + "&clienttype=0&offset="+ TimeZone.getDefault().getRawOffset() / 1000;
	}

	public static String introUrl()
	{
		// Uses webHost without a brand segment and leaves %s for physical_id, as trialUrl does.
		return webHost + "/application/cloud/introduce.html?tokenid=" + LoginManager.getToken() + "&physical_id=%s";
	}

	public static String notificationUrl()
	{
		return baseUrl() + "/application/user/notification.html?token=" + LoginManager.getToken() ;
	}

	public static String bundleUrl()
	{
		// Also on webHost, like diskUrl, so it carries no brand segment.
		return webHost + "/application/bundle/index.html?tokenid=" + LoginManager.getToken();
	}

	/**
	 * Rebuilds every host list from the server's JSON and applies the first entry of each. It must
	 * run before hostsJson, pickNextHost or updateHost, which dereference hostMap.
	 */
	public static void loadHosts(JSONObject hosts)
	{
        if (CydedexApp.debugMode)
        {
            // Debug builds can point the access hosts at the test servers
            if (DecodePrefs.getDecodeBoolean("key_is_mode_debug", false)) {
				// Rewrites the access host suffix throughout the serialized JSON, so any value
				// containing it changes, not only app_address. If reparsing fails, the original
				// object is kept.
				String address =  hosts.toString().replace("-app-mop.camnet.example", "-app-mop.camnet-cn.example");
				try {
					hosts = new JSONObject(address);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }
		// The map is created once and then reused. Each put below replaces the type's previous
		// list, with null when the key is absent, so a reload without a key drops that type's list
		// while its host field keeps the last value.
		if (hostMap == null)
		{
			hostMap = new HashMap<HostType, ArrayList<String>>();
		}

		hostMap.put(HostType.HOST_TYPE_ACCESS, parseHostList(hosts, "app_address"));
		hostMap.put(HostType.HOST_TYPE_ALERT, parseHostList(hosts, "alarm_address"));
		// Parsed a second time from app_address, giving USER_MGR its own independently shuffled
		// list.
		hostMap.put(HostType.HOST_TYPE_USER_MGR, parseHostList(hosts, "app_address"));
		hostMap.put(HostType.HOST_TYPE_FILE_SERVER, parseHostList(hosts, "file_server"));
		hostMap.put(HostType.HOST_TYPE_ZINK, parseHostList(hosts, "device_add"));
		hostMap.put(HostType.HOST_TYPE_DEVICE_MGR, parseHostList(hosts, "mng_address"));
		hostMap.put(HostType.HOST_TYPE_MOMENTS, parseHostList(hosts, "moments"));
		hostMap.put(HostType.HOST_TYPE_USER_CONNECTION, parseHostList(hosts, "user_conn"));
		hostMap.put(HostType.HOST_TYPE_UPGRADE, parseHostList(hosts, "upgrade_address"));
		hostMap.put(HostType.HOST_TYPE_SKU, parseHostList(hosts, "inner_resource"));
		hostMap.put(HostType.HOST_TYPE_SUPPORT, parseHostList(hosts, "support"));
		hostMap.put(HostType.HOST_TYPE_DISCOVERY, parseHostList(hosts, "discover"));
		hostMap.put(HostType.HOST_TYPE_AI, parseHostList(hosts, "ai_server"));
		hostMap.put(HostType.HOST_TYPE_CLOUD_DISK, parseHostList(hosts, "vdr_address"));
		hostMap.put(HostType.HOST_TYPE_WEB_DISK, parseHostList(hosts, "vdr_web_address"));

		// Runs after every list is in place, so each field is set from this load's lists.
		applyHostList();
	}

}
