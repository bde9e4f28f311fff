/*
 * Holds a user's profile parsed from JSON. Nson fills the plain fields, and the id and platform
 * type are fixed up afterwards; fromString parses JSON text first and then takes the same path.
 * showName picks the first non-empty of nickname, username and id. toJsonObj writes account_type
 * back from socialType, the reverse of parsing.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.nine.nson.Nson;
import com.nine.nson.annotation.ExcluderAnnotation;

import app.model2.JsonModel;
import com.cydedex.social.SocialPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	User class ,store user info
 */
public class UserInfo extends JsonModel {
    private static final long serialVersionUID = 1L;

    /**  userid */
    protected String id;
    /** 用户名字 */
    public String	username		= "";	
    /** 昵称 */
    public String	nickname		= "";	
    /** 性别 -1:未知 */
    public int	gender		= -1;	
    /** 用户图片ID */
    public String	photoid		= "";	
    /** about */
    public String	about		= "";	
    /** showdevice */
    public int	showdevice		= -1;
    /** 状态 */
    public int	status;
    /** user email*/
    public String   email;
    /** 备用邮箱 */
    public String contact_email;
    /** 密保邮箱 */
    public String security_email;
    /** 用户头像链接 */
    public String photo_url;
    /** 账号类型 */
    public int	account_type;
    /** 是否启用两步验证 */
    public String enable_2fa;
    /** 位置（一级） */
    public String location_level1;
    /** 位置（二级） */
    public String location_level2;
    /** 位置（三级） */
    public String location_level3;
    /** 第三方平台类型 */
    @ExcluderAnnotation
    public SocialPlatform socialType = SocialPlatform.MESAHRE;

    public static UserInfo createFromJson( JSONObject dataObj ){
        return JsonModel.createFromJson(UserInfo.class, dataObj);
    }
    
    
    @Override
    public boolean fromJsonObj( JSONObject jsonObject ) {
        try {
            Nson.fromJson(this, jsonObject);
            
            // The id falls back to the "userid" or "id" keys only when it is still empty; when
            // both keys exist, "id" wins because it is read second.
            if (TextUtils.isEmpty(id)) {
                if (jsonObject.has("userid")) {
                    id = jsonObject.getString("userid");
                }
                if(jsonObject.has("id")){
                    id = jsonObject.getString("id");
                }
            }
            // socialType is derived from account_type after every successful parse, so the
            // platform checks below follow the stored account type.
            socialType = SocialPlatform.valueOf(account_type);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 从Json字符串解析用户信息
     *
     * @param info Json格式的User信息
     * @return true:成功,false:失败
     */
    public boolean fromString( String info ) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            // Invalid JSON text returns false before any field is touched.
            return fromJsonObj(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * 用户Id
     *
     * @return 用户ID
     */
    public String userId(){
        return id;
    }

    /**
     * 显示名称 <br/>
     * <li>如果昵称不空返回昵称</li>
     * <li>昵称为空返回用户名</li>
     * <li>用户名称为空返回id</li>
     */
    public String showName() {
        if (!TextUtils.isEmpty(nickname))
            return nickname;

        if (!TextUtils.isEmpty(username))
            return username;

        // Example: a nickname of "" and a username of "bob" give "bob"; with both empty the id is
        // returned, which may be null.
        return id;
    }
    
    /**
     * 是否Facebook用户
     * @return true:Facebook用户
     */
    public boolean isFacebookUser(){
        return socialType == SocialPlatform.FACEBOOK;
    }

    /**
     * 是否Google用户
     * @return true:Google用户
     */
    public boolean isGoogleUser(){
        return socialType == SocialPlatform.GOOGLEPLUS;
    }

    /**
     * 是否Meshare用户
     * @return true:Meshare用户
     */
    public boolean isCydedexUser(){
        return socialType == SocialPlatform.MESAHRE;
    }

    @Override
    public JSONObject toJsonObj() {
        JSONObject jsonObject = super.toJsonObj();
        try {
            // The object from super.toJsonObj is replaced by Nson's output; if Nson throws, the
            // super result is returned unchanged.
            jsonObject = Nson.toJson(this);
            // account_type is overwritten from socialType, so a changed socialType, not the int
            // field, decides the written value.
            jsonObject.put("account_type", socialType.value());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
    
    @Override 
    public String toString() {
        // The text comes from toJsonObj, so it carries the account_type rewrite.
        return toJsonObj().toString();
    }
}
