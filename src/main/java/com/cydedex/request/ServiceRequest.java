/*
 * Builds and queues the customer-service chat requests: reading chat info, starting a chat with
 * nothing extra, text or a picture, sending messages, pictures and comments, ending a chat with a
 * grade, and reading history or new messages. Every method first checks
 * UserManager.IsLoginSuccess() and, without a login, does nothing and returns false or a null
 * handle. Otherwise it puts the session tokenid into an HttpParam or UploadParam and hands it to
 * HttpRequest.AddTask or LoadRequest.AddUploadTask. Results arrive later through the caller's
 * listener, parsed into the bean class named in the callback. The token argument of the later
 * methods is a separate value supplied by the caller and sent as the token field.
 */
package com.cydedex.request;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.bean.service.EndBean;
import com.cydedex.bean.service.GetInfoBean;
import com.cydedex.bean.service.MessageBean;
import com.cydedex.bean.service.SendMsgBean;
import com.cydedex.bean.service.StartBean;
import com.cydedex.data.JsonItem;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.LoadRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.net.TaskHandle;
import com.cydedex.net.UploadParam;
import com.cydedex.support.util.Logger;

import org.json.JSONObject;

public class ServiceRequest {

    /**
     * Asks for chat info and also sends the app's language code. The boolean is what
     * HttpRequest.AddTask returns, so false means either no login or a task that was not queued.
     */
    public static boolean chatGetInfo(final HttpResult.OnSerializeItemListener<GetInfoBean> listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.SERVICE_CHATGETINFO);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("pf", 1);
            reqParams.AddParams("language", CydedexApp.getLanguageCode());
            return HttpRequest.AddTask(reqParams, new HttpResult.OnSerializeItemCallback<>(GetInfoBean.class, listener));
        }
        return false;
    }

    /**
     * Starts a chat that carries only the chat type. chatStartText and chatStartImage use the same
     * SERVICE_CHATSTART endpoint and differ only in the extra field they add.
     */
    public static boolean chatStartFaq(int chatType, final HttpResult.OnSerializeItemListener<StartBean> listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.SERVICE_CHATSTART);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("pf", 1);
            reqParams.AddParams("client", 1);
            reqParams.AddParams("chat_type", chatType);

            return HttpRequest.AddTask(reqParams, new HttpResult.OnSerializeItemCallback<>(StartBean.class, listener));
        }
        return false;
    }

    /**
     * Same fields as chatStartFaq plus text. Unlike chatGetInfo, none of the three start calls
     * sends a language code.
     */
    public static boolean chatStartText(int chatType, String text, final HttpResult.OnSerializeItemListener<StartBean> listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.SERVICE_CHATSTART);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("pf", 1);
            reqParams.AddParams("client", 1);
            reqParams.AddParams("chat_type", chatType);
            reqParams.AddParams("text", text);
            Logger.d("chatType:" + chatType);
            return HttpRequest.AddTask(reqParams, new HttpResult.OnSerializeItemCallback<>(StartBean.class, listener));
        }
        return false;
    }

    /**
     * Sends the picture as an upload through LoadRequest rather than a form post, so it returns a
     * TaskHandle instead of a boolean. The handle is null when there is no login or when path is
     * null or empty, and in that case the listener is never called.
     */
    public static TaskHandle chatStartImage(int chatType, String path, final HttpResult.OnSerializeItemListener<JsonItem> listener) {
        TaskHandle handle = null;
        if (UserManager.IsLoginSuccess() && !TextUtils.isEmpty(path)) {
            UploadParam reqParams = new UploadParam(NetDef.Url.SERVICE_CHATSTART);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("pf", 1);
            reqParams.AddParams("client", 1);
            reqParams.AddParams("chat_type", chatType);
            reqParams.setUploadFile("picture_name", path, 3);
            handle = LoadRequest.AddUploadTask(reqParams, new LoadRequest.OnUploadListener() {

                @Override
                public void onResult(int result, JSONObject jsonObj) {
                    Logger.d("json++:" + jsonObj);
                    // ret stays null unless the result code is a success and the reply has a data
                    // object. A missing data key throws, is caught, and still leaves ret null.
                    JsonItem ret = null;
                    try {
                        if (NetUtil.IsSuccess(result)) {
                            ret = JsonItem.createFromJson(JsonItem.class, jsonObj.getJSONObject("data"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (listener != null) {
                            listener.onResult(result, ret);
                        }
                    }
                }
            });
        }
        return handle;
    }

    /**
     * Posts text to SERVICE_CHATSENDMSG. sendImage and sendComment use the same endpoint and
     * differ only in whether they add text, picture_name or comment.
     */
    public static boolean sendMessage(String token, String text, final HttpResult.OnSerializeItemListener<SendMsgBean> listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.SERVICE_CHATSENDMSG);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("token", token);
            reqParams.AddParams("text", text);
            return HttpRequest.AddTask(reqParams, new HttpResult.OnSerializeItemCallback<>(SendMsgBean.class, listener));
        }
        return false;
    }

    /**
     * Uses the same upload flow as chatStartImage, but against the send endpoint and with the
     * caller's token. It returns a null handle and skips the listener when there is no login or
     * path is empty.
     */
    public static TaskHandle sendImage(String token, String path, final HttpResult.OnSerializeItemListener<JsonItem> listener) {
        TaskHandle handle = null;
        if (UserManager.IsLoginSuccess() && !TextUtils.isEmpty(path)) {
            UploadParam imgParams = new UploadParam(NetDef.Url.SERVICE_CHATSENDMSG);
            imgParams.AddParams("tokenid", UserManager.tokenID());
            imgParams.AddParams("token", token);
            imgParams.setUploadFile("picture_name", path, 3);

            handle = LoadRequest.AddUploadTask(imgParams, new LoadRequest.OnUploadListener() {
                @Override
                public void onResult(int result, JSONObject jsonObj) {
                    JsonItem ret = null;
                    try {
                        if (NetUtil.IsSuccess(result)) {
                            ret = JsonItem.createFromJson(JsonItem.class, jsonObj.getJSONObject("data"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // As in chatStartImage, a failed code or a parse error reaches the
                        // listener as a null item.
                        if (listener != null) {
                            listener.onResult(result, ret);
                        }
                    }
                }
            });
        }
        return handle;
    }

    /**
     * Sends only the comment field with the token. Any grade goes through chatEnd instead.
     */
    public static boolean sendComment(String token, String comment, final HttpResult.OnSerializeItemListener<SendMsgBean> listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.SERVICE_CHATSENDMSG);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("token", token);
            reqParams.AddParams("comment", comment);
            return HttpRequest.AddTask(reqParams, new HttpResult.OnSerializeItemCallback<>(SendMsgBean.class, listener));
        }
        return false;
    }

    /**
     * The grade is always sent. comment is added only when it is non-empty, so null or empty input
     * sends no comment field at all.
     */
    public static boolean chatEnd(String token, int grade, String comment,
                                  final HttpResult.OnSerializeItemListener<EndBean> listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.SERVICE_CHATEND);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("token", token);
            reqParams.AddParams("grade", grade);
            if (!TextUtils.isEmpty(comment)) {
                reqParams.AddParams("comment", comment);
            }
            return HttpRequest.AddTask(reqParams, new HttpResult.OnSerializeItemCallback<>(EndBean.class, listener));
        }
        return false;
    }

    /**
     * Pages through history with start and count. token is optional and is left out when null or
     * empty. The reply is parsed as a list of MessageBean by OnCommonListCallback.
     */
    public static boolean chatHistory(String token, int start, int count,
                                      final HttpResult.OnPartListListener<MessageBean> listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.SERVICE_CHATHISTORY);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            if (!TextUtils.isEmpty(token)) {
                reqParams.AddParams("token", token);
            }
            reqParams.AddParams("start", start);
            reqParams.AddParams("count", count);
            return HttpRequest.AddTask(reqParams, new HttpResult.OnCommonListCallback<>(MessageBean.class, listener));
        }
        return false;
    }

    /**
     * Sends only the tokenid, with no chat token or paging. The reply is parsed the same way as
     * chatHistory.
     */
    public static boolean chatGetMsg(final HttpResult.OnPartListListener<MessageBean> listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.SERVICE_CHATGETMSG);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            return HttpRequest.AddTask(reqParams, new HttpResult.OnCommonListCallback<>(MessageBean.class, listener));
        }
        return false;
    }

    /**
     * Looks up messages by msgid within a token. The OnPartListListener2 is handed to the same
     * OnCommonListCallback that the other list calls use.
     */
    public static boolean chatGetMsgByMid(String token, String msgid, final HttpResult.OnPartListListener2<MessageBean> listener) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.SERVICE_CHATGETMSGBYMID);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("token", token);
            reqParams.AddParams("msgid", msgid);
            return HttpRequest.AddTask(reqParams, new HttpResult.OnCommonListCallback<>(MessageBean.class, listener));
        }
        return false;
    }
}
