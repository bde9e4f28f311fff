/*
 * Keeps the legacy account session alive in the background by logging in again through
 * OldPlatformLoginManager and then handing the login to OldPlatformServerEngine, whose connection
 * events it watches. A token-invalid or connectivity broadcast, a delayed handler message with
 * what == 1, or a failed, broken or token-invalid server event can each start another login
 * attempt. loginInFlight blocks a second relogin while one is waiting for its callback, and
 * retryCount caps direct reconnects before the service falls back to a fresh login. onStartCommand
 * either connects at once when the token is valid or first reloads the saved login from storage.
 */
package com.cydedex.engine.oldplatform;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.support.util.Logger;

import account.DeviceManager;

import app.http.ErrorCodes;

import app.util2.AppUtils;
import app.util2.CommonUtils;

public class OldPlatformCydedexService extends Service {

    private NotificationManager notificationManager = null;
    private OldPlatformServerEngine serverEngine = null;
    private GlobalObserver.OnServerObserver serverObserver = null;

    /**
     * Registered in onCreate and unregistered in onDestroy; it only receives the two actions added
     * to the filter there.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null or empty action is ignored.
            if (!TextUtils.isEmpty(action)) {
                Logger.logDebugMessage("action = " + action);
                if (action.equals(BrandConfig.legacyTokenInvalidAction)) {
                    Logger.logDebugTagged("robin", "----ACTION_OLD_TOKENID_INVALID--brocast- ");
                    // -1 makes scheduleRetry pick a random delay of 10 to 2999 ms instead of a
                    // fixed one.
                    scheduleRetry(-1);
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // When the network returns, this logs in again and reconnects to the server on
                    // success. When the network is lost, only the existing engine is disconnected.
                    if(CommonUtils.isNetworkAvailable(OldPlatformCydedexService.this)) {
                        attemptLogin();
                    } else {
                        // getInstance builds the singleton through initAndConnect when none
                        // exists, so this can create an engine before disconnecting it.
                        OldPlatformServerEngine engine = OldPlatformServerEngine.getInstance();
                        if (engine != null) {
                            engine.disconnect();
                        }
                    }
                }
            }
        }
    };

    /**
     * Counts direct reconnects after Z_CONN_ACC_SRV_BROKEN; every other connection event except a
     * broken one sets it back to 0.
     */
    private int retryCount = 0;
    /**
     * Message what == 1 is the only message this service uses, and it means "try a relogin";
     * scheduleRetry posts it and final login results remove any still queued.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                attemptLogin();
            }
        }
    };
    /**
     * Holds relogin's return value, so it is true only for an accepted request and goes back to
     * false in the callback; a rejected relogin sends no callback, leaving the flag false for the
     * next trigger.
     */
    private boolean loginInFlight = false;

    private void attemptLogin() {
        Logger.logDebug();
        if (!loginInFlight && CommonUtils.isNetworkAvailable(CydedexApp.getContext())) {
            loginInFlight = OldPlatformLoginManager.relogin(new OldPlatformLoginManager.ResultCallback() {

                @Override
                public void onResult(int resultCode) {
                    loginInFlight = false;
                    // Success, a 1003-class code, 0x5f5e103 and a 1002-class code all cancel
                    // queued retries, and success also connects; -3 neither cancels nor schedules
                    // anything.
                    if (ErrorCodes.isSuccess(resultCode)) {
                        handler.removeMessages(1);
                        connectServer();
                    } else if (ErrorCodes.isCode1003(resultCode)) {
                        handler.removeMessages(1);
                        // Other components are told the session was forced offline, and no retry
                        // follows.
                        sendBroadcast(new Intent(BrandConfig.legacyTokenForceOfflineAction));
                    } else if (resultCode == 0x5f5e103) {
                        handler.removeMessages(1);
                    } else if (ErrorCodes.isCode1002(resultCode)) {
                        handler.removeMessages(1);
                    } else if (resultCode != -3) {
                        // Any other failure posts message 1 after 12000 ms, which calls
                        // attemptLogin again, so such failures repeat every 12 s until a result
                        // that ends the loop.
                        scheduleRetry(12000);
                    }
                }
            });
        }
    }

