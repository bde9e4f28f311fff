/*
 * Models one live chat message and converts the other message shapes into it. fromJsonObj fills it
 * from a JSONObject, fromJsonItem builds one for a message the current user just sent, and
 * fromMesageBean and fromMesageList copy received MesageBean entries. Two messages count as equal
 * when their type and id match.
 */
package com.cydedex.bean.livechat;

import com.cydedex.data.JsonItem;
import com.cydedex.data.SerializeItem;
import com.cydedex.manager.UserManager;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatMsgBean extends SerializeItem {
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	/**
	 * TYPE_FAQ_SELECT has the value 2 and TYPE_GRADE the value 1, the same as TYPE_IMAGE and
	 * TYPE_TEXT.
	 */
	public static final int TYPE_FAQ_SELECT = 2;
	public static final int TYPE_GRADE = 1;

	private static final long serialVersionUID = 1L;
	public static final int TEXT_TYPE_LOCAL = 1;
	public static final int TEXT_TYPE_URL = 2;
	public static final int IMG_TYPE_LOCAL = 1;
	public static final int IMG_TYPE_URL = 2;
	public String from_id;
	public String to_id;
	public String content;
	public long timestamp;
	public String id;
	public String nickname;
	public int status;
	public int type = TYPE_TEXT;
	public int serviceType = TYPE_NORMAL;
	/**
	 * Each instance gets its own copy of these option lists.
	 */
	public String[] faqContent = {"Orders", "Product Features", "Account/CVR",
		"Setup/Installation", "Trouble shooting", "Others"};
	public String[] gradeContent = {"Bad", "Good", "Very Good"};

	public int contentType = IMG_TYPE_URL;

	public int contentTextType = TEXT_TYPE_URL;

	/**
	 * id, from_id, content, timestamp and type are required; a missing or mistyped one throws, the
	 * error is printed and false is returned, with the fields read before it already set.
	 */
	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			id = jsonObj.getString("id");
			from_id = jsonObj.getString("from_id");
			content = jsonObj.getString("content");
			timestamp = jsonObj.getLong("timestamp");
			type = jsonObj.getInt("type");

			// to_id, nickname and status are optional; when absent the field keeps its current
			// value.
			if (jsonObj.has("to_id")) {
				to_id = jsonObj.getString("to_id");
			}

			if (jsonObj.has("nickname")) {
				nickname = jsonObj.getString("nickname");
			}

			if (jsonObj.has("status")) {
				status = jsonObj.getInt("status");
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Both type and id must match; ids are compared through Utils.isEquals.
	 */
	@Override
	public boolean equals(Object o) {
		
		if (o != null && o instanceof ChatMsgBean) {
			ChatMsgBean item = (ChatMsgBean) o;
			if (type == item.type) {
				return Utils.isEquals(id, item.id);
			}
		}
		
		return false;
	}

	/**
	 * The id comes from the "msgid" key and the sender is always the current user from
	 * UserManager.
	 */
	public static ChatMsgBean fromJsonItem(JsonItem jsonItem, String content, int type, String to_user) {
		ChatMsgBean chatMsgBean = new ChatMsgBean();
		chatMsgBean.content = content;
		chatMsgBean.timestamp = jsonItem.getLong("timestamp");
		chatMsgBean.id = jsonItem.getString("msgid");
		chatMsgBean.from_id = UserManager.userId();
		chatMsgBean.to_id = to_user;
		chatMsgBean.type = type;

		return chatMsgBean;
	}

	/**
	 * nickname and status are not copied; to_id comes from the argument.
	 */
	public static ChatMsgBean fromMesageBean(MesageBean mesageBean, String to_user) {
		ChatMsgBean chatMsgBean = new ChatMsgBean();
		chatMsgBean.id = mesageBean.id;
		chatMsgBean.type = mesageBean.type;
		chatMsgBean.content = mesageBean.content;
		chatMsgBean.timestamp = mesageBean.timestamp;
		chatMsgBean.from_id = mesageBean.from_id;
		chatMsgBean.to_id = to_user;

		return chatMsgBean;
	}

	/**
	 * A null input gives null rather than an empty list; otherwise order is kept, one entry per
	 * input.
	 */
	public static List<ChatMsgBean> fromMesageList(List<MesageBean> mesageBeans, String to_user) {
		List<ChatMsgBean> items = null;

		if (mesageBeans != null) {
			items = new ArrayList<ChatMsgBean>();
			for (MesageBean mesageBean : mesageBeans) {
				ChatMsgBean item = fromMesageBean(mesageBean, to_user);
				items.add(item);
			}
		}
		return items;
	}
}
