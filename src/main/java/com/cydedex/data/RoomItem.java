/*
 * Parses a room from JSON, reading each key only when present, so absent keys keep their field
 * defaults. It also turns device id lists into and out of JSON array strings. The type number is
 * handed to RoomType, whose constructor looks up a display name, and getName falls back to that
 * name. Parsing never touches the add, delete and group id lists.
 */
package com.cydedex.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间信息
 */
public class RoomItem extends SerializeItem {

	/** 房间id */
	public int roomId;
	/** 房间类型信息 */
	public RoomType roomType;
	/** 房间名称 **/
	public String nickName = "";
	/** 封面背景 **/
	public String background = "";
	/** 本地图片url地址 */
	public String backgroundPath = "";
	/** 创建时间 **/
	public long createTime = 0;
	/** 是否默认 **/
	public boolean isDefault;
	/** 设备id列表*/
	public List<String> deviceIdList = new ArrayList<String>();
	/** 需要添加设备*/
	public List<String> needAddIdList = new ArrayList<String>();
	/** 需要删除设备*/
	public List<String> needDelIdList = new ArrayList<String>();
	/** 组ID列表 **/
	public List<String> groupIdList = new ArrayList<String>();

	@Override
	public boolean fromJsonObj(JSONObject json) {
		boolean result = true;
		try {
			// A key with the wrong type throws and stops parsing there, and the method returns
			// false. Fields set before that point keep their new values.
			if (json.has("id")) {
				roomId = json.getInt("id");
			}
			if (json.has("type")) {
				roomType = new RoomType(json.getInt("type"));
			}
			if (json.has("name")) {
				nickName = json.getString("name");
			}
			if (json.has("background")) {
				background = json.getString("background");
			}
			if (json.has("create_time")) {
				createTime = json.getLong("create_time");
			}
			if (json.has("is_default")) {
				// Any value other than 1 means not default.
				isDefault = (json.getInt("is_default")) == 1 ? true : false;
			}
			
			if (deviceIdList == null) {
				deviceIdList = new ArrayList<String>();
			}

			// The ids are appended rather than replacing the list, so parsing twice into the same
			// object duplicates them. The array goes to a string and is parsed back by
			// getIDsArray.
			if (json.has("physical_id_list")) {
				deviceIdList.addAll(getIDsArray(json.getJSONArray("physical_id_list").toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static RoomItem createFromJson(JSONObject json) {
		return createFromJson(RoomItem.class, json);
	}
	
	@Override
	public String toString() {
		return "RoomItem{" +
				"roomId='" + roomId + '\'' +
				", roomType=" + (roomType != null ? roomType.type : null) +
				", typeName='" + (roomType != null ? roomType.typeName : null) + '\'' +
				", nickName='" + nickName + '\'' +
				", background='" + background + '\'' +
				", createTime=" + createTime +
				", isDefault=" + isDefault +
				", deviceIdList=" + deviceIdList +
				'}';
	}

	/**
	 * 取得IDS 在 JSONArray 中
	 *
	 * @param [String ids]
	 * @return [ArrayList<String>] ids
	 */
	public static ArrayList<String> getIDsArray(String ids) {

		ArrayList<String> IDsArry = new ArrayList<String>();

		// Null, empty or unparsable input yields an empty list.
		if (!TextUtils.isEmpty(ids)) {

			try {
				JSONArray idsArray = new JSONArray(ids);
				for (int index = 0; index < idsArray.length(); index++) {
					IDsArry.add(idsArray.getString(index));
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		return IDsArry;
	}

	/**
	 * 获取房间名称：如用户没备注房间名则取房间类型名称
	 */
	public String getName() {

		// When nickName is empty, roomType must be non-null or this throws.
		return !TextUtils.isEmpty(nickName) ? nickName : roomType.typeName;
	}

	/**
	 * 取得IDs字符串
	 *
	 * @param [List<String> list]
	 * @return [String] id
	 */
	public static String getIDsString(List<String> list) {

		String ids = "";
		// A null or empty list gives "" rather than "[]". Example: ["a","b"] gives the JSON string
		// ["a","b"].
		if (list != null && list.size() > 0) {

			JSONArray idsArray = new JSONArray();

			for (int index = 0; index < list.size(); index++) {
				idsArray.put(list.get(index));
			}
			ids = idsArray.toString();
		}

		return ids;
	}
	
	/**
	 * 取得IDS -做log用
	 *
	 * @param [List<String> list]
	 * @return [String] id
	 */
	public static String getIDsWithHorLine(List<String> list) {

		String ids = "";
		if (list != null && list.size() > 0) {

			for (int index = 0; index < list.size(); index++) {
				ids += list.get(index) + "-";
			}
			
			// Drops the trailing dash, so ["a","b"] builds "a-b-" and ends as "a-b".
			ids = ids.substring(0, ids.length() - 1);
		}

		return ids;
	}
}
