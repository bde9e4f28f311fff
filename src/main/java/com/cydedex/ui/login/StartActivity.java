/*
 * Entry screen before sign-in: it clears the activity stack, runs a looping welcome background,
 * and offers phone, email or business login and registration through sliding panels. Setup finds
 * the views, binds listeners and finally runs autoLogin, which jumps to email or phone login when
 * a stored email or phone exists. Each resume starts a zoom plus a message delayed by 3000 ms,
 * whose handler fades the front image; when the fade ends the images advance and the cycle
 * repeats, and onPause drops the pending message. Any OK result from a launched screen closes this
 * activity.
 */
package com.cydedex.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.social.SocialUser;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.settings.test.TestModeActivity;
import com.cydedex.library.base.ActivityStack;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.library.base.BaseActivity;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;

import app.prefs.DecodePrefs;

import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.ToastUtils;

public class StartActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Request codes for the launched screens. onActivityResult does not tell them apart; it only
     * checks the result code.
     */
    private static final int                    loginRequestCode    = 1;
    private static final int                    registerRequestCode = 2;
    /**
     * Holds one image for static or single-welcome brands and three otherwise. The three-image
     * case is indexed modulo 3.
     */
    private BitmapDrawable[]                    welcomeDrawables;
    private int[]                               welcomeDrawableIds;
    private ScaleAnimation                      scaleAnimation;
    private AlphaAnimation                      fadeOutAnimation;
    /**
     * The main login/register choice panel. Back and the cancel buttons return to it.
     */
    private View loginOrRegisterContainer;
    private ImageView                           backgroundView, startBgView;
    private View                                loginContainer, registerContainer;
    /**
     * Stays null unless the brand has business login, because initView looks it up only in that
     * case.
     */
    private View                                businessContainer;
    private LoadingBtn                          loginButton;
    private LoadingBtn                          registerButton;
    private TextView                            phoneLoginText, phoneRegisterText;
    private TextView                            emailLoginText, emailRegisterText;
    private View                                thirdLoginContainer;
    private TextView                            businessLoginText, personalLoginText;
    private TextView                            loginCancelText, registerCancelText;
    private TextView                            businessCancelText;
    private Dialog                              forceOfflineDialog  = null;
    private SocialUser                          socialUser          = null;
    private Animation                           slideInAnimation;
    private Animation                           slideOutAnimation;
    /**
     * Counts completed fades. The front view shows image welcomeIndex % 3 and the view behind it
     * shows the next one, so fading the front reveals the next image.
     */
    private int                                 welcomeIndex        = 0;
    /**
     * Each delayed message starts the fade of the front welcome image. startWelcomeAnimation posts
     * one 3000 ms after the zoom begins.
     */
    private Handler delayHandler    = new Handler() {

                                            @Override
                                            public void handleMessage(Message msg)
                                            {
                                                super.handleMessage(msg);
                                                fadeOutWelcome();
                                            }
                                        };
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any OK result closes this screen, whether it comes from login or from register. The
        // phone screens set OK just before opening the main or intro screen. Other results keep
        // this screen so the user can choose again.
        if (Activity.RESULT_OK == resultCode)
            finish();
    }

    @Override public void onBackPressed()
    {
        // Back first closes whichever sub-panel is open and returns to the main choice. Only from
        // the main choice does back leave the screen.
        if (View.VISIBLE != loginOrRegisterContainer.getVisibility())
        {
            if (View.VISIBLE == registerContainer.getVisibility())
                switchPanel(R.id.register_tv_cancel);
            if (View.VISIBLE == loginContainer.getVisibility())
                switchPanel(R.id.login_tv_cancel);
            // The null check covers brands without business login, for which this panel is never
            // looked up.
            if (null != businessContainer && View.VISIBLE == businessContainer.getVisibility())
                switchPanel(R.id.login_tv_cancel2);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override public void onClick(View view)
    {
        int id = view.getId();
        if (R.id.login_tv_phone == id)
        {
            // Each login or register option opens its screen and also resets the panels, so
            // returning shows the main choice.
            readyGoForResult(PhoneLoginActivity.class, loginRequestCode);
            switchPanel(R.id.login_tv_cancel);
        }
        else if (R.id.login_tv_email == id)
        {
            readyGoForResult(EmailLoginActivity.class, loginRequestCode);
            switchPanel(R.id.login_tv_cancel);
        }
        else if (R.id.register_tv_phone == id)
        {
            readyGoForResult(PhoneRegisterActivity.class, registerRequestCode);
            switchPanel(R.id.register_tv_cancel);
        }
        else if (R.id.register_tv_email == id)
        {
            readyGoForResult(EmailRegisterActivity.class, registerRequestCode);
            switchPanel(R.id.register_tv_cancel);
        }
        else if (R.id.btn_login == id)
        {
            // Simple-layout brands go straight to email login with no panels. The listed brands
            // also go to email login but reset the panel. All other brands open the login panel,
            // which is the business/personal choice when business login exists.
            if (BrandConfig.isSimpleLoginLayout()) {
                readyGoForResult(EmailLoginActivity.class, loginRequestCode);
            } else if (BrandConfig.isStaticWelcomeBrand() || BrandConfig.isSingleWelcomeBrand() || BrandConfig.isEmailLoginBrand() ||
                    BrandConfig.isDirectLoginBrand() || BrandConfig.isQuickLoginBrand()) {
                readyGoForResult(EmailLoginActivity.class, loginRequestCode);
                switchPanel(R.id.login_tv_cancel);
            } else {
                switchPanel(view.getId());
            }
        }
        else if (R.id.btn_register == id)
        {
            Log.e("aaa", "注册===");
            if (BrandConfig.isSimpleLoginLayout()) {
                // Simple-layout brands use a separate email registration screen and have no
                // register panel to reset.
                readyGoForResult(EmailRegisterActivitySmartz.class, registerRequestCode);
            } else {
                readyGoForResult(EmailRegisterActivity.class, registerRequestCode);
                switchPanel(R.id.register_tv_cancel);
            }
        }
        else if (R.id.login_tv_cancel2 == id)
        {
            switchPanel(view.getId());
        }
        else if (R.id.login_business == id)
        {
            readyGoForResult(EmailBusinessLoginActivity.class, loginRequestCode);
        }
        else if (R.id.login_personal == id)
        {
            // Choosing personal swaps the business panel for the regular login options panel.
            switchPanel(R.id.login_personal);
        }
        else if (R.id.login_tv_cancel == id || R.id.register_tv_cancel == id)
        {
            switchPanel(view.getId());
        }
        else if (R.id.iv_smart_home_life == id) {
            showTestModeDialog();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Finishes every stacked activity before this one is created, so it becomes the only
        // screen left.
        ActivityStack.finishAll();
        super.onCreate(savedInstanceState);
    }

    @Override protected void onDestroy()
    {
        // Cancels the animations and drops pending fade messages so that no welcome callback runs
        // after destruction.
        if (scaleAnimation != null)
        {
            scaleAnimation.cancel();
            scaleAnimation = null;
        }
        if (fadeOutAnimation != null)
        {
            fadeOutAnimation.cancel();
            fadeOutAnimation = null;
        }
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops the welcome cycle while hidden; onResume starts a fresh one, so repeated resumes
        // do not stack fades.
        delayHandler.removeCallbacksAndMessages(null);
        // Status-bar text is dark while paused and light while this screen is in front.
        mImmersionBar.statusBarDarkFont(true, 0.2F).init();
    }

    @Override protected void onResume()
    {
        super.onResume();
        startWelcomeAnimation();
        mImmersionBar.statusBarDarkFont(false, 0.2F).init();
    }

    private void autoLogin()
    {
        // Sets the logged-out flag every time this screen is set up.
        DecodePrefs.putDecodeBoolean("key_is_log_out", true);
        Intent intent = getIntent();
        if (null != intent && intent.hasExtra("extra_show_toast_info"))
        {
            Toast.makeText(this, intent.getStringExtra("extra_show_toast_info"), Toast.LENGTH_LONG).show();
        }

        // The panel animations are loaded here. autoLogin must therefore run before any
        // switchPanel call, including the ones made from its own branches.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_500);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_500);
        // Third-party login is shown only when the metadata flag is true; a missing flag hides it.
        thirdLoginContainer.setVisibility(CydedexApp.getMetaDataBoolean("key_is_support_third_login", false) ? View.VISIBLE : View.GONE);

        String email = LoginManager.getLoginEmail();
        String phone = LoginManager.getPhoneNumber();
        // Email takes priority: a valid stored email opens email login, and otherwise a non-empty
        // stored phone opens phone login. With neither, the user stays on the main choice.
        if (!TextUtils.isEmpty(email) && CommonUtils.isValidEmail(email))
        {
            readyGoForResult(EmailLoginActivity.class, loginRequestCode);
            switchPanel(R.id.login_tv_cancel);
        }
        else if (!TextUtils.isEmpty(phone))
        {
            readyGoForResult(PhoneLoginActivity.class, loginRequestCode);
            switchPanel(R.id.login_tv_cancel);
        }
    }

    private void bindListeners()
    {
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // The simple layout has no option panels to wire, so only the two main buttons get
        // listeners there.
        if(!BrandConfig.isSimpleLoginLayout()) {
            phoneLoginText.setOnClickListener(this);
            phoneRegisterText.setOnClickListener(this);
            emailLoginText.setOnClickListener(this);
            loginCancelText.setOnClickListener(this);
            emailRegisterText.setOnClickListener(this);
            registerCancelText.setOnClickListener(this);
        }
        // Business panel views exist only for this brand setting, matching the lookup in initView.
        if(BrandConfig.hasBusinessLogin())
        {
            businessLoginText.setOnClickListener(this);
            personalLoginText.setOnClickListener(this);
            businessCancelText.setOnClickListener(this);
        }

        // Each tap feeds showTestModeDialog, which opens its dialog only on every tenth tap.
        findViewById(R.id.iv_smart_home_life).setOnClickListener(this);//测试页面入口
    }

    private void startWelcomeAnimation() {
        // Static and single-image brands keep a still background with no zoom or fade.
        if(BrandConfig.isStaticWelcomeBrand() || BrandConfig.isSingleWelcomeBrand()) return;
        // Zooms the front image from 100% to 110% around its centre over 4000 ms. The fade is
        // posted at 3000 ms, so it starts before the zoom ends.
        scaleAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(4000);
        // Clearing, cancelling and then starting makes the zoom restart from the beginning when
        // this runs again after a fade.
        startBgView.clearAnimation();
        startBgView.setAnimation(scaleAnimation);
        scaleAnimation.cancel();
        scaleAnimation.start();
        delayHandler.sendEmptyMessageDelayed(0, 3000);
    }
    private void showForceOfflineDialog()
    {
        // Logs out before asking. The positive button only closes the dialog; any other button
        // exits the app.
        LoginManager.logout(this);
        DialogUtils.showAlertDialogResDefault(this, R.string.title_dlg_force_offline, R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which)
            {
                if (DialogInterface.BUTTON_POSITIVE == which) //OK
                {
                    return;
                }
                ActivityStack.exitApp(getApplicationContext());
            }
        });
    }

    private void switchPanel(int resId)
    {
        // Picks the panel to hide and the one to show for the given control id. Both animations
        // start before the visibility switch.
        View hideView = null, showView = null;
        if (R.id.btn_login == resId)
        {
            // With business login, Login first shows the business/personal choice; choosing
            // personal then leads to the regular login panel.
            if (BrandConfig.hasBusinessLogin())
            {
                hideView = loginOrRegisterContainer;
                showView = businessContainer;
            }
            else
            {
                hideView = loginOrRegisterContainer;
                showView = loginContainer;
            }
        }
        else if (R.id.btn_register == resId)
        {
            hideView = loginOrRegisterContainer;
            showView = registerContainer;
        }
        else if (R.id.login_tv_cancel == resId)
        {
            hideView = loginContainer;
            showView = loginOrRegisterContainer;
        }
        else if (R.id.register_tv_cancel == resId)
        {
            hideView = registerContainer;
            showView = loginOrRegisterContainer;
        }
        else if (R.id.login_tv_cancel2 == resId)
        {
            hideView = businessContainer;
            showView = loginOrRegisterContainer;
        }
        else if (R.id.login_personal == resId)
        {
            hideView = businessContainer;
            showView = loginContainer;
        }

        hideView.startAnimation(slideOutAnimation);
        showView.startAnimation(slideInAnimation);

        hideView.setVisibility(View.GONE);
        showView.setVisibility(View.VISIBLE);
    }

    /**
     * Result handler for a login attempt. Success opens the main screen and closes this one,
     * force-offline logs out and asks the user, and other codes show a toast.
     */
    final LoginManager.TimerCallback serviceCallback = new LoginManager.TimerCallback()
    {

        @Override public void onResult(int result, final JSONObject object)
        {
            dismissForceOfflineDialog();
            if (ErrorCodes.isSuccess(result)) //直接登录成功
            {
                readyGoThenKill(MainActivity.class);
                return;
            }

            if (ErrorCodes.isForceOffline(result))
                showForceOfflineDialog();
            else if (ErrorCodes.isNotSupported(result))
                ToastUtils.showShortToastRes(R.string.txt_this_feature_no_supported);
            else
                ToastUtils.showShortToast(ErrorCodes.getErrorMessage(result));
        }
    };

    /**
     * Counts taps on the test image. It returns to zero when the dialog opens, so each dialog
     * needs ten more taps.
     */
    private int passwordTapCount = 0;
    // 连续点击10次后弹出测试模式的密码输入框
    public void showTestModeDialog(){
        passwordTapCount++;
        if(passwordTapCount >= 10){
            passwordTapCount = 0;
            final EditText text = new EditText(mContext);
            // When the saved test-mode flag is set, the field is pre-filled with the accepted
            // entry.
            boolean defTestMode = DecodePrefs.getDecodeBoolean("key_is_mode_vertify",false);

            DialogUtils.showInputDialog(mContext,
                    text, "请输入密码", defTestMode ? "YOUR_TEST_MODE_PASSWORD" : "", R.string.ok, R.string.cancel, false,
                    (dialog, which) -> {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            // Only an exact match opens the test mode screen; any other text shows
                            // a wrong-password toast.
                            if(text.getText().toString().contentEquals("YOUR_TEST_MODE_PASSWORD")) {
                                startActivity(new Intent(StartActivity.this, TestModeActivity.class));
                            } else {
                                Toast.makeText(StartActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, (dialog) -> {});
        }
    }

    protected void dismissForceOfflineDialog()
    {
        if (null != forceOfflineDialog)
        {
            forceOfflineDialog.dismiss();
            forceOfflineDialog = null;
        }
    }

    @Override protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }

    @Override protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_start);

        // This only warns; setup continues while offline.
        if (!CommonUtils.isNetworkAvailable(this))
        {
            ToastUtils.showShortToastRes(R.string.tip_network_unavailable);
        }

        initView();
        bindListeners();
        // autoLogin runs last because it uses the views from initView and may switch panels.
        autoLogin();
    }
    private void initView() {
        backgroundView = findViewById(R.id.background);
        startBgView = findViewById(R.id.start_bg_view);
        loginOrRegisterContainer = findViewById(R.id.container_login_or_register);

        // In the simple layout the buttons are looked up across the whole layout rather than
        // inside the choice container.
        if (BrandConfig.isSimpleLoginLayout())
        {
            loginButton = findViewById(R.id.btn_login);
            registerButton = findViewById(R.id.btn_register);
        }
        else
        {
            loginButton = loginOrRegisterContainer.findViewById(R.id.btn_login);
            registerButton = loginOrRegisterContainer.findViewById(R.id.btn_register);
        }

        loginContainer = findViewById(R.id.container_login);
        thirdLoginContainer = findViewById(R.id.third_loging_container);
        phoneLoginText = loginContainer.findViewById(R.id.login_tv_phone);
        emailLoginText = loginContainer.findViewById(R.id.login_tv_email);
        loginCancelText = loginContainer.findViewById(R.id.login_tv_cancel);
        registerContainer = findViewById(R.id.container_register);
        phoneRegisterText = registerContainer.findViewById(R.id.register_tv_phone);
        emailRegisterText = registerContainer.findViewById(R.id.register_tv_email);
        registerCancelText = registerContainer.findViewById(R.id.register_tv_cancel);

        if (BrandConfig.hasBusinessLogin())
        {
            businessContainer = findViewById(R.id.container_login_business_personal);
            businessCancelText = businessContainer.findViewById(R.id.login_tv_cancel2);
            businessLoginText = businessContainer.findViewById(R.id.login_business);
            personalLoginText = businessContainer.findViewById(R.id.login_personal);
        }

        if(BrandConfig.isStaticWelcomeBrand() || BrandConfig.isSingleWelcomeBrand()) {
            // Static and single brands show ic_welcome_1 on both image views and use white
            // register text.
            welcomeDrawables = new BitmapDrawable[]{(BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_1)};
            backgroundView.setBackground(welcomeDrawables[0]);
            startBgView.setBackground(welcomeDrawables[0]);
            registerButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            welcomeDrawables = new BitmapDrawable[] {
                    (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_1),
                    (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_2),
                    (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_3),
            };
            // At the start welcomeIndex is 0, so the front shows image 0 and the back shows image
            // 1.
            backgroundView.setBackground(welcomeDrawables[(welcomeIndex+1)%3]);
            startBgView.setBackground(welcomeDrawables[welcomeIndex%3]);
            welcomeDrawableIds = new int[] {
                    R.drawable.ic_welcome_1,
                    R.drawable.ic_welcome_2,
                    R.drawable.ic_welcome_3
            };
        }
    }

    private void fadeOutWelcome() {
        if(BrandConfig.isStaticWelcomeBrand() || BrandConfig.isSingleWelcomeBrand())
            return;
        // Fades the front image out over 1000 ms. Fill-after keeps it transparent until
        // onAnimationEnd swaps in the next images.
        fadeOutAnimation = new AlphaAnimation(1.0f,0.0f);
        fadeOutAnimation.setDuration(1000);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Advances the cycle: for example, welcomeIndex going from 2 to 3 gives front 3 %
                // 3 = 0 and back 4 % 3 = 1, wrapping to the first image.
                welcomeIndex++;

                backgroundView.setBackground(welcomeDrawables[(welcomeIndex+1)%3]);
                startBgView.setBackground(welcomeDrawables[welcomeIndex%3]);
                // Setting a new zoom on the front view replaces the finished fade, so the new
                // front image is visible again, and a new fade is posted for 3000 ms later.
                startWelcomeAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startBgView.clearAnimation();
        startBgView.setAnimation(fadeOutAnimation);
        fadeOutAnimation.cancel();
        fadeOutAnimation.start();
    }
}
