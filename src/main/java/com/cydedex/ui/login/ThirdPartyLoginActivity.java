/*
 * Signs the user into the app's account service with a Facebook or Google identity, chosen by the
 * extra_login_type intent extra. The submit button starts the chosen flow. Google returns through
 * onActivityResult with request code 1002 and fetches a token off the main thread. Facebook
 * returns through the forwarded 0xface result, the LoginListener and a Graph "me" request. Both
 * paths build a SocialUser for loginWithSocialUser, and loginCallback then opens MainActivity when
 * the server returns an email and CreateAccountForThirdLoginActivity when it does not. On a
 * force-offline code it offers to retry with the stored socialUser.
 */
package com.cydedex.ui.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.manager.AccountManager;
import app.http.ErrorCodes;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.BaseAppCompatActivity.TransitionMode;
import com.cydedex.social.SocialPlatform;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.DialogUtil;
import com.cydedex.support.util.ToastUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.facebook.LoginListener;
import com.cydedex.ui.login.facebook.LoginManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方注册登陆
 */
public class ThirdPartyLoginActivity extends BaseActivity implements View.OnClickListener {
    private LoadingBtn loginButton;
    private View signUpView;          //注册按钮
    /**
     * Shown before each server login. dismissProgressDialog closes it and nulls the field, so
     * extra dismissals do nothing.
     */
    private Dialog progressDialog = null;
    /**
     * The last user sent to the server. The OK button of the force-offline dialog resends it.
     */
    private SocialUser socialUser = null;

    /**
     * 1 starts Facebook login and 2 starts Google sign-in on submit. Any other value, including
     * the default 0 when the extra is missing, makes the button do nothing.
     */
    private int loginType = 0;

    /**
     * Built in initGoogleClient and used both for the sign-in intent and for the Plus person
     * lookup.
     */
    GoogleApiClient googleApiClient;


