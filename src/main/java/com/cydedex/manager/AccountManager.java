package com.cydedex.manager;

import android.app.Activity;

import com.cydedex.net.NetUtil;
import com.cydedex.social.SocialUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with a social account (Facebook, Google) on the older account layer (UserManager).
 */
public final class AccountManager {

    public interface LoginResponseListener {
        /** data is {"data":{"email":...}} for the signed-in account, empty when the sign-in failed. */
        void onResult(int result, JSONObject data);
    }

    /** Forgets any sign-in still waiting for its answer, so a new one is sent. */
    public static void prepareThirdPartyLogin() {
        synchronized (UserManager.sLoginingQueue) {
            UserManager.sLoginingQueue.clear();
        }
    }

    /** The session was taken over elsewhere: its token is dropped until the user signs in again. */
    public static void onForceOffline(Activity activity) {
        UserManager.clearInvalidToken(activity);
    }

    public static boolean loginWithSocial(SocialUser user, final LoginResponseListener listener) {
        return UserManager.reqSocialLogin(user, result -> {
            JSONObject data = new JSONObject();
            if (NetUtil.IsSuccess(result)) {
                try {
                    data.put("data", new JSONObject().put("email", UserManager.email()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (listener != null) {
                listener.onResult(result, data);
            }
        });
    }
}