    // A negative delay is replaced by a short random delay.
    private void scheduleRetry(long delayMs) {
        Logger.logDebug();
        // Math.random() * 2990.0 is in [0, 2990), and the int cast plus 10 gives 10..2999 ms; for
        // example 0.5 gives 1495 + 10 = 1505 ms.
        long delay = (delayMs < 0) ? (int) (Math.random() * 2990.0) + 10 : delayMs;
        // Earlier queued messages are not removed, so several retries can fire; loginInFlight
        // keeps them from overlapping.
        handler.sendEmptyMessageDelayed(1, delay);
    }
    /**
     * Receives events already moved to the main looper by the engine's EventHandler and passes
     * them to onServerEvent.
     */
    private class ServerEventObserver implements GlobalObserver.OnServerObserver {

        @Override
        public void onEvent(ZEventCode code, String content) {
            onServerEvent(code, content);
        }
    }

    /**
     * Tears down only when this service attached an observer, so a service that never connected
     * leaves the engine singleton alone.
     */
    private void detachServerEngine() {
        Logger.logDebug();
        if (serverEngine != null && serverObserver != null) {
            serverEngine.removeObserver(serverObserver);
            // destroy also disconnects and uninitializes ClientCore, so the next connectServer
            // builds a fresh singleton.
            OldPlatformServerEngine.destroy();
            serverObserver = null;
            serverEngine = null;
        }
    }

    /**
     * Needs a LoginInfo from memory or the saved file; without one nothing happens.
     */
    protected void connectServer() {
        Logger.logDebug();
        LoginInfo loginInfo = OldPlatformLoginManager.getLoginInfo();
        if (loginInfo != null) {
            // The previous observer is removed first so repeated calls do not deliver each event
            // twice.
            if (serverEngine != null && serverObserver != null) {
                serverEngine.removeObserver(serverObserver);
            }
            serverObserver = new ServerEventObserver();
            // An existing singleton is reused, and its connect does nothing while its state is 1
            // or 2.
            serverEngine = OldPlatformServerEngine.initAndConnect(loginInfo);
            serverEngine.addObserver(serverObserver);
        }
    }

    protected void onServerEvent(ZEventCode code, String content) {
        Logger.logDebugMessage("code = " + code + " -- content = " + content);
        switch (code) {
            case Z_CONN_ACC_SRV_OK:
                retryCount = 0;
                break;
            case Z_DISCONN_ACC_SRV_OK:
                retryCount = 0;
                break;
            case Z_CONN_ACC_SRV_FAILED:
                retryCount = 0;
                scheduleRetry(-1);
                break;
            case Z_CONN_ACC_SRV_BROKEN:
                // Reconnect directly a few times while the token is valid, then log in again.
                if ((retryCount++ < 5) && OldPlatformLoginManager.isTokenValid()) {
                    connectServer();
                    return;
                }
                scheduleRetry(-1);
                break;
            case Z_CONN_ACC_TOKEN_INVALID:
                retryCount = 0;
                scheduleRetry(-1);
                break;
        }
    }

    /**
     * Has no members; binding only hands out a new instance.
     */
    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BrandConfig.legacyTokenInvalidAction);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching the receiver.
        ContextCompat.registerReceiver(this, connectivityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        Logger.logDebug();
        // Queued retries are removed first so no attemptLogin runs after teardown.
        handler.removeMessages(1);
        detachServerEngine();
        unregisterReceiver(connectivityReceiver);
        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebug();
        AppUtils.startForegroundNotification(this);
        // A sticky restart delivers a null intent, which skips the direct connect; a logged-in
        // user whose token is invalid matches neither branch.
        if (OldPlatformLoginManager.isTokenValid() && intent != null) {
            connectServer();
        } else if (!OldPlatformLoginManager.isLoggedIn()) {
            restoreLogin();
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * refreshLoginInfo sends no callback when a login is already in memory; otherwise the saved
     * file is read through AsyncRequest, and a login without a valid token stops the service.
     */
    protected void restoreLogin() {
        OldPlatformLoginManager.refreshLoginInfo(new OldPlatformLoginManager.CompleteCallback() {

            @Override
            public void onComplete() {
                if (OldPlatformLoginManager.isTokenValid()) {
                    connectServer();
                    DeviceManager manager = DeviceManager.getInstance();
                    if (manager != null) {
                        manager.loadAllDevices(null);
                    }
                } else {
                    stopSelf();
                }
            }
        });
    }
}
