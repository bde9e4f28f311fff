/*
 * Dispatches broadcasts by action string to network, push-token and session handling. Network
 * changes either notify the server engine or store whether a network is available. A login success
 * fetches the FCM token, subscribes to a topic named after the user id, registers the token with
 * the server and resumes pending HTTP requests. An invalid token stops network activity,
 * unsubscribes from that topic and opens StartActivity, unless a login screen is already on top.
 * The "run_after_exit" preference is written false on restart and token-invalid broadcasts, and
 * restartApp reads it to decide whether to start the service.
 */
package app.notify;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.engine.ServerEngine;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.login.StartActivity;

import org.json.JSONObject;

import java.util.List;

import account.LoginManager;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.FileDownloader;
import app.http.RequestManager;
import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;
import app.util2.CommonUtils;
import app.util2.StorageUtils;

public class PushReceiver extends BroadcastReceiver {

    /**
     * Matches any lowercase "login" in the fully qualified class name, including the package, so
     * com.cydedex.ui.login.StartActivity counts.
     */
    private boolean isLoginTopActivity(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent, whose top activity is the one checked.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        // With no task info the result is false, so the token-invalid path goes on to tear down
        // and relaunch.
        if (runningTasks == null || runningTasks.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(0);
        ComponentName componentName = runningTaskInfo.topActivity;
        String className = componentName.getClassName();
        return className.contains("login");
    }

    private void restartApp(Context context) {
        // The default is true, so the service starts until a restart or token-invalid broadcast
        // has written false.
        boolean isAppRunning = DecodePrefs.getDecodeBoolean("run_after_exit", true);
        if (isAppRunning) {
            Intent i = new Intent(BrandConfig.serviceAction);
            i.setPackage(CydedexApp.getInstance().getPackageName());
            // The explicit package limits the intent to this app, and
            // FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the app even in the stopped state.
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.startService(i);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.logDebugMessage("action = " + action);
        // action must be non-null, since each branch calls equals on it.
        if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            ServerEngine moduleServer = ServerEngine.getInstance();
            // The engine is told only when an instance exists and a network is available, so RSSI
            // changes while offline are dropped.
            if ((moduleServer != null) && CommonUtils.isNetworkAvailable(context)) {
                moduleServer.onNetworkChanged();
            }
        } else if (action.equals(BrandConfig.loginSuccessAction)) {
            // Token work depends on FCM support, but resumePending below runs either way.
            if (CydedexApp.getInstance().isFcmSupported()) {
                // getToken completes asynchronously, so resumePending usually runs before the
                // token is registered.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            String token;
                            try {
                                // Task is used raw, so the result is cast. A failed or non-String
                                // result makes the callback return silently.
                                token = (String) task.getResult();
                            } catch (Exception ignore) {
                                return;
                            }
                            if (!TextUtils.isEmpty(token)) {
                                Logger.logDebugTagged("FCMIDService", "FCM tokenB  " + token);
                                String accountId = LoginManager.getUserId();
                                // With no user id the topic subscription is skipped, but the token
                                // is still registered.
                                if (!TextUtils.isEmpty(accountId)) {
                                    FirebaseMessaging.getInstance().subscribeToTopic(accountId);
                                }
                                LoginManager.registerDeviceToken(token, new HttpRequestManager.OnHttpResultListener() {
                                    @Override
                                    public void onHttpResult(int errCode, JSONObject body) {
                                        // Appends the bind outcome to test.txt in the log
                                        // directory.
                                        StorageUtils.logToFile(
                                                StorageUtils.getDirPath("/evdavel/log/") + "test.txt",
                                                "Bind FCM token result: " + (ErrorCodes.isSuccess(errCode) ? "SUCCESS" :
                                                        "Failed"));
                                        // Stored true only when the error code counts as success,
                                        // otherwise false.
                                        UserPrefs.putUserBoolean("key_is_ignore_evdavel_push_msg", ErrorCodes.isSuccess(errCode));
                                    }
                                });
                            }
                        }
                    }
                });
            }
            HttpRequestManager.resumePending();
        } else if (action.equals(BrandConfig.logoutSuccessAction)) {
            // do nothing!
        } else if (action.equals(BrandConfig.restartAction)) {
            // This stops later USER_PRESENT broadcasts from restarting the service through
            // restartApp.
            DecodePrefs.putDecodeBoolean("run_after_exit", false);
            HttpRequestManager.clearPending();
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals
                (Intent.ACTION_PACKAGE_REMOVED) || action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent
                .ACTION_SCREEN_OFF)) {
            // these system broadcasts need no handling here
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            // Only devices below Android O restart here. On O and later this broadcast does
            // nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                restartApp(context);
            }
        } else if (action.equals(BrandConfig.tokenInvalidAction)) {
            // When a login screen is already showing, teardown and relaunch are skipped, but
            // pending requests are still cleared below.
            if (!isLoginTopActivity(context)) {
                HttpRequestManager.shutdown();
                FileDownloader.stopAll();
                RequestManager.cancelAll();
                DecodePrefs.putDecodeBoolean("run_after_exit", false);
                // Unlike the login path, this is not gated on FCM support.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            String token;
                            try {
                                token = (String) task.getResult();
                            } catch (Exception ignore) {
                                return;
                            }

                            if (!TextUtils.isEmpty(token)) {
                                Logger.logDebugTagged("FCMIDService", "FCM tokenB  " + token);
                                Logger.logDebugMessage("unbind FCM token: " + token);
                                String accountId = LoginManager.getUserId();
                                if (!TextUtils.isEmpty(accountId)) {
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(accountId);
                                }
                            }
                        }
                    }
                });
                // Reuses the received intent, so its action and extras reach StartActivity.
                // NEW_TASK is needed because the start comes from a receiver context, not an
                // activity.
                intent.setClass(context, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            // Runs in both cases, whether or not a login screen was on top.
            HttpRequestManager.clearPending();
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Overwritten on every connectivity broadcast with the availability at that moment.
            DecodePrefs.putDecodeBoolean("key_network_available", CommonUtils.isNetworkAvailable(context));
        }
    }

}
