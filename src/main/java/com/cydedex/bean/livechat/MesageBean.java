/*
 * Parses one received message from JSON; all six keys, nickname included, are required, and any
 * missing or mistyped key makes fromJsonObj print the error and return false with earlier fields
 * already set.
 */
package com.cydedex.bean.livechat;

import com.cydedex.data.SerializeItem;

import org.json.JSONObject;

public class MesageBean extends SerializeItem {
	private static final long serialVersionUID = 1L;

	public String from_id;
	public String nickname;
	public String content;
	public long timestamp;
	public String id;
    public int type;

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			id = jsonObj.getString("id");
			from_id = jsonObj.getString("from_id");
			nickname = jsonObj.getString("nickname");
			content = jsonObj.getString("content");
			timestamp = jsonObj.getLong("timestamp");
            type = jsonObj.getInt("type");

			return true;
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
	}
}
