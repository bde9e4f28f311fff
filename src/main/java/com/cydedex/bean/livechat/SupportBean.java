/*
 * Holds a support agent's id, nickname, photoid and gender, filled either from a JSONObject or
 * from a JsonItem.
 */
package com.cydedex.bean.livechat;

import com.cydedex.data.JsonItem;
import com.cydedex.data.SerializeItem;

import org.json.JSONObject;

public class SupportBean extends SerializeItem {
	private static final long serialVersionUID = 1L;

	public String id;
	public String nickname;
	public String photoid;
	public int gender;

	/**
	 * All four keys are required; a missing or mistyped one is printed and false is returned.
	 */
	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			id = jsonObj.getString("id");
			nickname = jsonObj.getString("nickname");
			photoid = jsonObj.getString("photoid");
			gender = jsonObj.getInt("gender");

			return true;
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Unlike fromJsonObj it has no failure result and always returns a new bean.
	 */
	public static SupportBean fromJsonItem(JsonItem jsonItem) {
		SupportBean supportBean = new SupportBean();
		supportBean.id = jsonItem.getString("id");
		supportBean.nickname = jsonItem.getString("nickname");
		supportBean.photoid = jsonItem.getString("photoid");
		supportBean.gender = jsonItem.getInt("gender");

		return supportBean;
	}
}
