/*
 * Singleton that supplies time-zone data from two sources: a server list cached in a local table
 * and versioned through DecodePrefs, and per-zone offsets cached in memory. syncTimeZone reads the
 * table while the stored version matches, and calls fetchTimeZones when the version changed or the
 * table is empty. fetchTimeZones stores the list and records the version. getOffset answers from
 * offsetCache or a server request, and findTimeZone matches a java.util.TimeZone against a list by
 * id, then by offset.
 */
package account;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cydedex.data.TimeZoneItem;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.DatabaseHelper;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.prefs.DecodePrefs;
import app.util2.JsonUtil;

/**时区缓存管理*/
public class TimeZoneManager extends DaoTaskRunner {

	private static TimeZoneManager instance;
	/**
	 * Static and in memory only, keyed by zone id and holding milliseconds. Only successful server
	 * answers are added.
	 */
	private static Map offsetCache = new HashMap<String, Long>();

	private TimeZoneManager() {

	}

	public static TimeZoneManager getInstance() {
		if (instance == null) {
			synchronized (TimeZoneManager.class) {
				if (instance == null) {
					instance = new TimeZoneManager();
				}
			}
		}
		return instance;
	}

	public interface TimeZoneCallback {
		public void onResult(int errorCode, List<TimeZoneItem> zoneList);
	}

	public interface OffsetCallback {
		public void onOffset(int errorCode, long offset);
	}

	/**
	 * 		判断版本是否有过更新，是否需要去数据库获取最新的数据
	 * @return
	 */
	public static boolean syncTimeZone(TimeZoneCallback callback) {
		// Without a valid token the method returns false and never calls the callback.
		if (!LoginManager.hasValidToken()) {
			return false;
		}

		final String version = LoginManager.getTimeZoneVersion();
		final TimeZoneManager manager = getInstance();

		// An unchanged or empty version reads the local table through task 1. If the stored
		// version is "12", a new "12" reads the database while "13" fetches from the server.
		if (!isVersionChanged(version) && manager != null) {
			manager.runTask(1, null, new DaoTaskRunner.ResultCallback() {				
				@Override
				public void onTaskDone(boolean success, Object result) {
					// A non-empty local list is delivered with code 0. An empty or null result, or
					// a null callback, triggers a server fetch, which still refreshes the table.
					if (callback != null && result != null) {
						List zoneList = (List) result;
						if (zoneList.size() > 0) {
							callback.onResult(0, zoneList);
						}
						else {
							manager.fetchTimeZones(version, callback);
						}
					}
					else {
						manager.fetchTimeZones(version, callback);
					}
				}
			});
			return true;
		}
		else if (manager != null) {
			manager.fetchTimeZones(version, callback);
			return true;
		}
		return false;
	}

	/**
	 * 		获得GMT和当前给定的时区的偏移量
	 * @param id
	 * @param callback
	 */
	public static void getOffset(final String id, final OffsetCallback callback) {
		// Cached offsets return code 0 without a request.
		if (offsetCache.containsKey(id)) {
			if (callback != null) {
				callback.onOffset(0,((Long) offsetCache.get(id)).longValue());
			}			
			return;
		}
		HttpRequest req = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.timezoneGetPath);
		req.addParam("token", LoginManager.getToken());
		req.addParam("time_zone", id);

		HttpRequestManager.postRequest(req, new HttpRequestManager.OnHttpResultListener() {			
			@Override
			public void onHttpResult(int responseCode, JSONObject response) {
				// The offset stays -1 when the response lacks data or offset_seconds, or when
				// parsing throws. The finally block always calls the callback with the HTTP
				// response code.
				long offset = -1L; 
				try {
					if (ErrorCodes.isSuccess(responseCode) && response.has("data")) {
						JSONObject obj = response.getJSONObject("data");
						if (obj.has("offset_seconds")) {
							// Seconds become milliseconds in int arithmetic before widening, so
							// 28800 becomes 28800000.
							offset = obj.getInt("offset_seconds") * 1000;
							offsetCache.put(id, offset);
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}finally {
					if (callback != null) {
						callback.onOffset(responseCode, offset);
					}
				}
			}
		});
	}

	/**
	 * 		从服务器拉取时区列表，存入数据库并保存时区版本
	 * @param version
	 * @param callback
	 */
	private void fetchTimeZones(final String version, final TimeZoneCallback callback) {
		HttpRequest req = new HttpRequest(UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.timezoneListPath);
		req.addParam("token", LoginManager.getToken());

		HttpRequestManager.postRequest(req, new HttpRequestManager.OnHttpResultListener() {			
			@Override
			public void onHttpResult(int responseCode, JSONObject response) {
				List<TimeZoneItem> zoneList = null;
				if (ErrorCodes.isSuccess(responseCode)) {
					zoneList = JsonUtil.parseItemList(response, "data", TimeZoneItem.class);
					runTask(6, zoneList, null);
					// The version is recorded only on success, so after a failed fetch
					// isVersionChanged keeps reporting a change and the next sync fetches again.
					DecodePrefs.putDecodeString("timezone_version", version);
				}
				if (callback != null) {
					callback.onResult(responseCode, zoneList);
				}
			}
		});
	}

	/**
	 * 		在给定列表中查找与tz对应的时区，按id找不到时按偏移量查找
	 * @param zoneList
	 * @param tz
	 * @return
	 */
	public static TimeZoneItem findTimeZone(List<TimeZoneItem> zoneList, TimeZone tz) {
		TimeZoneItem timeZoneItem = null;
		String zoneId = null;
		if (tz != null) {
			zoneId = tz.getID();
		}

		// A null zone or an empty id returns null without scanning the list.
		if (zoneId != null && !TextUtils.isEmpty(zoneId)) {			
			for (TimeZoneItem zone : zoneList) {
				if (zoneId.equalsIgnoreCase(zone.getTimezone())) {
					timeZoneItem = zone;
					break;
				}
			}

			if (timeZoneItem == null) {
				// getRawOffset excludes daylight saving. A raw offset of 19800000 ms becomes 19800
				// s, and a zone at 19800 to 19830 seconds matches while one at 19770 does not. The
				// first match in list order wins.
				int tzOffset = tz.getRawOffset() / 1000; //毫秒值转化成秒值
				for (TimeZoneItem zone : zoneList) {
					int diff = zone.getOffsetSeconds() - tzOffset;
					if (diff >= 0 && diff <= 30) {
						timeZoneItem = zone;
						break;
					}
				}
			}
			return timeZoneItem;
		}

		return timeZoneItem;
	}

	/**
	 * 		判断时区版本是否与本地保存的不同
	 * @param newVersion
	 * @return
	 */
	public static boolean isVersionChanged(String newVersion) {
		if (TextUtils.isEmpty(newVersion)) {
			return false;
		}

		// The default "null" is used when nothing is stored, so any non-empty version counts as
		// changed.
		return !DecodePrefs.getDecodeString("timezone_version", "null").equals(newVersion);
	}

	public void onUpgrade(SQLiteDatabase db, int from, int to) {
		// Upgrades from version 25 or below recreate an empty table. The stored version is not
		// cleared, so syncTimeZone's empty-list branch performs the refetch.
		if (from <= 25) {
			AbstractDao dao = getDao();
			if (dao != null) {
				dao.dropTable(db);
				dao.createTable(db);
			}		
		}
	}

	@Override
	protected BaseDao getDao() {
		if (this.dao != null) {
			return this.dao;
		}
		return Ndao.getBaseDao(TimeZoneItem.class, DatabaseHelper.getInstance());
	}
}
