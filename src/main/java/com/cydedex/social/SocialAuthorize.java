/*
 * Runs social sign-in for Google+ or Facebook and reports one integer result plus a payload to an
 * OnAuthorizeListener on the handler's looper. For Google+, request() without a stored account
 * only reports whether Play services are available. With an account, it fetches an OAuth token on
 * a worker thread, posts the outcome back through sendToUIThread, and on success continues into
 * the SDK's showUser flow. Facebook goes straight to showUser. onComplete copies the SDK's stored
 * token and profile into mUserInfo and posts OK or ERROR, which onCallback turns into listener
 * codes.
 */
package com.cydedex.social;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cydedex.CydedexApp;

import java.util.HashMap;

/**
 * <p>
 * SocialAuthorize.java
 * </p>
 * 社交平台的验证类
 */
@SuppressLint("HandlerLeak")
public class SocialAuthorize extends SocialHandler {

	/** gmail认证信息 */
	private SocialUser mUserInfo = null;
	/** 认证结果监听函数 */
	private OnAuthorizeListener mListener = null;
	/** gmail认证的作用域 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";
	/** gmail认证成功 */
	protected static final int CUSTOM_GOOGLE_TOKEN_SUCC = 3;
	/** gmail需要重新授权 */
	protected static final int CUSTOM_GOOGLE_REAUTHOR = 4;
	/** gmail未知问题 */
	protected static final int CUSTOM_GOOGLE_EXCEPTION = 5;

	public SocialAuthorize(SocialPlatform type, OnAuthorizeListener listener) {
		// The superclass resolves mPlatform and throws IllegalArgumentException for any type other
		// than FACEBOOK or GOOGLEPLUS.
		super(type);
		mListener = listener;

		if (mUserInfo == null)
			mUserInfo = new SocialUser(mType);
	}

	/**
	 * Storing the account first makes request() take the token-fetch path when the account is
	 * non-empty.
	 */
	public void request(String account) {
		setGoogleAccount(account);
		request();
	}

	/**
	 * Calls are ignored for Facebook instances, so the stored account stays unset there.
	 */
	public void setGoogleAccount(String account) {
		if (mType == SocialPlatform.GOOGLEPLUS)
			mUserInfo.setGoogleAccount(account);
	}

	public void request() {
		// 开始社交授权
		if (mType == SocialPlatform.GOOGLEPLUS) {
			// google+授权
			if (TextUtils.isEmpty(mUserInfo.getGoogleAccount()))
				checkGoogleService();
			else
				fetchToken();
		} else if (mType == SocialPlatform.FACEBOOK)// 开始facebook授权
			authorize();
		else if (mListener != null) {
			// 不支持的平台
			mListener.onResult(-65283, null);
		}
	}

	/**
	 * Only detaches the listener; a running token fetch or SDK call still completes and updates
	 * mUserInfo, but the listener-guarded branches then report nothing.
	 */
	public void cancel() {
		mListener = null;
	}

	public void logout() {
		mPlatform.removeAccount();
	}

	/**
	 * Builds a throwaway instance with no listener just to reach the platform's removeAccount.
	 */
	public static void logout(SocialPlatform type) {
		SocialAuthorize sl = new SocialAuthorize(type, null);
		sl.logout();
	}

	/**
	 * showUser(null) fetches the signed-in user's profile, which arrives in onComplete with
	 * ACTION_USER_INFOR; registering this object first is what routes it there.
	 */
	private void authorize() {
		mPlatform.setPlatformActionListener(this);
		mPlatform.SSOSetting(false);
		mPlatform.showUser(null);
	}

