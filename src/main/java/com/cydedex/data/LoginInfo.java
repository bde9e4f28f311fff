/*
 * Holds the session built from a login response: token, image host, user-connection server address
 * and port, scene mode settings, upgrade and maintenance flags, and the signed-in user.
 * fromJsonObj reads the top-level keys and the required "data" object, loads any host_list into
 * the shared UrlConfig host table, and ends by parsing "data" into the nested LoginUser. toJsonObj
 * writes a subset back under the key names fromJsonObj reads, and the other methods read or merge
 * fields of that user.
 */
package com.cydedex.data;

import android.text.TextUtils;

import app.http.UrlConfig;
import app.model2.JsonModel;

import com.cydedex.social.SocialUser;
import com.cydedex.support.util.Logger;

import account.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

import com.cydedex.social.SocialPlatform;

public class LoginInfo extends JsonModel
{
    private static final long serialVersionUID = 1L;

    /**
     * Signed-in user: the UserInfo fields plus phone and key data, which are read as an expand
     * step after the base parse.
     */
    public static class LoginUser extends UserInfo
	{
	    private static final long serialVersionUID = 1L;

	    public String password;
        public String phone_number = "";
        public String phone_region = "";
        /**
         * Both key fields stay null until expandFromJson sees their keys, while the phone fields
         * start as empty strings.
         */
        public String encrypt_key_id;
        public String encrypt_key;

	    public static LoginUser createFromJson(JSONObject json)
	    {
	        return createFromJson(LoginUser.class, json);
	    }

