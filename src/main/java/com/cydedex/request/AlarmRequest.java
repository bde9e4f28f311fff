package com.cydedex.request;

import android.text.TextUtils;

import com.cydedex.data.AlarmItem;
import com.cydedex.manager.UserManager;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;

/**
 * 获取看家报警记录
 */
public class AlarmRequest extends HttpResult {

    public static final int MDEFAULAT = -1;  // 当前没有意义， 为了以后扩展
    public  static final String LOGS_TYPE_DATA = "data";

    /**
     * Sends no device, passive-user or type filter. A type of 0 is the value that leaves "type"
     * out of the request.
     */
    public static boolean getAlarms(int start, int count, OnPartListListener<AlarmItem> l) {
        return getAlarms(null, null, start, count, 0, l);
    }

    /**
     * 拉取某一个设备的报警列表type == 0 为默认类型
     *
     * @param devId   获取报警的设备ID
     * @param passive_id 被动添加用户的id
     * @param start 拉取的开始
     * @param count 拉取的数目
     * @param type  报警的类型(为 0 时不传)
     * @param l     回调
     * @return true 成功发送             false 发送失败
     */
    public static boolean getAlarms(final String devId, final String passive_id, int start, int count, int type, OnPartListListener<AlarmItem> l) {
        // Without a successful login nothing is queued and false is returned, the same result as a
        // failed send.
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.GetMessageList, true);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            // A non-empty passive_id always sends physical_id with it, even when devId is null or
            // empty. Otherwise physical_id is sent only when devId is non-empty.
            if(!TextUtils.isEmpty(passive_id)){
                reqParams.AddParams("physical_id", devId);
                reqParams.AddParams("passive_id", passive_id);
            }else{
                if(!TextUtils.isEmpty(devId)){
                    reqParams.AddParams("physical_id", devId);
                }
            }
            reqParams.AddParams("start", start);
            reqParams.AddParams("count", count);
            // 0 is the default type and is never sent. Any other value, negative ones included, is
            // sent.
            if (type != 0) reqParams.AddParams("type", type);

            return HttpRequest.AddTask(reqParams, new OnCommonListCallback<AlarmItem>(AlarmItem.class, l));
        }
        return false;
    }

    /**
     * 获取一组设备的报警
     * @param groupId 组的ID
     * @param start 拉取的开始
     * @param count 拉取的数目
     * @param type  报警的类型(为 0 时不传)
     * @param l     回调
     * @return true 成功发送             false 发送失败
     */
    public static boolean getGroupAlarms(String groupId, int start, int count, int type,OnPartListListener<AlarmItem> l) {
        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.GetMessageList,true);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            // groupId is added as given, with no empty check.
            reqParams.AddParams("group_id", groupId);
            reqParams.AddParams("start", start);
            reqParams.AddParams("count", count);
            if (type != 0) reqParams.AddParams("type", type);

            return HttpRequest.AddTask(reqParams, new OnCommonListCallback<AlarmItem>(AlarmItem.class, l));
        }
        return false;
    }

    /**
     * 根据房间id 获取一组的看家设备
     * @param roomId 房间的ID 获取报警的设备ID
     * @param start 拉取的开始
     * @param count 拉取的数目
     * @param type  报警的类型(为 0 时不传)
     * @param l     回调
     * @return true 成功发送             false 发送失败
     */
    public static boolean getRoomAlarms(int roomId, int start, int count, int type, OnPartListListener<AlarmItem> l) {

        if (UserManager.IsLoginSuccess()) {
            HttpParam reqParams = new HttpParam(NetDef.Url.GetMessageList,true);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("room_id", roomId);
            reqParams.AddParams("start", start);
            reqParams.AddParams("count", count);
            if (type != 0) reqParams.AddParams("type", type);
            return HttpRequest.AddTask(reqParams, new OnCommonListCallback<AlarmItem>(AlarmItem.class, l));
        }
        return false;
    }

    /**
     * 删除报警记录
     * @param id    报警记录ID
     * @param l     回调
     * @return false：发送失败  true:发送成功
     */
    public static boolean deleteAlarm(String id, OnCommonListener l) {

        // A null or empty id returns false without a request, the same as not being logged in.
        if (UserManager.IsLoginSuccess() && !TextUtils.isEmpty(id)) {
            HttpParam reqParams = new HttpParam(NetDef.Url.DeleteMessage);
            reqParams.AddParams("tokenid", UserManager.tokenID());
            reqParams.AddParams("id", id);
            return HttpRequest.AddTask(reqParams, new OnCommonCallback(l));
        }
        return false;
    }
    
}; // end AlarmRequest
