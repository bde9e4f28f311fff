/*
 * Entry screen opened from an alarm notification. It wakes and shows itself over the lock screen,
 * cancels the notification whose id it is given, keeps any PushAlarmInfo, and then routes to
 * MainActivity when logged in or to StartActivity otherwise, passing the alarm info on. The same
 * handling runs for the launch intent and for intents delivered to the running activity. When
 * auto-login is started, the route is chosen later in onLoginResult.
 */
package com.cydedex.ui.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.cydedex.AppResources;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.StartActivity;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;

import app.util2.CommonUtils;

public class InformationActivity extends BaseActivity implements LoginManager.LoginCallback {

    /**
     * Set from the "alarm_info" extra and forwarded to whichever screen is opened next.
     */
    private PushAlarmInfo alarmInfo;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // These window flags let the splash layout appear over the keyguard with the screen on;
        // onDestroy clears the same set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(AppResources.layout.activity_splash);
        checkIntentExtra(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        checkIntentExtra(intent);
    }
    
    /**
     * Dismisses the alarm notification, keeps the pushed alarm and opens the main or start screen.
     */
    private void checkIntentExtra(Intent intent)
    {
        Logger.logDebugTagged("jdoe", " ---checkIntentExtra---");
        if(intent != null && intent.hasExtra("alarm_id"))
        {
            int id = intent.getIntExtra("alarm_id", 0);
            Logger.logDebugTagged("jdoe", " ---checkIntentExtra---id:" + id);
            // 0 is the default when the extra is absent, so it is treated as no notification to
            // cancel.
            if(id != 0)
            {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(id);
            }
        }
        if(intent != null && intent.hasExtra("alarm_info"))
        {
            alarmInfo = (PushAlarmInfo) intent.getSerializableExtra("alarm_info");
            Logger.logDebugTagged("jdoe", " checkIntentExtra--info:" + alarmInfo.toString());
        }
        
        // Order matters: a valid token opens the main screen at once; with no network, or when
        // autoLogin returns false, the start screen opens; when autoLogin returns true nothing
        // opens here and the result arrives through onLoginResult, since this activity is passed
        // as the callback.
        if (LoginManager.hasValidToken()) {
            openMainActivity();
        } else if (!CommonUtils.isNetworkAvailable(this)) {
            openStartActivity();
        } else if (!LoginManager.autoLogin(this)) {
            openStartActivity();
        }
    }
    
    @Override
    public void onLoginResult(int code, JSONObject data) {
        if (ErrorCodes.isSuccess(code)) {
            openMainActivity();
        } else {
            openStartActivity();
        }
    }
    
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        if (alarmInfo != null)
            intent.putExtra("alarm_info", alarmInfo);
        
        // Only this route adds FLAG_ACTIVITY_NEW_TASK; both routes clear activities above an
        // existing instance and reuse it if on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing removes this splash screen from the back stack.
        this.finish();
    }
    
    private void openStartActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        if (alarmInfo != null)
            intent.putExtra("alarm_info", alarmInfo);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        this.finish();
    }
}
