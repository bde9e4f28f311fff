/*
 * Live chat calls: each method first requires UserManager.IsLoginSuccess, sends the user's token
 * id with its own parameters, and queues the request. Replies are parsed by the HttpResult
 * callbacks this class inherits, or by an inline upload listener for images. When the user is not
 * logged in, nothing is queued, false or null is returned, and the listener is never called.
 */
package com.cydedex.request;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.bean.livechat.ChatMsgBean;
import com.cydedex.bean.livechat.MesageBean;
import com.cydedex.data.JsonItem;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.LoadRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.net.TaskHandle;
import com.cydedex.net.UploadParam;

import org.json.JSONObject;

public class LiveChatRequest extends HttpResult 
{
	/**
	 * start and count page the list. The OnPartListListener constructor makes the listener receive
	 * the reply's "addition" as an int, or -1 when it is absent.
	 */
	public static boolean getMessageList(int start, int count, OnPartListListener<ChatMsgBean> l) {
		boolean ret = false;
		if (UserManager.IsLoginSuccess()) {
			HttpParam reqParams = new HttpParam(NetDef.Url.LIVECHAT_GETLIST);
			reqParams.AddParams("tokenid",UserManager.tokenID());
			reqParams.AddParams("start", start);
			reqParams.AddParams("count", count);
			ret = HttpRequest.AddTask(reqParams, new OnCommonListCallback<ChatMsgBean>(ChatMsgBean.class, l));
		}
		return ret;
	}
	
	public static boolean sendMessage(String to_user,String message,OnSerializeItemListener<JsonItem> l) {
		boolean ret = false;
		if (UserManager.IsLoginSuccess()) {
			HttpParam reqParams = new HttpParam(NetDef.Url.LIVECHAT_SEND);
			reqParams.AddParams("tokenid",UserManager.tokenID());
			reqParams.AddParams("to_user", to_user);
			reqParams.AddParams("text", message);
			// On success the reply's "data" object becomes a JsonItem; otherwise the listener gets
			// null.
			ret = HttpRequest.AddTask(reqParams, new OnSerializeItemCallback<JsonItem>(JsonItem.class, l));
		}
		return ret;
	}
	
	/**
	 * Returns the upload's TaskHandle, or null when the user is not logged in or picturepath is
	 * empty. The image goes to the same LIVECHAT_SEND URL as text, in the "picture_name" file
	 * part.
	 */
	public static TaskHandle sendImage(String picturepath,String to_user,OnSerializeItemListener<JsonItem> l) {
		TaskHandle ret = null;
		if (UserManager.IsLoginSuccess() && !TextUtils.isEmpty(picturepath)) {
			UploadParam imgParams = new UploadParam(NetDef.Url.LIVECHAT_SEND);
			imgParams.AddParams("tokenid", UserManager.tokenID());
			imgParams.AddParams("to_user", to_user);
			imgParams.setUploadFile("picture_name", picturepath, 3);
			ret = LoadRequest.AddUploadTask(imgParams, new LoadRequest.OnUploadListener() {
				@Override
				public void onResult(int errCode, JSONObject jsonObj) {
					// Upload replies use LoadRequest.OnUploadListener rather than
					// OnHttpResultListener, so the OnSerializeItemCallback logic is repeated
					// inline: a missing "data" leaves item null, and the finally still reports
					// errCode.
					JsonItem item = null;
					
					try {
						if(NetUtil.IsSuccess(errCode)) {
							JSONObject dataObj = jsonObj.getJSONObject("data");		
							item = JsonItem.createFromJson(JsonItem.class, dataObj);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(l != null) 
							l.onResult(errCode, item);
					}
				}
			});
		}
		return ret;
	}


	public static boolean getMessage(OnPartListListener<MesageBean> l) {
		boolean ret = false;
		if (UserManager.IsLoginSuccess()) {
			HttpParam reqParams = new HttpParam(NetDef.Url.LIVECHAT_GET);
			reqParams.AddParams("tokenid",UserManager.tokenID());
			ret = HttpRequest.AddTask(reqParams, new OnCommonListCallback<MesageBean>(MesageBean.class, l));
		}
		return ret;
	}
	

	public static boolean getSupport(OnSerializeItemListener<JsonItem> l) {
		boolean ret = false;
		if (UserManager.IsLoginSuccess()) {
			HttpParam reqParams = new HttpParam(NetDef.Url.GetSupport);
			reqParams.AddParams("tokenid",UserManager.tokenID());
			// The app's language code goes along with the token.
			reqParams.AddParams("language",CydedexApp.getLanguageCode());
			ret = HttpRequest.AddTask(reqParams, new OnSerializeItemCallback<JsonItem>(JsonItem.class, l));
		}
		return ret;
	}
	

}
