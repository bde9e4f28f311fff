package com.cydedex.ui.login.facebook;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Facebook sign-in for the third-party login screen, over the Facebook login SDK: one callback
 * manager, which the screen feeds its activity results to, and the listener it registered.
 */
public class LoginManager {

    private static LoginManager instance;

    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public void registerCallback(Activity activity, final LoginListener listener) {
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                listener.onLoginSuccess(loginResult);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                listener.onError(error);
            }
        });
    }

    /** Opens the Facebook sign-in for the public profile and e-mail. */
    public void login(Activity activity) {
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }
}
