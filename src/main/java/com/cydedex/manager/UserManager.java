/*
 * Keeps the signed-in account for the app in the static sLoginInfo and sends every account-related
 * HTTP request: login, registration, password and profile changes, user mode, preset info and mode
 * schedules. The email, phone and social logins all build an OnLoginObserver. On success it
 * replaces sLoginInfo, marks the token valid, saves the info to an encrypted file and sends a
 * broadcast. sLoginingQueue merges repeated logins for the same account key into the one request
 * already queued. Most methods return only whether a task was queued; the server's result code
 * arrives later through the listener.
 */
package com.cydedex.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.RoomType;
import com.cydedex.data.SceneMode;
import com.cydedex.data.UserInfo;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.library.event.EventMsg;
import com.cydedex.library.event.EventMsgUtils;
import com.cydedex.net.AsyncRequest;
import com.cydedex.net.AsyncTask;
import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.social.SocialAuthorize;
import com.cydedex.social.SocialUser;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.FuncUtils;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the whole process shares one account state. Callers read it through
 * the accessors below, which return null unless IsLogin holds.
 */
public class UserManager {

	public static final String TAG = "UserManager";

	/**
	 * Current account. It stays null until a login succeeds or restoreLoginInfo loads the saved
	 * file. The logout response sets it back to null.
	 */
	protected static LoginInfo sLoginInfo = null;

	/**
	 * Maps an account key from getKey to the login observer still waiting for its response. Each
	 * login path puts the entry before it queues the request. OnLoginObserver removes it as its
	 * first step when the response arrives.
	 */
	final static HashMap<String, OnLoginObserver> sLoginingQueue = new HashMap<String, OnLoginObserver>();

	/**
	 * IsHackUser compares the signed-in email against this constant.
	 */
	private static final String HACK_USER_EMAIL = "accounts@vendor.example";


	/**
	 * Result of getPresetInfo. A list stays null when its JSON key is missing from the response.
	 */
	public static final class PresetInfoResult {
		public final int result;
		public ArrayList<RoomType> roomTypeList;
		public ArrayList<SceneMode> sceneModeList;

		public PresetInfoResult(int result) {
			this.result = result;
		}
	}

	/** 是否已登陆账户 */
	public static boolean IsLogin() {
		// Checks only that an account with a non-empty user id is held. A token that was cleared
		// or marked invalid still counts as logged in, which is why IsLoginSuccess exists.
		if (sLoginInfo != null && !TextUtils.isEmpty(sLoginInfo.userId()))
			return true;

		return false;
	}

	/** 是否已登陆账户，并登陆用户令牌有效 */
	public static boolean IsLoginSuccess() {
		// Also needs a valid, non-empty token. reqLogout and clearInvalidToken clear both, which
		// makes this false while IsLogin can stay true.
		return (IsLogin() && sLoginInfo.mIsTokenValid && !TextUtils.isEmpty(sLoginInfo.mTokenID));
	}

	/** 邮箱登陆 */
	public static boolean reqLogin(String userName, String pwd, OnUserListener l) {
		// The password is MD5-hashed before it leaves this method. The same hash is sent, stored
		// in LoginInfo and reused by auto-login, so the plain text is never kept.
		return innerLogin(userName, FuncUtils.MD5(pwd), true, l);
	}

	/** 手机登陆 */
	public static boolean reqPhoneLogin(String phoneRegion, String phoneNum, String pwd, OnUserListener l) {
		// Hashes the password the same way as reqLogin, then logs in by region and number.
		return innerPhoneLogin(phoneRegion, phoneNum, FuncUtils.MD5(pwd), true, l);
	}

	/** 社交账号登陆 */
	public static boolean reqSocialLogin(SocialUser userInfo, OnUserListener l) {
		// The SocialUser must already come from a social authorization. Its user id becomes the
		// login key.
		return innerSocialLogin(userInfo, true, l);
	}

