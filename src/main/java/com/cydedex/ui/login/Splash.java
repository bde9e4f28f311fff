package com.cydedex.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.LoginInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;

import com.cydedex.library.base.ActivityStack;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.BaseAppCompatActivity;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.UrlConfig;

import app.util2.CommonUtils;
import app.util2.DisplayUtil;
import app.util2.JsonUtil;

public class Splash extends BaseActivity implements LoginManager.LoginCallback
{
    /**
     * Delay in milliseconds before each route message is handled.
     */
    private final int splashDelay = 500;
    private TextView smartHomeLifeView, copyRightView, brandCopyRightView;
    /**
     * Message 1 leads to navigateNext and message 2 to StartActivity; any other value is only
     * logged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            Logger.logDebugMessage("msg = " + msg.what);
            switch (msg.what) {
                case 1: {
                    //login
                    navigateNext();
                }
                break;
                case 2: {//start activity
                    readyGoThenKill(StartActivity.class);
                }
                break;
            }
        }
    };

    private void navigateNext() {
        // Goes to MainActivity when the guide is disabled, skipped or this is an import brand;
        // otherwise to IntroduceActivity.
        if (!BrandConfig.shouldShowAppGuide()|| BrandConfig.skipsAppGuide()|| BrandConfig.isImportBrand()) {
            readyGoThenKill(MainActivity.class);
        } else {
            readyGoThenKill(IntroduceActivity.class);
        }
    }

    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode()
    {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        Logger.logDebug();
        if (LoginManager.getLoginInfo() == null) {
            // Default hosts are loaded from a raw resource only when no login info is stored.
            UrlConfig.loadHosts(JsonUtil.readRawResource(this, AppResources.raw.default_host));
        }
        DisplayUtil.getScreenWidth(this);
        if (BrandConfig.hidesSplashCopyright() || BrandConfig.usesAlternateSplash()) {//全屏显示 闪屏

            // Android requires requestWindowFeature before setContentView, which is why this step
            // comes before the layout is chosen.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (BrandConfig.usesAlternateSplash()) {
            setContentView(AppResources.layout.activity_splash_evdavel);
        } else {
            setContentView(AppResources.layout.activity_splash);
        }
        mImmersionBar.statusBarDarkFont(true, 0.2F).init();
        smartHomeLifeView = findViewById(AppResources.id.tv_smart_home_life);
        copyRightView = (TextView) findViewById(AppResources.id.tv_copy_right);
        brandCopyRightView = findViewById(AppResources.id.tv_copy_right_cydedex);
        if (BrandConfig.hidesSplashCopyright()) {//全屏显示 闪屏 不加版权
            copyRightView.setVisibility(View.GONE);
        } else if (BrandConfig.showsBrandCopyright() || BrandConfig.showsPartnerCopyright()) {
            // 保持布局默认的版权显示
        } else {
            brandCopyRightView.setVisibility(View.GONE);
            copyRightView.setVisibility(View.VISIBLE);
        }

        if (BrandConfig.showsCustomTagline()) {
            smartHomeLifeView.setText("SafeNest");
        }
        if (BrandConfig.isWhiteLabel()) {
            smartHomeLifeView.setVisibility(View.GONE);
            brandCopyRightView.setVisibility(View.GONE);
            copyRightView.setVisibility(View.GONE);
            findViewById(AppResources.id.mIv_log).setVisibility(View.GONE);
        }

        // Posting defers the routing decision until after initViewsAndEvents has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LoginInfo loginInfo = LoginManager.getLoginInfo();
                // A stored login with an empty password counts as not logged in.
                if (loginInfo == null || TextUtils.isEmpty(loginInfo.password())) {
                    handler.sendEmptyMessageDelayed(2, splashDelay);
                    return;
                }
                if (!CommonUtils.isNetworkAvailable(Splash.this)) {
                    handler.sendEmptyMessageDelayed(2, splashDelay);
                    return;
                }
                if (LoginManager.hasValidToken()) {
                    handler.sendEmptyMessageDelayed(1, splashDelay);
                } else {
                    // When autoLogin returns true, the outcome is expected in onLoginResult.
                    // When it returns false, no attempt was made.
                    if (!LoginManager.autoLogin(Splash.this)) {
                        handler.sendEmptyMessageDelayed(2, splashDelay);
                    }
                }
            }
        });
    }

    @Override
    public void onLoginResult(int result, JSONObject data) {
        // handler is null once onDestroy has run, so a login result that arrives late is dropped.
        if (handler == null) {
            return;
        }
        if (ErrorCodes.isSuccess(result)) {
            handler.sendEmptyMessageDelayed(1, splashDelay);
        } else {
            handler.sendEmptyMessageDelayed(2, splashDelay);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (handler != null)
        {
            // Removing queued messages stops a delayed route message from launching an activity
            // after this one is destroyed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        ActivityStack.finishActivity(this);
        super.onDestroy();
    }
}
