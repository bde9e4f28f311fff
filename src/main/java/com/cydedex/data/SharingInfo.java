/*
 * Holds one sharing record parsed from a JSON object. Nson fills the plain public fields, and
 * fromJsonObj then reads the permission map and the platform type by hand. The map is read through
 * getPermission and isPermOpen and changed through setPermission, which only stores values once a
 * map has been parsed.
 */
package com.cydedex.data;

import com.nine.nson.Nson;
import com.nine.nson.annotation.ExcluderAnnotation;

import app.model2.JsonModel;
import com.cydedex.social.SocialPlatform;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingInfo extends JsonModel {
    private static final long serialVersionUID = 1L;

    /** 共享状态：OFF */
    public static final int STATE_OFF  = 0;
    /** 共享状态：ON */
    public static final int STATE_ON   = 1;
    /** 共享状态：NULL */
    public static final int STATE_NULL = -1;

    /** 共享用户类型标识  owner */
    public static final int USER_TYPE_OWENER = 1;
    /** 共享用户类型标识  sharing */
    public static final int USER_TYPE_SHARING = 2;
    /** 共享用户类型标识  refused(拒绝分享) */
    public static final int USER_TYPE_REFUSED = 3;
    /** 共享用户类型标识  locked(锁定分享) */
    public static final int USER_TYPE_LOCKED = 4;
    /** 共享用户类型标识  accepted */
    public static final int USER_TYPE_ACCEPTED = 0;

    /** record ID */
    public int id = 0;
    /** 邀请者邮箱 */
    public String from_email;
    /** 被分享者email */
    public String to_email;
    /** 被分享者电话 */
    public String to_phone;
    /** 被分享者用户id */
    public String user_id;
    /** 设备唯一标识 */
    public String physical_id;
    /** 是否分享 */
    public int share_on;
    /** 0 表示接受分享的用户 */
    public int is_owner;
    /** 用户名字 */
    public String friend_name;
    /** 用户头像链接 */
    public String photo_url;
    /** 共享权限 */
    @ExcluderAnnotation
    public HashMap<String, Integer> permission = null;
    /** 第三方平台类型 */
    @ExcluderAnnotation
    public SocialPlatform account_type = SocialPlatform.MESAHRE;

    public static SharingInfo createFromJson( JSONObject jsonObject ) {
        return JsonModel.createFromJson(SharingInfo.class, jsonObject);
    }

    @Override
    public boolean fromJsonObj( JSONObject jsonObject ) {
        try {
            // A JSONException here, or from reading account_type below, skips the rest and returns
            // false; fields already filled stay set.
            Nson.fromJson(this, jsonObject);

            if (jsonObject.has("permission")) {
                try {
                    // getString also turns a nested object into its JSON text, so the value parses
                    // whether it arrives as an object or as a string holding JSON.
                    String jsonString = jsonObject.getString("permission");
                    JSONObject permissionObject = new JSONObject(jsonString);

                    // The map is replaced before the loop, so a value that is not an int leaves
                    // only the pairs read before it; if the text is not JSON at all, permission
                    // keeps its earlier value, null by default.
                    permission = new HashMap<String, Integer>();
                    Iterator<?> keys = permissionObject.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        int value = permissionObject.getInt(key);
                        permission.put(key, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (jsonObject.has("account_type")) {
                // A non-numeric account_type throws JSONException, which makes the method return
                // false.
                account_type = SocialPlatform.valueOf(jsonObject.getInt("account_type"));
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 是否分享
     */
    public boolean isShareon() {
        return share_on != 0;
    }

    /**
     * 是否分享用户(true为接受分享，false为分享)
     */
    public boolean isAccepter() {
        return is_owner == 0;
    }


    /**
     * 用户权限是否开启
     *
     * @param strPropKey permission KEY
     * @return true:开启
     */
    public boolean isPermOpen( String strPropKey ) {
        return getPermission(strPropKey) == 1;
    }

    /**
     * @return 权限值，不存在时为 -1
     */
    public int getPermission( String strPropKey ) {
        // Example: after parsing {"a":0}, getPermission("a") is 0 and getPermission("b") is -1;
        // isPermOpen is true only for a stored 1.
        if ((null != permission) && permission.containsKey(strPropKey)) {
            return permission.get(strPropKey);
        }
        return -1;
    }

    /**
     * @return 原权限值，不存在时为 -1
     */
    public int setPermission( String strPropKey, int propValue) {
        int nResult = -1;
        // With no parsed map nothing is stored and -1 is returned; otherwise the key is written
        // even if new. Example: from {"a":0}, setPermission("a",1) returns 0 and isPermOpen("a")
        // becomes true.
        if ((null != permission)) {
            if (permission.containsKey(strPropKey))
                nResult = permission.get(strPropKey);
            permission.put(strPropKey, propValue);
        }

        return nResult;
    }
}
