/*
 * Holds a room type number and its display name. An instance is parsed from JSON, or built from a
 * number whose name is looked up in a JSON list cached in the user profile. If no list is cached,
 * the name is fetched asynchronously and filled in later, so typeName can still be null right
 * after construction.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.support.helper.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *设置：房间信息中部分类型信息
 */
public class RoomType extends SerializeItem {


	public int type;
	public String typeName;

	public RoomType() {
	}

	public RoomType(int type) {

		this.type = type;
		setTypeName(type);
	}

	public RoomType(int inttype, String typeName) {
		this.type = inttype;
		this.typeName = typeName;
	}



	@Override
	public boolean fromJsonObj(JSONObject json) {
		boolean result = true;
		try {
			type = json.getInt("type");
			typeName = json.getString("type_name");
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static RoomType createFromJson(JSONObject json) {
		return createFromJson(RoomType.class, json);
	}

	public void setTypeName(int roomtype) {

		String roomInfoString = UserProfile.readString("key_room_type_list", "");

		if (!TextUtils.isEmpty(roomInfoString)) {
			try {
				
				JSONArray array = new JSONArray(roomInfoString);
				// An entry without an int "type" or a "type_name" throws and ends the search. That
				// case, or no match at all, leaves typeName unchanged.
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					if(jsonObject.getInt("type") == roomtype) {
						typeName = jsonObject.getString("type_name");
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {	
			// The callback writes into this object whenever the result arrives. A failed request
			// or no matching type leaves typeName as it was.
			UserManager.getPresetInfo(1, new UserManager.OnGetPresetInfoListener() {
				@Override
				public void onResult(int resultCode, UserManager.PresetInfoResult result) {
					if (NetUtil.IsSuccess(resultCode)) {
						ArrayList<RoomType> type = result.roomTypeList;

						for(int i = 0; i < type.size(); i++) {
							if(roomtype == type.get(i).type) {
								RoomType.this.typeName = type.get(i).typeName;
								break;
							}
						}	
					}
				}
			});
		}
	}

}
