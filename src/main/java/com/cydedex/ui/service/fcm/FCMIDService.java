package com.cydedex.ui.service.fcm;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.request.ApiRequest;
import com.cydedex.support.util.FileUtil;
import com.cydedex.support.util.Logger;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.notify.AlarmNotifier;
import app.prefs.UserPrefs;

/**
 * The app's FCM service: binds each new FCM token with the server (onNewToken) and shows the
 * alarms pushed through FCM.
 */

public class FCMIDService extends FirebaseMessagingService {

	/**
	 * Runs whenever a new FCM token is issued, so every refresh binds the current token with the
	 * server again.
	 */
	@Override
	public void onNewToken(String deviceToken) {
		//获取FCM Token
        // A null or empty token skips binding; nothing is logged, sent or stored.
        if (!TextUtils.isEmpty(deviceToken))  
        {  
            Logger.debug("FCMIDService -- Bind FCM token");   
            // Both log lines go to the same test.txt under the sdcard log folder.
            FileUtil.writeText(FileUtil.getSdcardPath("/evdavel/log/")+"test.txt", "FCMIDService -- Bind FCM token");
          
            //绑定设备Token：与服务器进行绑定  
            ApiRequest.bindPushToken(deviceToken, new HttpRequestManager.OnHttpResultListener() {  
                @Override  
                public void onHttpResult(int statusCode, JSONObject response) {  
                    //请求后返回的值 statusCode  判断是否设置成功
                    Logger.debug("FCMIDService -- Bind FCM token result: " + (  
                            ErrorCodes.isSuccess(statusCode) ? "SUCCESS" : "Failed"));
                    FileUtil.writeText(FileUtil.getSdcardPath("/evdavel/log/")+"test.txt", "FCMIDService -- Bind FCM token result: " + (
                            ErrorCodes.isSuccess(statusCode) ? "SUCCESS" : "Failed"));
                    //保存绑定是否成功
                    UserPrefs.putUserBoolean("key_is_ignore_evdavel_push_msg", ErrorCodes.isSuccess(statusCode));  
                }  
            });  
        }  
	}

	/**
	 * Once the token is bound, the server sends alarms through FCM instead of the server connection
	 * (which then drops them, see key_is_ignore_evdavel_push_msg). The message data carries the
	 * alarm's fields, the same ones the connection pushes.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		if (LoginManager.getToken() == null || message.getData().isEmpty()) {
			return;
		}
		PushAlarmInfo alarm = PushAlarmInfo.createFromJson(new JSONObject(message.getData()));
		if (alarm != null) {
			AlarmNotifier.getInstance().onPushAlarm(this, alarm);
		}
	}

}
