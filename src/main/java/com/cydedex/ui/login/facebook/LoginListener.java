package com.cydedex.ui.login.facebook;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Outcome of a Facebook sign-in started through {@link LoginManager}.
 */
public interface LoginListener {
    void onLoginSuccess(LoginResult loginResult);

    void onCancel();

    void onError(FacebookException exception);
}
