/*
 * Reads the "msglist" array of a history JSON into MessageBean items through
 * JsonUtils.getSerialList; any exception is printed and makes fromJsonObj return false.
 */
package com.cydedex.bean.service;

import com.cydedex.data.SerializeItem;
import com.cydedex.support.util.JsonUtils;

import java.util.List;

import org.json.JSONObject;

public class HistoryBean extends SerializeItem {
	public List<MessageBean> msglist;

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			msglist = JsonUtils.getSerialList(jsonObj, "msglist", MessageBean.class);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