    /**
     * Only a successful login continues the flow. Cancel and error leave the screen unchanged and
     * show no message.
     */
    private void initFacebookLogin() {
        LoginManager.getInstance().registerCallback(this, new LoginListener() {
            @Override
            public void onLoginSuccess(LoginResult loginResult) {
                System.out.println("aaaaaaassssszzzzzzzzz0>");
                handleFacebookResult(loginResult);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {

            }
        });
    }

    /**
     * 初始化google登陆
     */

    private void initGoogleClient() {
        // The plus.login scope and the Plus API are added so onActivityResult can read the current
        // Person for gender. Email is requested along with the default sign-in.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestEmail()
                .build();
        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle.
        // Connection failures are only logged.
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.e("aaa", "----onConnectionFailed----");

            }
        }).addApi(Auth.GOOGLE_SIGN_IN_API, gso).addApi(Plus.API).build();
    }

    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // Request code 1002 sends the result to the Google branch of onActivityResult.
        startActivityForResult(signInIntent, 1002);
    }

    private void showForceOfflineDialog() {
        // AccountManager.onForceOffline runs before the dialog shows. OK retries login with the
        // stored socialUser, and cancel calls account.LoginManager.logout.
        AccountManager.onForceOffline(this);
        DialogUtil.showConfirmDialog(this, R.string.title_dlg_force_offline, R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    loginWithSocialUser(socialUser);
                } else {
                    account.LoginManager.logout(getApplicationContext());
                }
            }
        });
    }

    @Override
    protected TransitionMode getOverridePendingTransitionMode() {
        return TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        loginType = getIntFromExtra("extra_login_type", loginType);

        AccountManager.prepareThirdPartyLogin();
        setContentView(R.layout.login_activity_third_party);
        setTitle(R.string.user_authorization);
        ImageView backgroundImageView = findViewById(R.id.iv_bg_create_account_third_party);
        loginButton = findViewById(R.id.login_btn_submit);
        signUpView = findViewById(R.id.tv_sign_up_for_cydedex);
        TextView tv_new = findViewById(R.id.tv_new);

        loginButton.setOnClickListener(this);
        signUpView.setOnClickListener(this);

//sign in with google
        initGoogleClient();
        initFacebookLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("aaaaaaassssszzzzzzzzz>" + requestCode + "     >" + resultCode);
        if (requestCode == 1002) {
            // The account and the Plus person are read before isSuccess is checked. A failed
            // sign-in ends here with no dialog and no message.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            final GoogleSignInAccount account = result.getSignInAccount();
            Log.e("aaa", "account:" + account);
            final Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);
            System.out.println("aaaaaaassssszzzzzzzzz1>" + result.getStatus() + "     >" + (currentPerson != null ? currentPerson.getNickname() : null) + "    >" + (currentPerson != null ? currentPerson.getBirthday() : null));

            if (result.isSuccess()) {
                final SocialUser socialUser = new SocialUser(SocialPlatform.GOOGLEPLUS);  //初始化一个google用户
                socialUser.setUserId(account.getId());
                socialUser.setUserName(account.getDisplayName());
                socialUser.setGoogleAccount(account.getAccount().name);
                Log.e("aaa", "----url:" + account.getPhotoUrl());
                // The full photo URL is kept, including scheme, host and query.
                if (account.getPhotoUrl() != null)
                    socialUser.setUserIcon(account.getPhotoUrl().toString());
                // Maps the Person gender: 0 becomes 2, 1 stays 1, and anything else or no Person becomes 0.
                if (currentPerson == null)
                    socialUser.setUserGender(0);
                else if (currentPerson.getGender() == 0)
                    socialUser.setUserGender(2);
                else if (currentPerson.getGender() == 1)
                    socialUser.setUserGender(1);
                else
                    socialUser.setUserGender(0);
                progressDialog = DialogUtil.showLoadingDialog(this, R.string.dlg_start_wait_login);
                // GoogleAuthUtil.getToken blocks on the network, so it runs on a new thread. The
                // token becomes the user's access token, and loginWithSocialUser is called from
                // that same thread. An IOException or GoogleAuthException only dismisses the
                // dialog and shows no message.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String token = GoogleAuthUtil.getToken(CydedexApp.getAppContext(), account.getAccount().name, "oauth2:https://www.googleapis.com/auth/plus.me");
                            Log.e("aaa", "token received");
                            socialUser.setAccessToken(token);

                            loginWithSocialUser(socialUser);
                        } catch (IOException e) {
                            e.printStackTrace();
                            dismissProgressDialog();

                        } catch (GoogleAuthException e) {
                            e.printStackTrace();
                            dismissProgressDialog();
                        }

                    }
                }).start();


            }
        } else if (requestCode == 1000 || requestCode == 1001) {
            // these request codes need no handling here
        } else if (requestCode == 0xface) {
            // Forwarded to the callback manager of the LoginManager that initFacebookLogin
            // registered with.
            LoginManager.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        } else {
            // Other codes, such as the code 1 passed to readyGoForResult for
            // EmailRegisterActivity, close this screen when the result is RESULT_OK.
            if (resultCode == RESULT_OK) finish();
        }


    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_btn_submit) {
            if (loginType == 1) {
                LoginManager.getInstance().login(this);
            } else if (loginType == 2) {

                startGoogleSignIn();
            }

        } else if (v.getId() == R.id.tv_sign_up_for_cydedex) {
            readyGoForResult(EmailRegisterActivity.class, 1);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Called from loginCallback, and from the Google token thread when getToken fails.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * facebook登步骤,第一步首先获取facbook用户资料
     */
    public void handleFacebookResult(final LoginResult accessToken) {
        // Step one: a Graph "me" request with the login's access token fetches the profile
        // asynchronously. A response with an error is dropped, with no dialog and no message.
        final GraphRequest request = GraphRequest.newMeRequest(accessToken.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(final JSONObject object, GraphResponse response) {
                if (response.getError() == null) {
                    loginWithFacebookProfile(accessToken.getAccessToken(), object);
                }

            }
        });
        Bundle parameters = new Bundle();
        // loginWithFacebookProfile reads first_name and last_name from this result. The user id
        // and token come from the AccessToken instead.
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * facebook登步骤,第二步获取用户资料后去服务器登陆
     */
    private void loginWithFacebookProfile(AccessToken accessToken, JSONObject object) {
        // A null profile stops the flow before any dialog is shown.
        if (object == null) return;
        object.optString("email");
        String firstName = object.optString("first_name");
        String lastName = object.optString("last_name");
        String userImage = null;
        // The icon is the current Profile's 100x100 picture URI, or null when no Profile is
        // loaded.
        if (Profile.getCurrentProfile() != null) {
            userImage = Profile.getCurrentProfile().getProfilePictureUri(100, 100).toString();
        }
        SocialUser socialUser = new SocialUser(SocialPlatform.FACEBOOK);
        socialUser.setUserId(accessToken.getUserId());
        socialUser.setAccessToken(accessToken.getToken());
        // Only the first name becomes the user name. The last name is only logged.
        socialUser.setUserName(firstName);
        socialUser.setUserIcon(userImage);
        Log.e("aaa", "Step01  --  ID  \u662f   " + accessToken.getUserId());
        Log.e("aaa", "Step01  --  Token received");
        Log.e("aaa", "Step01  --  \u540d\u5b57\u662f   " + firstName);
        Log.e("aaa", "Step01  --  \u59d3\u6c0f\u662f   " + lastName);
        Log.e("aaa", "Step01  --  \u5934\u50cf\u662f   " + userImage);
        // The dialog is shown right before the server call so that loginCallback can dismiss it.
        progressDialog = DialogUtil.showLoadingDialog(this, R.string.dlg_start_wait_login);
        loginWithSocialUser(socialUser);
    }


    /**
     * 返回值错误码处理
     */
    final AccountManager.LoginResponseListener loginCallback = new AccountManager.LoginResponseListener() {
        @Override
        public void onResult(int rsp, JSONObject data) {
            // The dialog is dismissed first on every response, success or failure.
            dismissProgressDialog();
            System.out.println("11111111111111111sdsasd>result=" + rsp + "  " + data.toString());
            Log.e("aaa", "result=" + rsp + "  " + data.toString());
            if (ErrorCodes.isSuccess(rsp)) {

                Log.e("aaa", "\u767b\u5f55=========================000");

                // On success the target depends on data.data.email. A non-empty string opens
                // MainActivity. A missing data object, a missing or empty email, or a
                // JSONException opens CreateAccountForThirdLoginActivity, and the finally block
                // makes that choice even after an exception. For example, {"data":{}} leads to the
                // account creation screen.
                String email = null;
                try {
                    if (data != null && data.has("data")) {
                        JSONObject jsonObject = data.getJSONObject("data");
                        if (jsonObject != null && jsonObject.has("email"))
                            email = jsonObject.getString("email");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                } finally {
                    if (!TextUtils.isEmpty(email))
                        readyGoThenKill(MainActivity.class);
                    else
                        readyGoThenKill(CreateAccountForThirdLoginActivity.class);
                }


            } else {



                // Force-offline shows the retry dialog, not-supported shows a fixed toast, and any
                // other code shows the message ErrorCodes maps it to.
                if (ErrorCodes.isForceOffline(rsp)) {
                    showForceOfflineDialog();
                } else if (ErrorCodes.isNotSupported(rsp)) {
                    ToastUtil.showToast(R.string.txt_this_feature_no_supported);
                } else {
                    ToastUtil.showMessage(ErrorCodes.getErrorMessage(rsp));
                }
            }
        }
    };

    /**
     * 使用第三方账号登录
     */
    private void loginWithSocialUser(SocialUser socialUser) {
        // Stored first so the force-offline dialog can resend the same user. The server result
        // arrives in loginCallback.
        this.socialUser = socialUser;
        AccountManager.loginWithSocial(socialUser, loginCallback);
    }


}