	    /**
	     * The password always comes from LoginManager's saved value, never from the JSON. For each
	     * other key that is present, the string "null" in any case, such as "NULL", becomes empty,
	     * and absent keys leave the field unchanged. A value of the wrong type returns false, with
	     * fields read earlier already set.
	     */
	    public boolean expandFromJson(JSONObject json)
		{
			try
			{
			    password = LoginManager.getSavedPassword();
			    if (json.has("phone_number"))
                {
                    phone_number = json.getString("phone_number");
                    if (phone_number.equalsIgnoreCase("null"))
                    {
                        phone_number = "";
                    }
                }

                if (json.has("phone_region"))
                {
                    phone_region = json.getString("phone_region");
                    if (phone_region.equalsIgnoreCase("null"))
                    {
                        phone_region = "";
                    }
                }
                if (json.has("encrypt_key_id"))
                {
                    encrypt_key_id = json.getString("encrypt_key_id");
                    if (encrypt_key_id.equalsIgnoreCase("null"))
                    {
                        encrypt_key_id = "";
                    }
                }
                if (json.has("encrypt_key"))
                {
                    encrypt_key = json.getString("encrypt_key");
                    if (encrypt_key.equalsIgnoreCase("null"))
                    {
                        encrypt_key = "";
                    }
                }
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}

		/**
		 * Writes LoginManager's saved password rather than the password field. The phone fields
		 * are always written, the two key fields only when non-empty.
		 */
		public JSONObject expandToJson(JSONObject json)
		{
			try
			{
			    json.put("password", LoginManager.getSavedPassword());
			    json.put("phone_number", phone_number);
			    json.put("phone_region", phone_region);
			    if (!TextUtils.isEmpty(encrypt_key_id))
                {
                    json.put("encrypt_key_id", encrypt_key_id);
                }
                if (!TextUtils.isEmpty(encrypt_key))
                {
                    json.put("encrypt_key", encrypt_key);
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json;
		}

		public boolean fromJsonObj(JSONObject json)
		{
			// The expand step runs only after a successful base parse, so a false from either step
			// gives false.
			boolean ret = super.fromJsonObj(json);
			if (ret)
			{
				ret = expandFromJson(json);
			}
			return ret;
		}

		public JSONObject toJsonObj()
		{
			return expandToJson(super.toJsonObj());
		}
	}
    
    /**
     * Created once per LoginInfo and never replaced; parsing and merging change its fields in
     * place.
     */
    public final LoginUser user = new LoginUser();
    public final SocialUser mSocialInfo;
    
	public String mTokenID;
	public String mImageHost;
    public String mServerAddress;
    public String mServerPort = "0";
    public String mTimeZoneVersion;
    public int sceneMode;                       // 设备场景模式
    public String sceneModeName;                // 设备场景模式名称
    public int mode_schedule;


    public long urgent_time = 0;

    // 强制更新标志 0:不强制， 1:强制更新
    public boolean forceUpgrade = false;
    public String srv_maint = "";

    public String login_cert;

    // 广告版本号
    public long propaganda_ver = 0;
    public String cloud_tag_batch = "";

    public boolean mIsTokenValid = false;


    public static LoginInfo  createFromString(String jsonString)
    {
    	LoginInfo info = null;
        try {
        	// Text that is not JSON gives null instead of an exception.
        	info = createFromJson(LoginInfo.class, new JSONObject(jsonString));
        } catch (JSONException e) {
        	info = null;
            e.printStackTrace();
        }
        return info;
    }    

	public boolean fromJsonObj(JSONObject json)
	{
		try {
			// A "token" key wins; "addition" is read only when "token" is absent.
			if (json.has("token")) {
				mTokenID = json.getString("token");
			} else if (json.has("addition")) {
				mTokenID = json.getString("addition");
			}

			if (json.has("img_address"))
			{
				mImageHost = json.getString("img_address");
			}

			if (json.has("timezone_version"))
            {
                mTimeZoneVersion = json.getString("timezone_version");
            }

			if (json.has("is_token_valid"))
			{
				mIsTokenValid = json.getBoolean("is_token_valid");
			}

            // "data" is required. If it is missing, getJSONObject throws and the method returns
            // false, and fields read above stay set.
            JSONObject dataJson = json.getJSONObject("data");
            if (dataJson.has("mode_config")) {
                JSONObject jsobjModeConfig = dataJson.getJSONObject("mode_config");
                if (jsobjModeConfig.has("mode")) {
                    sceneMode = jsobjModeConfig.getInt("mode");
                }
                if (jsobjModeConfig.has("mode_name")) {
                    sceneModeName = jsobjModeConfig.getString("mode_name");
                }

                if (jsobjModeConfig.has("mode_schedule"))
                {
                    mode_schedule = jsobjModeConfig.getInt("mode_schedule");
                }
            }

			if (dataJson.has("urgent_time")) {
				urgent_time = dataJson.getLong("urgent_time");
			}

			if (json.has("force_upgrade")) {
				// Only the integer 1 sets forceUpgrade; any other value clears it.
				forceUpgrade = json.getInt("force_upgrade") == 1;
			}

			if (json.has("srv_maint")) {
				srv_maint = json.getString("srv_maint");
			}

			if (json.has("host_list"))
            {
                Logger.logDebugTagged("host_list", "host_list:" + json.getJSONObject("host_list"));
                // Loads the hosts into UrlConfig's shared table, then takes the first
                // user-connection entry in the form "address:port". For example, "h:9000" gives
                // mServerAddress "h" and mServerPort "9000".
                UrlConfig.loadHosts(json.getJSONObject("host_list"));
                Logger.logDebugTagged("host_list", "host_list:" + UrlConfig.hostMap.get(UrlConfig.HostType.HOST_TYPE_USER_CONNECTION));
                String szHost = (String) ((java.util.List) UrlConfig.hostMap.get(UrlConfig.HostType.HOST_TYPE_USER_CONNECTION)).get(0);
                String[] szAddress = szHost.split(":");
                mServerAddress = szAddress[0];
                mServerPort = szAddress[1];
            }

            // These keys are read after host_list, so an explicit userconn_address or
            // userconn_port replaces the value split from host_list.
            if (json.has("userconn_address"))
            {
                mServerAddress = json.getString("userconn_address");
            }

            if (json.has("userconn_port"))
            {
                mServerPort = json.getString("userconn_port");
            }

            if (json.has("propaganda_ver")) {
            	propaganda_ver = json.getLong("propaganda_ver");
			}

            if (json.has("cloud_tag_batch"))
            {
                cloud_tag_batch = json.getString("cloud_tag_batch");
            }

            if (json.has("login_cert"))
            {
                login_cert = json.getString("login_cert");
            }
            
            // The user is parsed last, and its result becomes the result of the whole parse.
            return userFromJsonObj(dataJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

        return false;
	}

    public boolean fromString(String jsonString) 
    {
    	boolean success = false;
    	try 
    	{
    		success = fromJsonObj(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }
	
	public boolean userFromJsonObj(JSONObject json)
	{
        return user.fromJsonObj(json);
	}
    
    public LoginInfo()
    {
    	this(null);
    }
    
    /**
     * When a social user is given, its type is copied into the login user's socialType; with null,
     * socialType is left unchanged.
     */
    public LoginInfo(SocialUser social_info)
    {
    	mSocialInfo = social_info;
    	if (null != social_info)
    	{
    		user.socialType = social_info.getUserType();
    	}
    }
    
    public boolean isCydedexUser()
    {
    	return user.socialType == SocialPlatform.MESAHRE;
    }
    
    public String contactEmail()
    {
    	return user.contact_email;
    }
    
    public String email()
    {
    	return user.email;
    }
    
    public String userName()
    {
    	return user.username;
    }
    
    public String nickName()
    {
    	return user.nickname;
    }
    
    public String password()
    {
    	return user.password;
    }
    
    public String userId()
    {
    	return user.id;
    }
    
    public SocialPlatform socialType()
    {
    	return user.socialType;
    }
    
    public String photoId()
    {
    	return user.photoid;
    }
    
    public String photoUrl()
    {
    	return user.photo_url;
    }
    
    public String phoneNumber()
    {
    	return user.phone_number;
    }
    
    public String phoneRegion()
    {
    	return user.phone_region;
    }
    
    /**
     * Joins region and number with a dash whenever both are non-null, even if empty: "12" and
     * "3456" give "12-3456", and two empty strings give "-". Returns null if either is null.
     */
    public String formatPhoneNum()
    {
    	if (null != user.phone_region && null != user.phone_number)
    	{
    		return String.format("%s-%s", user.phone_region, user.phone_number);
    	}
    	return null;
    }
    
    public int gender()
    {
    	return user.gender;
    }
    
    /**
     * Levels 1 to 3 map to the three location fields; any other level gives null.
     */
    public String getLocation(int level)
    {
    	String value = null;
    	switch(level)
    	{
    	case 1:
    		value = user.location_level1;
    		break;
    	case 2:
    		value = user.location_level2;
    		break;
    	case 3:
    		value = user.location_level3;
    		break;
    	default:
    		break;
    	}
    	return value;
    }
    
    public int contactStatus()
    {
    	return user.status;
    }
    
    public String about()
    {
    	return user.about;
    }
    
    /**
     * Priority is nickname, then username, then id; unlike ContactInfo.showName, there is no note
     * step.
     */
    public String showName()
    {
    	String name = null;
    	
    	if (!TextUtils.isEmpty(user.nickname))
    	{
    		name = user.nickname;
    	}
    	else if (!TextUtils.isEmpty(user.username))
    	{
    		name = user.username;
    	}
    	else {
    		name = user.id;
    	}
    	
    	return name;
    }
    
    /**
     * Copies only usable values from newInfo: strings when non-empty and ints when zero or more,
     * so blank strings or negative numbers never clear current data. For example, a newInfo.gender
     * of -1 keeps the current gender, while 0 replaces it. Password, key fields, socialType and
     * photo_url are not merged, and a null newInfo changes nothing.
     */
    public void mergeUserInfo(LoginUser newInfo)
    {
    	if (null != newInfo)
    	{
    		if (!TextUtils.isEmpty(newInfo.id)) 
    		{
    			this.user.id = newInfo.id;
    		}

    		if (!TextUtils.isEmpty(newInfo.email))
    		{
    			this.user.email = newInfo.email;
    		}

    		if (!TextUtils.isEmpty(newInfo.username))
    		{
    			this.user.username = newInfo.username;
    		}

    		if (!TextUtils.isEmpty(newInfo.nickname))
    		{
    			this.user.nickname = newInfo.nickname;
    		}

    		if (!TextUtils.isEmpty(newInfo.photoid))
    		{
    			this.user.photoid = newInfo.photoid;
    		}

    		if (newInfo.showdevice >= 0)
    		{
    			this.user.showdevice = newInfo.showdevice;
    		}

    		if (newInfo.gender >= 0)
    		{
    			this.user.gender = newInfo.gender;
    		}

    		if (!TextUtils.isEmpty(newInfo.location_level1)) 
    		{
    			this.user.location_level1 = newInfo.location_level1;
    		}

    		if (!TextUtils.isEmpty(newInfo.location_level2))
    		{
    			this.user.location_level2 = newInfo.location_level2;
    		}

    		if (!TextUtils.isEmpty(newInfo.location_level3)) 
    		{
    			this.user.location_level3 = newInfo.location_level3;
    		}

    		if (!TextUtils.isEmpty(newInfo.about)) 
    		{
    			this.user.about = newInfo.about;
    		}

    		if (!TextUtils.isEmpty(newInfo.phone_number)) 
    		{
    			this.user.phone_number = newInfo.phone_number;
    		}

    		if (!TextUtils.isEmpty(newInfo.phone_region))
    		{
    			this.user.phone_region = newInfo.phone_region;
    		}
    		
    		if (!TextUtils.isEmpty(newInfo.contact_email)) 
    		{
    			this.user.contact_email = newInfo.contact_email;
    		}
    		
    		if (newInfo.status >= 0)
    		{
    			this.user.status = newInfo.status;
    		}
    	}
    }

    public JSONObject toJsonObj()
    {
    	// Writes the user under "data" and the current UrlConfig hosts under "host_list", using
    	// the key names fromJsonObj reads. The token, token validity, scene mode, urgent time,
    	// upgrade and maintenance fields are not written.
    	JSONObject json = super.toJsonObj();
        try {
            json.put("img_address", mImageHost);
            json.put("userconn_address", mServerAddress);
            json.put("userconn_port", mServerPort);
            json.put("timezone_version", mTimeZoneVersion);
			json.put("data", user.toJsonObj());
			if (null != mSocialInfo)
			{
				json.put("social_info", mSocialInfo.toJsonObj());
			}
            json.put("host_list", UrlConfig.hostsJson());
            json.put("propaganda_ver", propaganda_ver);
            json.put("cloud_tag_batch", cloud_tag_batch);
            if (!TextUtils.isEmpty(login_cert))
            {
                json.put("login_cert", login_cert);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    
    public String toString()
    {
    	return toJsonObj().toString();
	}

}
