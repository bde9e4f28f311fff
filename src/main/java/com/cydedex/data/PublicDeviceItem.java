/*
 * Holds one public device entry parsed from JSON: its names, location, time zone, three image URLs
 * and like and click counts. fromJsonObj requires every key, so a single missing or mistyped one
 * makes it return false and createFromJson return null. getImageUrl picks one of the three URLs
 * from a stored image-load setting. toJsonUrl packs the same three URLs into a one-element JSON
 * array keyed by the IMG_TYPE constants. Equality and hash code use only physicalId, so entries
 * with the same id count as one in sets and maps.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.support.helper.ImageProfile;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicDeviceItem extends SerializeItem implements Comparator{
	private static final long serialVersionUID = 1L;

	/**
	 * Keys that toJsonUrl uses for the normal, big and small URLs.
	 */
	public static final String IMG_TYPE_DEF = "1";
	public static final String IMG_TYPE_BIG = "2";
	public static final String IMG_TYPE_SMALL = "3";
	
	/** 精彩 */
	public static final int TYPE_SCENE_FEATURED = 1;
	/** 交通 */
	public static final int TYPE_SCENE_BUSINESS = 2;
	/** 景点 */
	public static final int TYPE_SCENE_ATTRACTION = 3;
	/** 目的地 */
	public static final int TYPE_SCENE_DESTINATION = 4;

	/**
	 * fromJsonObj does not set these two fields; setTypeValue does.
	 */
	public int type;
	public String typeName;

	/** physical_id : device physical_id */
	public String physicalId;
	/** device_name : device nick name */
	public String deviceName = null;
	/** description : device position */
	public String description = null;
	/** device_scene:位置其他名称*/
	public String deviceScene = null;
	/** device_location : device location */
	public String deviceLocation = null;
	/** own_idc : idc in wichi device online */
	public String ownIdc = null;
	/** time_zone : time zone of own_idc */
	public String timeZone = null;
	/** offset_seconds : location time zone offset */
	public String offsetSeconds = null;
	/** pic_small : device small image url */
	public String picUrlSmall = null;
	/** pic_big : device big image url */
	public String picUrlBig = null;
	/** pic : device normal image url */
	public String picUrlNormal = null;
	/** like：设备被赞数量*/
	public int likeCount;
	/** click：设备被点击数量*/
	public int clikeCount;
	/** is_like ：1 喜欢，0 不喜欢*/
	public boolean isLike;
	
	
	public void setTypeValue(int type, String typeName){
		this.type = type;
		this.typeName = typeName;
	}

	public String getImageUrl() {
		// The setting defaults to 3 when nothing is stored. Example: with setting 3 and picUrlBig
		// empty, the method returns picUrlNormal. With setting 1 and picUrlNormal empty, it falls
		// through to picUrlSmall.
		int type = ImageProfile.readInt("default_image_load_type", 3);
		String url = picUrlSmall;

		// Settings 2 and 3 both prefer the big image. The next two checks are the same fallback to
		// the normal image, used when the big one is empty.
		if((type == 2 || type == 3) && !TextUtils.isEmpty(picUrlBig)) {
			url = picUrlBig;
			return url;
		}

		if(type == 3 && TextUtils.isEmpty(picUrlBig)) {
			url = picUrlNormal;
			return url;
		}

		if(type == 2 && TextUtils.isEmpty(picUrlBig)) {
			url = picUrlNormal;
			return url;
		}

		// Only setting 1 falls back to the small URL. Any other value, such as 0, also ends with
		// picUrlSmall.
		if(type == 1 && !TextUtils.isEmpty(picUrlNormal)) {
			url = picUrlNormal;
			return url;
		}

		return url;
	}

	public String toJsonUrl(){
		String urlJsonObj = null;
		try {
			JSONArray jArray = new JSONArray();
			JSONObject json = new JSONObject();

			// Example: normal "a", big "b" and small "c" give [{"1":"a","2":"b","3":"c"}].
			// JSONObject.put drops a key whose value is null. The method returns null if building
			// the JSON throws.
			json.put(IMG_TYPE_DEF, picUrlNormal);
			json.put(IMG_TYPE_BIG, picUrlBig);
			json.put(IMG_TYPE_SMALL, picUrlSmall);

			jArray.put(json);
			urlJsonObj = jArray.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urlJsonObj;
	}

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		boolean result = true;
		try {
			physicalId = jsonObj.getString("physical_id");
			deviceName = jsonObj.getString("device_name");
			description = jsonObj.getString("description");
			deviceScene = jsonObj.getString("device_scene");
			deviceLocation = jsonObj.getString("device_location");
			ownIdc = jsonObj.getString("own_idc");
			timeZone = jsonObj.getString("time_zone");
			offsetSeconds = jsonObj.getString("offset_seconds");
			picUrlSmall = jsonObj.getString("pic_small");
			picUrlBig = jsonObj.getString("pic_big");
			picUrlNormal = jsonObj.getString("pic");
			likeCount = jsonObj.getInt("like");
			clikeCount = jsonObj.getInt("click");
			// Any value other than 1 counts as not liked.
			isLike = jsonObj.getInt("is_like") == 1 ?true: false;
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}

	public static PublicDeviceItem createFromJson(JSONObject json) {
		return createFromJson(PublicDeviceItem.class, json);
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		// Every pair compares as equal, so a stable sort using this comparator keeps the input
		// order.
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PublicDeviceItem)) {
			return false;
		}
		PublicDeviceItem item = (PublicDeviceItem)o;
		// Two items whose ids are both null are equal; hashCode returns 0 for a null id to stay
		// consistent with this.
		return TextUtils.equals(physicalId, item.physicalId);
	}

	@Override
	public int hashCode() {
		return physicalId == null ? 0 : physicalId.hashCode();
	}
}