	/** 设置用户模式 */
	public static boolean reqSetUserMode(final int userMode, final OnUserListener l) {
		// Returns false and sends nothing without a valid token. On success the chosen mode is
		// cached under "key_scene_mode". The listener gets the result code whether or not the call
		// succeeded.
		boolean reqResult = false;
		if (IsLoginSuccess()) {
			HttpParam reqParams = new HttpParam(NetDef.Url.SET_USER_CURR_MODE);
			reqParams.AddParams("tokenid", tokenID());
			reqParams.AddParams("mode", userMode);
			reqResult = HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
				@Override
				public void onHttpResult(int result, JSONObject jsonObj) {
					if (NetUtil.IsSuccess(result)) {
						UserProfile.writeInt("key_scene_mode", userMode);
					}
					if (l != null) {
						l.onResult(result);
					}
				}
			});

		}
		return reqResult;
	}

	/** 取得当前设置的模式 */
	public static boolean reqGetUserMode(final OnUserModeListener l) {
		boolean reqResult = false;
		if (IsLoginSuccess()) {
			HttpParam reqParams = new HttpParam(NetDef.Url.GET_USER_MODE);
			reqParams.AddParams("tokenid", tokenID());
			reqResult = HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
				@Override
				public void onHttpResult(int result, JSONObject jsonObj) {
					// modeItem stays null on failure or on a JSON error. The finally block calls
					// the listener exactly once with the code and whatever was parsed.
					SceneMode modeItem = null;
					try {
						if (NetUtil.IsSuccess(result)) {
							JSONObject dataObj = jsonObj.getJSONObject("data");
							int userMode = dataObj.getInt("mode");

							if (NetUtil.IsSuccess(result)) {
								UserProfile.writeInt("key_scene_mode", userMode);
							}
							modeItem = new SceneMode(userMode);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (l != null) {
							l.onResult(result, modeItem);
						}
					}
				}
			});

		}
		return reqResult;
	}

	/** 自动登陆 */
	public static boolean reqAutoLogin(OnUserListener l) {
		// Reads and decrypts the saved file on the calling thread. With no saved file, info is
		// null and innerAutoLogin returns false without calling the listener.
		LoginInfo info = innerLoadLoginInfo();
		return innerAutoLogin(info, true, l);
	}

	/** 再次登陆 */
	public static boolean tryRelogin(OnUserListener l) {
		// Logs in again with the in-memory account and its stored password hash. fromUser is false
		// because no user asked for this.
		return IsLogin() ? innerAutoLogin(sLoginInfo, false, l) : false;
	}

	/** 切换服务器登陆 */
	public static boolean tryLoginServer(String url, OnUserListener l) {
		// Sends the stored email and password hash to another login URL. If the account has no
		// email, innerLogin rejects the empty user name and this returns false.
		return (IsLogin() && !TextUtils.isEmpty(url))
				? innerLogin(url, sLoginInfo.email(), sLoginInfo.password(), false, l) : false;
	}

	/** 登出 */
	public static boolean reqLogout(final OnUserListener l) {
		// Logs out a social account from its provider first. It then queues the logout request and
		// clears the token and password locally at once. The response arrives later and clears
		// sLoginInfo. Until then IsLogin stays true and IsLoginSuccess is false.
		boolean reqResult = false;
		if (IsLogin()) {
			if (!IsCydedexUser()) {
				SocialAuthorize.logout(sLoginInfo.socialType());
			}

			HttpParam reqParams = new HttpParam(NetDef.Url.UserLogout);
			// Reads the token field directly rather than tokenID(), so the token is sent even if
			// it was already marked invalid.
			reqParams.AddParams("tokenid", sLoginInfo.mTokenID);

			HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
				@Override
				public void onHttpResult(int result, JSONObject jsonObj) {
					sLoginInfo = null;
					if (l != null) {
						l.onResult(result);
					}
				}
			});

			// These run right after the request is queued, before any response. Calls made
			// meanwhile already see no valid token.
			sLoginInfo.mTokenID = "";
			sLoginInfo.mIsTokenValid = false;
			sLoginInfo.user.password = "";
			// Saves the account with the empty token and password, so a later reqAutoLogin cannot
			// sign in with it.
			saveLoginInfo(null);

			// Sent as soon as logout starts, without waiting for the server.
			CydedexApp.getInstance().sendBroadcast(new Intent("com.evdavel.receiver.LOGOUT_SUCCESS.ACTION"));
			// Reports true once the account was present, even if the logout task could not be
			// queued.
			reqResult = true;
		}
		return reqResult;
	}

	/** 注册 */
	public static boolean reqRegister(final String email, String username, final String password, final boolean autoLogin,
			final OnUserListener l) {
		// Email and password are required; the user name is optional. After a successful register
		// with autoLogin, reqLogin runs with the plain password. The caller's listener then
		// receives the login result instead of the register result.
		boolean reqResult = false;
		if (TextUtils.isEmpty(password) || TextUtils.isEmpty(email)) {
			// invalid params
		} else {
			HttpParam reqParams = new HttpParam(NetDef.Url.UserRegister);
			reqParams.AddParams("email", email);
			if (!TextUtils.isEmpty(username)) {
				reqParams.AddParams("username", username);
			}
			reqParams.AddParams("password", FuncUtils.MD5(password));
			reqParams.AddParams("clienttype", "0");

			reqResult = HttpRequest.AddTask(reqParams, new OnCommonObserver(new OnUserListener() {
				@Override
				public void onResult(int result) {
					// On failure, or when autoLogin is false, the register result code goes
					// straight to the listener.
					if (NetUtil.IsSuccess(result) && autoLogin) {
						reqLogin(email, password, l);
					} else if (l != null) {
						l.onResult(result);
					}
				}
			}));
		}
		return reqResult;
	}

	/**
	 * 手机号码注册
	 */
	public static boolean reqPhoneRegister(final String phoneRegion, final String phoneNum, final String password,
			final String verifyCode, final boolean autoLogin, final OnUserListener l) {
		// Only region and number are checked. A successful register with autoLogin chains into
		// reqPhoneLogin, whose result reaches the listener.
		boolean reqResult = false;
		if (TextUtils.isEmpty(phoneRegion) || TextUtils.isEmpty(phoneNum)) {
			// invalid params
		} else {
			HttpParam reqParams = new HttpParam(NetDef.Url.PhoneRegister);
			reqParams.AddParams("appkey", "YOUR_APP_KEY");
			reqParams.AddParams("phone_region", phoneRegion);
			reqParams.AddParams("phone_num", phoneNum);
			reqParams.AddParams("verify_code", verifyCode);
			reqParams.AddParams("password", FuncUtils.MD5(password));
			reqParams.AddParams("clienttype", "0");
			reqParams.AddParams("version", 2);

			reqResult = HttpRequest.AddTask(reqParams, new OnCommonObserver(new OnUserListener() {
				@Override
				public void onResult(int result) {
					if (NetUtil.IsSuccess(result) && autoLogin) {
						reqPhoneLogin(phoneRegion, phoneNum, password, l);
					} else if (l != null) {
						l.onResult(result);
					}
				}
			}));
		}
		return reqResult;
	}

	/**
	 * 手机号码重置密码
	 */
	public static boolean reqResetPhonePwd(final String phoneRegion, final String phoneNum, final String verifyCode,
			final String password, final OnUserListener l) {
		// Only region and number are checked. The result goes to the listener through
		// OnCommonObserver, and no local state changes, not even the stored password hash.
		boolean reqResult = false;
		if (TextUtils.isEmpty(phoneRegion) || TextUtils.isEmpty(phoneNum)) {
			// invalid params
		} else {
			HttpParam reqParams = new HttpParam(NetDef.Url.PhoneResetPwd);
			reqParams.AddParams("appkey", "YOUR_APP_KEY");
			reqParams.AddParams("phone_region", phoneRegion);
			reqParams.AddParams("phone_num", phoneNum);
			reqParams.AddParams("verify_code", verifyCode);
			reqParams.AddParams("password", FuncUtils.MD5(password));
			reqParams.AddParams("version", 2);
			reqResult = HttpRequest.AddTask(reqParams, new OnCommonObserver(l));
		}
		return reqResult;
	}

	/** 忘记密码 */
	public static boolean reqForgetPwd(String email, OnUserListener l) {
		// Sends only the email, the UI language and the product id. Nothing local changes.
		boolean reqResult = false;
		if (TextUtils.isEmpty(email)) {
			// invalid params
		} else {
			HttpParam reqParams = new HttpParam(NetDef.Url.UserForgetPwd);
			reqParams.AddParams("email", email);
			reqParams.AddParams("language", CydedexApp.getLanguageCode());
			reqParams.AddParams("platform", BrandConfig.productId);
			reqResult = HttpRequest.AddTask(reqParams, new OnCommonObserver(l));
		}
		return reqResult;
	}

	/** 更改密码 */
	public static boolean modifyPassword(String oldPwd, String newPwd, OnUserListener l) {
		// Needs IsLogin only, not a valid token, and sends the raw mTokenID. The new hash goes to
		// OnModifyPwdObserver so the stored hash can be updated on success and auto-login keeps
		// working.
		boolean reqResult = false;
		if (!IsLogin() || TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
			// invalid params
		} else {
			HttpParam reqParams = new HttpParam(NetDef.Url.UserModifyPwd);
			String newPassword = FuncUtils.MD5(newPwd);
			reqParams.AddParams("tokenid", sLoginInfo.mTokenID);
			reqParams.AddParams("password", newPassword);
			reqParams.AddParams("oldpassword", FuncUtils.MD5(oldPwd));
			reqResult = HttpRequest.AddTask(reqParams, new OnModifyPwdObserver(l, newPassword));
		}
		return reqResult;
	}

	/** 更改个人资料 */
	public static boolean modifyProfile(UserInfo newInfo, OnUserListener l) {
		// Each field of newInfo is optional. Empty strings and negative numbers are left out of
		// the request. For example, gender -1 sends no gender, so no field can be cleared to empty
		// through this call.
		boolean reqResult = false;
		if (!IsLogin()) {
			// invalid params
		} else {
			HttpParam reqParams = new HttpParam(NetDef.Url.ModifyProfile);

			reqParams.AddParams("tokenid", tokenID());

			if (!TextUtils.isEmpty(newInfo.nickname)) {
				reqParams.AddParams("nick_name", newInfo.nickname);
			}
			if (!TextUtils.isEmpty(newInfo.photoid)) {
				reqParams.AddParams("head_id", newInfo.photoid);
			}
			if (newInfo.showdevice >= 0) {
				reqParams.AddParams("show_device", String.valueOf(newInfo.showdevice));
			}
			if (newInfo.gender >= 0) {
				reqParams.AddParams("gender", String.valueOf(newInfo.gender));
			}

			if (!TextUtils.isEmpty(newInfo.location_level1)) {
				reqParams.AddParams("location_level1", newInfo.location_level1);
			}
			if (!TextUtils.isEmpty(newInfo.location_level2)) {
				reqParams.AddParams("location_level2", newInfo.location_level2);
			}
			if (!TextUtils.isEmpty(newInfo.location_level3)) {
				reqParams.AddParams("location_level3", newInfo.location_level3);
			}
			if (!TextUtils.isEmpty(newInfo.about)) {
				reqParams.AddParams("about", newInfo.about);
			}
			// The same newInfo goes to the observer, which copies into sLoginInfo only the fields
			// that were sent here.
			reqResult = HttpRequest.AddTask(reqParams, new OnModifyProfileObserver(l, newInfo));
		}
		return reqResult;
	}

	/** 用户登陆名 */
	public static String getUserAccount() {
		// Order of choice: the email first, then the formatted phone number if both region and
		// number are set, then the social user id. Without an account, or with none of these, it
		// returns null.
		if (IsLogin()) {
			if (!TextUtils.isEmpty(email())) {
				return email();
			}

			if (!TextUtils.isEmpty(loginInfo().phoneRegion()) && !TextUtils.isEmpty(loginInfo().phoneNumber())) {
				return loginInfo().formatPhoneNum();
			}

			if ((loginInfo().mSocialInfo != null) && !TextUtils.isEmpty(loginInfo().mSocialInfo.getUserId())) {
				return loginInfo().mSocialInfo.getUserId();
			}
		}
		return null;
	}

	/** 读取保存的登陆用户名 */
	public static String getSavedUsername() {
		// Reads the saved file, not memory. It returns the email only for an account registered on
		// the platform and null for a social account.
		String userName = null;
		LoginInfo info = innerLoadLoginInfo();
		if (info != null && info.isCydedexUser()) {
			userName = info.email();
		}
		return userName;
	}

	/** 读取保存的手机号码 */
	public static String getSavedPhoneNum() {
		String phoneNum = null;
		// Same file read as getSavedUsername, returning the phone number of a platform account.
		LoginInfo info = innerLoadLoginInfo();
		if (info != null && info.isCydedexUser()) {
			phoneNum = info.phoneNumber();
		}
		return phoneNum;
	}

	/** 保存登陆信息 */
	public static void saveLoginInfo(OnSerializeListener l) {
		// Saving is asynchronous. If sLoginInfo is null, nothing is written and the listener is
		// never called.
		innerSaveLoginInfo(sLoginInfo, l);
	}

	/** 恢复登陆信息 */
	public static boolean restoreLoginInfo(final OnSerializeListener l) {
		// Runs only when no account is in memory; otherwise it returns false and never calls the
		// listener. The file is loaded on a worker and assigned in the callback. The listener runs
		// even when no saved account was found.
		boolean reqResult = false;
		if (!IsLogin()) {
			AsyncRequest.postTask(0, null, new AsyncTask() {
				@Override
				public LoginInfo onRun(int token, Object cookie) {
					return innerLoadLoginInfo();
				}

				@Override
				public void onCallback(Object result) {
					LoginInfo info = (LoginInfo) result;
					if (info != null) {
						UserManager.sLoginInfo = info;
					}
					if (l != null) {
						l.onComplete();
					}
				}
			});
			reqResult = true;
		}
		return reqResult;
	}

	/** 清除无效登陆TOKEN */
	public static void clearInvalidToken(Context context) {
		// Uses the in-memory account, or the saved file if none is loaded. It clears only the
		// token and keeps the user and password hash, so IsLogin stays true, IsLoginSuccess
		// becomes false and reqAutoLogin can still sign in.
		LoginInfo info = (sLoginInfo != null) ? sLoginInfo : innerLoadLoginInfo();
		if (info != null) {
			info.mIsTokenValid = false;
			info.mTokenID = "";
			innerSaveLoginInfo(info, null);
		}
	}

	/** 是否Hack用户 */
	public static boolean IsHackUser() {
		if (IsLogin()) {
			return sLoginInfo.email().equals(HACK_USER_EMAIL);
		}
		return false;
	}

	/** 是否本平台注册用户 */
	public static boolean IsCydedexUser() {
		if (IsLogin()) {
			// Tells an account registered on the platform apart from a social one. reqLogout and
			// innerAutoLogin branch on this.
			return sLoginInfo.isCydedexUser();
		}
		return false;
	}


	/** 取得当前登陆用户 */
	public static LoginInfo loginInfo() {
		// Returns the live shared object, so changes the caller makes to it affect the current
		// account.
		return IsLogin() ? sLoginInfo : null;
	}

	/** 取得当前登陆用户基本信息 */
	public static UserInfo currUser() {
		return IsLogin() ? sLoginInfo.user : null;
	}

	/** 取得当前登陆用户ID */
	public static String userId() {
		return IsLogin() ? sLoginInfo.userId() : null;
	}

	/** 取得当前登陆用户账户*/
	public static String email() {
		return IsLogin() ? sLoginInfo.email() : null;
	}

	/** 取得当前登陆用户密码*/
	public static String password() {
		return IsLogin() ? sLoginInfo.user.password : null;
	}

	/** 当前登陆令牌 */
	public static String tokenID() {
		// Null unless the token is valid. Requests that need a token check IsLoginSuccess first,
		// so this is non-null when they use it.
		return IsLoginSuccess() ? sLoginInfo.mTokenID : null;
	}

	/** 取得当前登陆用户区域时区版本 */
	public static String timeZoneVersion() {
		return IsLogin() ? sLoginInfo.mTimeZoneVersion : null;
	}

	/** 当前图片服务器地址 */
	public static String imageHost() {
		return IsLogin() ? sLoginInfo.mImageHost : null;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// inner methods
	// ///////////////////////////////////////////////////////////////////////////

	private static boolean innerAutoLogin(LoginInfo info, final boolean fromUser, final OnUserListener l) {
		// For a platform account it logs in by email, then by user name, then by phone if both are
		// empty, always with the stored hash. For a social account it authorizes again with the
		// provider and logs in with the new SocialUser. Any other case returns false without
		// calling the listener.
		boolean reqResult = false;
		if (info != null && info.isCydedexUser()) {
			String userName = info.email();
			if (TextUtils.isEmpty(userName)) {
				userName = info.userName();
			}

			if (TextUtils.isEmpty(userName)) {
				reqResult = innerPhoneLogin(info.phoneRegion(), info.phoneNumber(), info.password(), fromUser, l);
			} else {
				reqResult = innerLogin(userName, info.password(), fromUser, l);
			}
		} else if (info != null && info.mSocialInfo != null) {
			String socialEmail = info.mSocialInfo.getGoogleAccount();

			// Authorization is asynchronous, so true is returned before the outcome is known.
			// Result 0 is treated as success and carries the new SocialUser as the cookie. Any
			// other code goes to the listener.
			SocialAuthorize sa = new SocialAuthorize(info.socialType(), new SocialAuthorize.OnAuthorizeListener() {
				@Override
				public void onResult(int result, Object cookie) {
					if (result == 0) {
						innerSocialLogin((SocialUser) cookie, fromUser, l);
					} else if (l != null) {
						l.onResult(result);
					}
				}
			});
			sa.request(socialEmail);

			reqResult = true;
		}
		return reqResult;
	}


	/**
	 * Uses the default login URL. tryLoginServer calls the overload below with another URL.
	 */
	protected static boolean innerLogin(String userName, String md5Pwd, boolean fromUser, OnUserListener l) {
		return innerLogin(NetDef.Url.UserLogin, userName, md5Pwd, fromUser, l);
	}

	/**
	 * Rejects an empty user name or hash. If a login for the same key is already waiting, the
	 * listener joins it and true is returned without a new request.
	 */
	protected static boolean innerLogin(String url, String userName, String md5Pwd, boolean fromUser, OnUserListener l) {
		boolean reqResult = false;

		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(md5Pwd)) {
			// invalid params
		} else {
			String key = getKey(userName);
			if (checkLogining(key, l)) {
				reqResult = true;
			} else {
				HttpParam reqParams = new HttpParam(url);
				reqParams.AddParams("username", userName);
				reqParams.AddParams("password", md5Pwd);
				reqParams.AddParams("clienttype", "0");
				reqParams.AddParams("language", CydedexApp.getLanguageCode());
				reqParams.AddParams("platform", BrandConfig.productId);
				// getRawOffset is in milliseconds and ignores daylight saving. For UTC+8: 28800000
				// / 1000 = 28800 seconds.
				reqParams.AddParams("offset_second", TimeZone.getDefault().getRawOffset()/1000);

				// Gateway IP and MAC are added only on Wi-Fi. On mobile data neither key is sent.
				if (Utils.isWiFi(CydedexApp.getAppContext())) {
					reqParams.AddParams("gateway_ip", Utils.getWiFiGateway(CydedexApp.getAppContext()));
					reqParams.AddParams("gateway_mac", Utils.getWiFiGatewayMac(CydedexApp.getAppContext()));
				}

				// Sends back the previous token only if the current or saved account matches this
				// email key.
				String tokenid = previousTokenId(key, 0);
				if (!TextUtils.isEmpty(tokenid)) {
					reqParams.AddParams("tokenid", tokenid);
				}

				reqParams.AddParams("app_version", "3.1");

				OnLoginObserver callback = new OnLoginObserver(key, fromUser, l);
				// Registered before queuing, so a second login for this key made while the request
				// is pending joins this observer.
				sLoginingQueue.put(key, callback);
				reqResult = HttpRequest.AddTask(reqParams, callback);
			}
		}
		return reqResult;
	}

	/**
	 * Region and number are required; the hash is not checked here. The key has the form
	 * "phone=region-num", so region 44 and number 123 give "phone=44-123".
	 */
	private static boolean innerPhoneLogin(String region, String num, String md5Pwd, boolean fromUser,
			OnUserListener l) {
		boolean reqResult = false;

		if (TextUtils.isEmpty(region) || TextUtils.isEmpty(num)) {
			// invalid params
		} else {
			String key = getKey(region, num);
			if (checkLogining(key, l)) {
				reqResult = true;
			} else {
				HttpParam reqParams = new HttpParam(NetDef.Url.PhoneLogin);
				reqParams.AddParams("phone_region", region);
				reqParams.AddParams("phone_num", num);
				reqParams.AddParams("password", md5Pwd);
				reqParams.AddParams("clienttype", "0");
				reqParams.AddParams("language", CydedexApp.getLanguageCode());
				reqParams.AddParams("platform", BrandConfig.productId);
				reqParams.AddParams("offset_second", TimeZone.getDefault().getRawOffset()/1000);

				if (Utils.isWiFi(CydedexApp.getAppContext())) {
					reqParams.AddParams("gateway_ip", Utils.getWiFiGateway(CydedexApp.getAppContext()));
					reqParams.AddParams("gateway_mac", Utils.getWiFiGatewayMac(CydedexApp.getAppContext()));
				}

				// Type 1 makes previousTokenId compare against the phone key of the current or
				// saved account.
				String tokenid = previousTokenId(key, 1);
				if (!TextUtils.isEmpty(tokenid)) {
					reqParams.AddParams("tokenid", tokenid);
				}

				reqParams.AddParams("app_version", "3.1");

				OnLoginObserver callback = new OnLoginObserver(key, fromUser, l);
				sLoginingQueue.put(key, callback);
				reqResult = HttpRequest.AddTask(reqParams, callback);
			}
		}
		return reqResult;
	}

	/**
	 * The key comes from the social user id. The observer keeps the SocialUser so the new
	 * LoginInfo is built with it.
	 */
	private static boolean innerSocialLogin(SocialUser userInfo, boolean fromUser, OnUserListener l) {
		boolean reqResult = false;
		if (userInfo == null) {
			// invalid params
		} else {
			String key = getKey(userInfo);
			if (checkLogining(key, l)) {
				reqResult = true;
			} else {
				HttpParam reqParams = new HttpParam(NetDef.Url.OtherLogin);

				reqParams.AddParams("login_type", userInfo.getUserType().value());
				reqParams.AddParams("access_token", userInfo.getAccessToken());
				reqParams.AddParams("user_id", userInfo.getUserId());
				reqParams.AddParams("nick_name", userInfo.getUserName());
				reqParams.AddParams("client_type", "0");
				reqParams.AddParams("photo_url", userInfo.getUserIcon());
				reqParams.AddParams("gender", userInfo.getUserGender());
				reqParams.AddParams("language", CydedexApp.getLanguageCode());
				reqParams.AddParams("platform", BrandConfig.productId);
				reqParams.AddParams("offset_second", TimeZone.getDefault().getRawOffset()/1000);

				if (Utils.isWiFi(CydedexApp.getAppContext())) {
					reqParams.AddParams("gateway_ip", Utils.getWiFiGateway(CydedexApp.getAppContext()));
					reqParams.AddParams("gateway_mac", Utils.getWiFiGatewayMac(CydedexApp.getAppContext()));
				}

				// Type 2 reuses a token only if the current or saved account has social info with
				// the same user id.
				String tokenid = previousTokenId(key, 2);
				if (!TextUtils.isEmpty(tokenid)) {
					reqParams.AddParams("tokenid", tokenid);
				}

				reqParams.AddParams("app_version", "3.1");

				OnLoginObserver callback = new OnLoginObserver(key, fromUser, userInfo, l);
				sLoginingQueue.put(key, callback);
				reqResult = HttpRequest.AddTask(reqParams, callback);
			}
		}
		return reqResult;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// application logic
	// ///////////////////////////////////////////////////////////////////////////
	/** 登陆结果回调 */
	static class OnLoginObserver implements HttpRequest.OnHttpResultListener {

		/**
		 * Key removed from sLoginingQueue when the response arrives. mSocialInfo is null for email
		 * and phone logins.
		 */
		final String mKey;
		final boolean mFromUser;
		final SocialUser mSocialInfo;

		/**
		 * mListener belongs to the caller that started the login. mCallbacks holds callers that
		 * joined through checkLogining and is created on first use.
		 */
		OnUserListener mListener = null;
		ArrayList<OnUserListener> mCallbacks = null;

		public OnLoginObserver(String key, boolean fromUser, SocialUser info, OnUserListener l) {
			mKey = key;
			mFromUser = fromUser;
			mSocialInfo = info;
			mListener = l;
		}

		public OnLoginObserver(String key, boolean fromUser, OnUserListener l) {
			this(key, fromUser, null, l);
		}

		/**
		 * A null listener is ignored, so joining callers may pass none.
		 */
		public void addCallback(OnUserListener l) {
			if (l != null) {
				if (mCallbacks == null) {
					mCallbacks = new ArrayList<OnUserListener>();
				}
				mCallbacks.add(l);
			}
		}

		/**
		 * Removes the queue entry first, so a later login sends a new request. On success it
		 * builds a new LoginInfo from the JSON, replaces the account, marks the token valid,
		 * caches the scene mode and force-upgrade flag, saves and broadcasts. The finally block
		 * always notifies the first listener and then each joined one in order with the same code,
		 * even if parsing failed and the account was left unchanged.
		 */
		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			try {
				UserManager.sLoginingQueue.remove(mKey);
				if (NetUtil.IsSuccess(result)) {
					try {
						// Seeded with the SocialUser, which is null for email and phone logins,
						// before fromJsonObj fills the rest from the response.
						LoginInfo info = new LoginInfo(mSocialInfo);
						info.fromJsonObj(jsonObj);
						sLoginInfo = info;
						sLoginInfo.mIsTokenValid = true;

						UserProfile.writeInt("key_scene_mode", sLoginInfo.sceneMode);
                        UserProfile.writeBool("key_force_upgrade", sLoginInfo.forceUpgrade);
						saveLoginInfo(null);

						CydedexApp.getInstance().sendBroadcast(new Intent("com.evdavel.receiver.LOGIN_SUCCESS.ACTION"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mListener != null) {
					mListener.onResult(result);
				}
				if (mCallbacks != null) {
					for (OnUserListener l : mCallbacks) {
						l.onResult(result);
					}
				}
			}
		}
	}

	/** 通用操作回调 */
	static class OnCommonObserver implements HttpRequest.OnHttpResultListener {
		/**
		 * Passes only the result code through and ignores the response body. Used where a request
		 * changes no local state.
		 */
		OnUserListener mListener = null;

		public OnCommonObserver(OnUserListener l) {
			mListener = l;
		}

		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			if (mListener != null) {
				mListener.onResult(result);
			}
		}
	}

	/** 修改密码回调 */
	static class OnModifyPwdObserver implements HttpRequest.OnHttpResultListener {
		/**
		 * mExtra holds the new password hash. On success it replaces the stored hash and saves. If
		 * logout has already cleared sLoginInfo, the assignment throws and is caught, and the
		 * listener still gets the result.
		 */
		OnUserListener mListener = null;
		String mExtra = null;

		public OnModifyPwdObserver(OnUserListener l, String extra) {
			mListener = l;
			mExtra = extra;
		}

		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			try {
				if (NetUtil.IsSuccess(result) && !TextUtils.isEmpty(mExtra)) {
					sLoginInfo.user.password = mExtra;
					saveLoginInfo(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mListener != null) {
					mListener.onResult(result);
				}
			}
		}
	}

	/** 修改用户名回调 */
	static class OnModifyUsernameObserver implements HttpRequest.OnHttpResultListener {
		/**
		 * On success it writes mExtra as the account's user name and saves. The listener is always
		 * called in finally.
		 */
		OnUserListener mListener = null;
		String mExtra = null;

		public OnModifyUsernameObserver(OnUserListener l, String extra) {
			mListener = l;
			mExtra = extra;
		}

		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			try {
				if (NetUtil.IsSuccess(result) && !TextUtils.isEmpty(mExtra)) {
					sLoginInfo.user.username = mExtra;
					saveLoginInfo(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mListener != null) {
					mListener.onResult(result);
				}
			}
		}
	}

	/** 修改用户邮箱回调 */
	static class OnModifyEmailObserver implements HttpRequest.OnHttpResultListener {
		/**
		 * On success it writes mExtra as the account's email and saves. The listener is always
		 * called in finally.
		 */
		OnUserListener mListener = null;
		String mExtra = null;

		public OnModifyEmailObserver(OnUserListener l, String extra) {
			mListener = l;
			mExtra = extra;
		}

		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			try {
				if (NetUtil.IsSuccess(result) && !TextUtils.isEmpty(mExtra)) {
					sLoginInfo.user.email = mExtra;
					saveLoginInfo(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mListener != null) {
					mListener.onResult(result);
				}
			}
		}
	}

	/** 修改用户回调 */
	static class OnModifyProfileObserver implements HttpRequest.OnHttpResultListener {
		/**
		 * Applies the same rules as modifyProfile (empty strings and negative numbers skipped), so
		 * the local copy matches what was sent. It then saves and posts an event carrying the
		 * updated user.
		 */
		OnUserListener mListener = null;
		UserInfo mUserInfo = null;

		public OnModifyProfileObserver(OnUserListener l, UserInfo info) {
			mListener = l;
			mUserInfo = info;
		}

		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			try {
				if (NetUtil.IsSuccess(result)) {
					if (mUserInfo != null) {
						// 修改个人用户信息
						if (!TextUtils.isEmpty(mUserInfo.nickname)) {
							sLoginInfo.user.nickname = mUserInfo.nickname;
						}
						if (!TextUtils.isEmpty(mUserInfo.photoid)) {
							sLoginInfo.user.photoid = mUserInfo.photoid;
						}
						if (mUserInfo.showdevice >= 0) {
							sLoginInfo.user.showdevice = mUserInfo.showdevice;
						}
						if (mUserInfo.gender >= 0) {
							sLoginInfo.user.gender = mUserInfo.gender;
						}
						if (!TextUtils.isEmpty(mUserInfo.location_level1)) {
							sLoginInfo.user.location_level1 = mUserInfo.location_level1;
						}
						if (!TextUtils.isEmpty(mUserInfo.location_level2)) {
							sLoginInfo.user.location_level2 = mUserInfo.location_level2;
						}
						if (!TextUtils.isEmpty(mUserInfo.location_level3)) {
							sLoginInfo.user.location_level3 = mUserInfo.location_level3;
						}
						if (!TextUtils.isEmpty(mUserInfo.about)) {
							sLoginInfo.user.about = mUserInfo.about;
						}

						saveLoginInfo(null);
						EventMsgUtils
								.postEventMsg(new EventMsg(5, sLoginInfo.user));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mListener != null) {
					mListener.onResult(result);
				}
			}
		}
	}

	/** 获取个人资料回调 */
	static class OnProfileObserver implements HttpRequest.OnHttpResultListener {

		/**
		 * Only mListener is read. The parsed user is merged into the current account and saved,
		 * and the listener gets null info on failure or a parse error.
		 */
		OnGetProfileListener mListener = null;
		String mExtra = null;

		public OnProfileObserver(OnGetProfileListener l) {
			mListener = l;
		}

		@Override
		public void onHttpResult(int result, JSONObject jsonObj) {
			LoginInfo.LoginUser info = null;
			try {
				if (NetUtil.IsSuccess(result)) {
					JSONObject dataObj = jsonObj.getJSONObject("data");
					info = LoginInfo.LoginUser.createFromJson(dataObj);
					sLoginInfo.mergeUserInfo(info);
					saveLoginInfo(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mListener != null) {
					mListener.OnResult(result, info);
				}
			}
		}
	}


	/**
	 * Needs IsLogin only, unlike the mode and preset calls, which need a valid token.
	 */
	public static boolean getProfile(OnGetProfileListener l) {
		boolean reqResult = false;
		if (!IsLogin()) {
			// invalid params
		} else {
			HttpParam reqParams = new HttpParam(NetDef.Url.GetProfile);

			reqParams.AddParams("tokenid", tokenID());
			reqResult = HttpRequest.AddTask(reqParams, new OnProfileObserver(l));
		}
		return reqResult;
	}

	/**
	 * 获取用户预设信息
	 */
	public static boolean getPresetInfo(OnGetPresetInfoListener l) {
		// Calls the overload below with type value 3.
		return getPresetInfo(3, l);
	}

	/**
	 * 获取用户预设信息
	 */
	public static boolean getPresetInfo(int bitValue, OnGetPresetInfoListener l) {
		// bitValue is sent as "type". "room_info" and "mode" are parsed independently, and
		// PresetInfoResult is created only when one of them is present. The listener gets null on
		// failure or when neither key appears. Each raw array is also cached in UserProfile as a
		// string.
		final OnGetPresetInfoListener listener = l;
		boolean reqResult = false;
		if (IsLoginSuccess()) {
			HttpParam reqParams = new HttpParam(NetDef.Url.USER_PRESET_INFO);
			reqParams.AddParams("tokenid", tokenID());
			reqParams.AddParams("type", bitValue);
			reqResult = HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
				@Override
				public void onHttpResult(int result, JSONObject jsonObj) {
					PresetInfoResult presetInfo = null;
					try {
						if (NetUtil.IsSuccess(result)) {
							JSONObject dataObj = jsonObj.getJSONObject("data");

							if (dataObj.has("room_info")) {
								// 解析房间信息
								JSONArray roomArray = dataObj.getJSONArray("room_info");

								ArrayList<RoomType> roomTypeLt = new ArrayList<RoomType>();
								for (int i = 0; i < roomArray.length(); i++) {
									roomTypeLt.add(RoomType.createFromJson(roomArray.getJSONObject(i)));
								}

								if (presetInfo == null) {
									presetInfo = new PresetInfoResult(result);
								}
								presetInfo.roomTypeList = roomTypeLt;

								UserProfile.writeString("key_room_type_list", roomArray.toString());
							}

							if (dataObj.has("mode")) {
								// 解析模式信息
								JSONArray modeArray = dataObj.getJSONArray("mode");

								ArrayList<SceneMode> modeLt = new ArrayList<SceneMode>();
								for (int i = 0; i < modeArray.length(); i++) {
									modeLt.add(SceneMode.createFromJson(modeArray.getJSONObject(i)));
								}

								if (presetInfo == null) {
									presetInfo = new PresetInfoResult(result);
								}
								presetInfo.sceneModeList = modeLt;

								UserProfile.writeString("key_scene_mode_list", modeArray.toString());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (listener != null) {
							listener.onResult(result, presetInfo);
						}
					}
				}
			});
		}
		return reqResult;
	}

	/** 添加定时模式 */
	public static boolean userModeScheduleAdd(int mode, String start_time, int repeat_day,
			HttpRequest.OnHttpResultListener l) {
		// The caller's listener receives the raw response. start_time and repeat_day are sent
		// unchecked.
		boolean reqResult = false;
		if (IsLoginSuccess()) {
			HttpParam reqParams = new HttpParam(NetDef.Url.USER_MODE_SCHEDULE_ADD);
			reqParams.AddParams("tokenid", tokenID());
			reqParams.AddParams("mode", mode);
			reqParams.AddParams("start_time", start_time);
			reqParams.AddParams("repeat_day", repeat_day);
			reqResult = HttpRequest.AddTask(reqParams, l);
		}
		return reqResult;
	}

	/**
	 * Same fields as userModeScheduleAdd, plus the id of the schedule entry to change.
	 */
	public static boolean userModeScheduleSet(int mode, String start_time, int repeat_day, int id,
			HttpRequest.OnHttpResultListener l) {
		boolean reqResult = false;
		if (IsLoginSuccess()) {
			HttpParam reqParams = new HttpParam(NetDef.Url.USER_MODE_SCHEDULE_SET);
			reqParams.AddParams("tokenid", tokenID());
			reqParams.AddParams("mode", mode);
			reqParams.AddParams("start_time", start_time);
			reqParams.AddParams("repeat_day", repeat_day);
			reqParams.AddParams("id", id);
			reqResult = HttpRequest.AddTask(reqParams, l);
		}
		return reqResult;
	}

	/** 获取定时模式 */
	public static boolean userModeScheduleGet(int mode, HttpResult.OnCommonParcelableListListener<ScheduleInfo> l) {
		// Passing mode -1 sends no mode parameter. The response list is parsed into ScheduleInfo
		// objects by OnCommonParcelableListCallback.
		boolean reqResult = false;
		if (IsLoginSuccess()) {
			HttpParam reqParams = new HttpParam(NetDef.Url.USER_MODE_SCHEDULE_GET);
			reqParams.AddParams("tokenid", tokenID());
			if (-1 != mode)
				reqParams.AddParams("mode", mode);

			reqResult = HttpRequest.AddTask(reqParams, new HttpResult.OnCommonParcelableListCallback<ScheduleInfo>(ScheduleInfo.class, l));
		}
		return reqResult;
	}

	/** 删除定时模式 */
	public static boolean userModeScheduleDel(String ids, HttpRequest.OnHttpResultListener l) {
		// ids is sent as a single string, unchanged.
		boolean reqResult = false;
		if (IsLoginSuccess()) {
			HttpParam reqParams = new HttpParam(NetDef.Url.USER_MODE_SCHEDULE_DEL);
			reqParams.AddParams("tokenid", tokenID());
			reqParams.AddParams("ids", ids);
			reqResult = HttpRequest.AddTask(reqParams, l);
		}
		return reqResult;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Helper
	// /////////////////////////////////////////////////////////////////////////
	private static String getKey(String userName) {
		// The prefixes keep email, phone and social keys apart in sLoginingQueue and
		// previousTokenId, for example "email=a@b" versus "userid=a@b".
		return "email=" + userName;
	}

	private static String getKey(String region, String num) {
		return "phone=" + region + "-" + num;
	}

	private static String getKey(SocialUser userInfo) {
		return "userid=" + userInfo.getUserId();
	}

	/**
	 * If a login for this key is already waiting, the listener is added to that observer. true
	 * tells the caller to report success without sending another request.
	 */
	private static boolean checkLogining(String key, OnUserListener l) {
		boolean inLogining = false;
		if (sLoginingQueue.containsKey(key)) {
			OnLoginObserver callback = sLoginingQueue.get(key);
			callback.addCallback(l);
			inLogining = true;
		}
		return inLogining;
	}

	// type: 0 邮箱, 1 手机, 2 社交账号
	private static String previousTokenId(String key, int type) {
		// Uses the in-memory account if logged in, otherwise reads the saved file. The token is
		// returned only when that account's key for the given type equals key. Null parts
		// concatenate as "null", so a phone key built from an account without a phone never
		// matches a real number.
		LoginInfo info = IsLogin() ? sLoginInfo : innerLoadLoginInfo();
		String tokenId = null;
		if (info != null) {
			switch (type) {
				case 0: {
					if (getKey(info.email()).equals(key)) {
						tokenId = info.mTokenID;
					}
				}
				break;

				case 1: {
					String phoneKey = getKey(info.phoneRegion(), info.phoneNumber());
					if (phoneKey.equals(key)) {
						tokenId = info.mTokenID;
					}
				}
				break;

				case 2: {
					if (info.mSocialInfo != null && getKey(info.mSocialInfo).equals(key)) {
						tokenId = info.mTokenID;
					}
				}
				break;
			}
		}
		return tokenId;
	}

	private static void innerSaveLoginInfo(final LoginInfo info, final OnSerializeListener l) {
		if (info != null) {
			// info.toString() runs on the calling thread, so the text saved is the state at call
			// time. Encryption and the file write happen on the worker. A null info writes nothing
			// and never calls the listener.
			AsyncRequest.postTask(0, info.toString(), new AsyncTask() {
				@Override
				public Object onRun(int token, Object cookie) {
					String content = FuncUtils.aesEncrypt((String) cookie);
					FileUtils.writeToFiles("LOGIN_INFO2", content, false);
					return null;
				}

				@Override
				public void onCallback(Object result) {
					if (l != null) {
						l.onComplete();
					}
				}
			});
		}
	}

	private static LoginInfo innerLoadLoginInfo() {
		LoginInfo info = null;
		// A synchronous read on the calling thread. A missing or empty file yields null. Otherwise
		// the content is decrypted and parsed into a LoginInfo.
		String content = FileUtils.readFromFiles("LOGIN_INFO2");
		if (!TextUtils.isEmpty(content)) {
			String json = FuncUtils.aesDecrypt(content);
			info = LoginInfo.createFromString(json);
		}
		return info;
	}

	/**
	 * result is a server or network code; callers test it with NetUtil.IsSuccess.
	 */
	public interface OnUserListener {
		void onResult(int result);
	}

	public interface OnGetProfileListener {
		/**
		 * OnProfileObserver passes a LoginInfo.LoginUser here, or null on failure.
		 */
		void OnResult(int result, UserInfo info);
	}

	public interface OnUserModeListener {
		void onResult(int result, SceneMode mode);
	}

	public interface OnGetPresetInfoListener {
		void onResult(int result, PresetInfoResult presetInfo);
	}

	public interface OnSerializeListener {
		void onComplete();
	}

}
