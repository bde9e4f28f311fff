/*
 * Holds one social-login user's identity (platform, id, name, icon, access token, gender code,
 * linked Google account) and converts it to and from JSON. fromJsonObj and toJsonObj use the same
 * camelCase keys. toCacheJsonObj writes a smaller snake_case form that fromJsonObj cannot read
 * back, because it lacks the required userType key.
 */
package com.cydedex.social;

import app.model2.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialUser extends JsonModel
{

	private static final long serialVersionUID = 1L;

	/**
	 * Codes kept in userGender. GENDER_HARDSAY (0) is the default when no gender is known.
	 */
	public static final int GENDER_HARDSAY = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;

	private SocialPlatform userType;
	
	private String userId;
	/**
	 * These empty-string defaults make name, icon and token read as "" rather than null until set.
	 * userId and googleAccount start as null.
	 */
	private String userName = "";
	private String userIcon = "";
	private String accessToken = "";
	private String googleAccount =null;
	private int userGender = GENDER_HARDSAY;

	public SocialUser(SocialPlatform type)
	{
		userType = type;
	}

	/**
	 * Leaves userType null. fromJsonObj is the only other place that assigns it, since there is no
	 * setter.
	 */
	public SocialUser()
	{
	}

	/**
	 * Delegates to the inherited generic factory, passing this class as the type to build.
	 */
	public static SocialUser createFromJson(JSONObject jsonObj)
	{
		return createFromJson(SocialUser.class, jsonObj);
	}

	@Override
	public boolean fromJsonObj(JSONObject jsonObj)
	{
		// userType, userId and userName are required: if any is missing, JSONException is caught
		// and the method returns false. Fields assigned before the failing key keep their new
		// values. Optional keys that are absent leave the current values untouched.
		try
		{
			userType = SocialPlatform.valueOf(jsonObj.getInt("userType"));
			userId = jsonObj.getString("userId");
			userName = jsonObj.getString("userName");
			if(jsonObj.has("userIcon"))
				userIcon = jsonObj.getString("userIcon");
			if(jsonObj.has("accessToken"))
				accessToken = jsonObj.getString("accessToken");
			if(jsonObj.has("userGender"))
				userGender = jsonObj.getInt("userGender");
			if(jsonObj.has("googleAccount"))
				googleAccount = jsonObj.getString("googleAccount");

			return true;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getGoogleAccount() {
		return googleAccount;
	}

	public int getUserGender()
	{
		return userGender;
	}

	public String getUserIcon()
	{
		return userIcon;
	}

	public String getUserId()
	{
		return userId;
	}

	public String getUserName()
	{
		return userName;
	}

	public SocialPlatform getUserType()
	{
		return userType;
	}

	public void setAccessToken(String token)
	{
		accessToken = token;
	}

	public void setGoogleAccount(String googleAccount) {
		this.googleAccount = googleAccount;
	}

	public void setUserGender(int gender)
	{
		userGender = gender;
	}

	public void setUserIcon(String url)
	{
		userIcon = url;
	}

	public void setUserId(String id)
	{
		userId = id;
	}

	public void setUserName(String name)
	{
		userName = name;
	}

	/**
	 * Only id, name and icon are written, under snake_case keys, so platform, token, gender and
	 * Google account are not in this form.
	 */
	public JSONObject toCacheJsonObj()
	{
		JSONObject jsonObj = new JSONObject();

		try
		{
			jsonObj.put("user_id", userId);
			jsonObj.put("user_name", userName);
			jsonObj.put("user_icon", userIcon);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObj;
	}

	@Override
	public JSONObject toJsonObj()
	{
		// Adds to the object the parent class produces rather than starting from an empty one.
		JSONObject jsonObj = super.toJsonObj();

		try
		{
			jsonObj.put("userType", userType.value());
			jsonObj.put("userId", userId);
			jsonObj.put("userName", userName);
			jsonObj.put("userIcon", userIcon);
			jsonObj.put("accessToken", accessToken);
			jsonObj.put("userGender", userGender);
			// In org.json, putting a null value removes the key, so a null googleAccount is absent
			// from the output and fromJsonObj then leaves it null.
			jsonObj.put("googleAccount", googleAccount);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return jsonObj;
	}

	@Override
	public String toString()
	{
		// The string form is the full toJsonObj output, access token included.
		return toJsonObj().toString();
	}
}