	/** 获取google登入的token值 */
	private void fetchToken() {
		// GoogleAuthUtil.getToken blocks on the network, so it runs off the calling thread and
		// hands results back through the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String token = GoogleAuthUtil.getToken(CydedexApp.getAppContext(), mUserInfo.getGoogleAccount(), SCOPE);
					mUserInfo.setAccessToken(token);
					// The first argument fills the type slot; CUSTOM_GOOGLE_TOKEN_SUCC equals
					// CALLBACK_TYPE_CUSTOM (both 3), so onCallback routes all three outcomes to
					// its custom branch and dispatches on the second argument.
					sendToUIThread(CUSTOM_GOOGLE_TOKEN_SUCC, CUSTOM_GOOGLE_TOKEN_SUCC, null);
				} catch (UserRecoverableAuthException userAuthEx) {
					userAuthEx.printStackTrace();
					// The recovery Intent is the payload so the listener, receiving code -65286,
					// can launch the consent screen.
					sendToUIThread(CUSTOM_GOOGLE_TOKEN_SUCC, CUSTOM_GOOGLE_REAUTHOR, userAuthEx.getIntent());
				} catch (Exception e) {
					e.printStackTrace();
					sendToUIThread(CUSTOM_GOOGLE_TOKEN_SUCC, CUSTOM_GOOGLE_EXCEPTION, e);
				}
			}
		}).start();
	}

	/** 检查手机是否支持google play */
	private void checkGoogleService() {
		if (mListener == null)
			return;

		// The result starts at -65284 and becomes -65285 only when Play services report SUCCESS;
		// the finally block always reports, with installStatus left at -1 if the check threw.
		int result = -65284;
		int installStatus = -1;
		try {
			installStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(CydedexApp.getAppContext());
			if (installStatus == ConnectionResult.SUCCESS)
				result = -65285;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mListener.onResult(result, installStatus);
		}
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		// Only profile completions are handled; any other action is dropped here instead of
		// reaching the base class's OK posting.
		if (action != Platform.ACTION_USER_INFOR) {
			return;
		}

		PlatformDb db = plat.getDb();
		String token = db.getToken();
		// An empty SDK token leaves any token already set by fetchToken in place.
		if (!TextUtils.isEmpty(token))
			mUserInfo.setAccessToken(token);
		mUserInfo.setUserId(db.getUserId());
		mUserInfo.setUserName(db.getUserName());
		mUserInfo.setUserIcon(db.getUserIcon());

		// A missing id, name or icon posts ERROR with a null payload, which onCallback reports as
		// -65281.
		if (TextUtils.isEmpty(mUserInfo.getUserId()) || TextUtils.isEmpty(mUserInfo.getUserName()) || TextUtils.isEmpty(mUserInfo.getUserIcon()))
			sendToUIThread(CALLBACK_TYPE_ERROR, action, null);
		else {
			String gender = db.getUserGender();
			// Empty maps to 0, "m" to 1, "f" to 2; any other value leaves the gender as it was.
			if (TextUtils.isEmpty(gender))
				mUserInfo.setUserGender(0);
			else if (gender.equals("m"))
				mUserInfo.setUserGender(1);
			else if (gender.equals("f"))
				mUserInfo.setUserGender(2);

			sendToUIThread(CALLBACK_TYPE_OK, action, mUserInfo);
		}
	}

	@Override
	protected void onCallback(int type, int action, Object res) {
		switch (type) {
		case CALLBACK_TYPE_OK:
			// Only profile and authorizing actions reach the listener; 0 carries the filled
			// SocialUser.
			if (mListener != null && (action == Platform.ACTION_USER_INFOR || action == Platform.ACTION_AUTHORIZING))
				mListener.onResult(0, res);
			break;
		case CALLBACK_TYPE_ERROR:
			if (mListener != null && (action == Platform.ACTION_USER_INFOR || action == Platform.ACTION_AUTHORIZING))
				mListener.onResult(-65281, res);
			break;
		case CALLBACK_TYPE_CANCEL:
			if (mListener != null && (action == Platform.ACTION_USER_INFOR || action == Platform.ACTION_AUTHORIZING))
				mListener.onResult(-65282, res);
			break;
		case CALLBACK_TYPE_CUSTOM:
			if (action == CUSTOM_GOOGLE_TOKEN_SUCC) {
				// A fetched Google token continues straight into the SDK profile request, even if
				// the listener was cleared by cancel().
				authorize();
			} else if (action == CUSTOM_GOOGLE_REAUTHOR) {
				if (mListener != null)
					mListener.onResult(-65286, res);
			} else if (action == CUSTOM_GOOGLE_EXCEPTION) {
				if (mListener != null)
					mListener.onResult(-65283, res);
			}
			break;
		default:
			break;
		}
	}

	public interface OnAuthorizeListener {
		void onResult(int result, Object res);
	}
}
