/*
 * Handles engine events and broadcasts forwarded by CydedexService. A failed connection reconnects
 * after a delay that cycles through 1, 4, 16 and 64 s, a broken one reconnects directly a limited
 * number of times, and other cases queue auto-login through the handler. Successful login calls
 * connectEngine on the service, and checkAndStop lets the service stop itself when no valid token
 * remains.
 */
package com.cydedex.ui.service.meshareservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.libcore.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import org.json.JSONObject;

import account.DeviceManager;
import account.LoginManager;

import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.prefs.DecodePrefs;
import app.util2.DateUtils;
import app.util2.NetworkUtils;

/**
 * Process-wide singleton that drives auto-login and engine reconnects for CydedexService. The
 * handler is tied to the looper of the thread that first calls getInstance.
 */
public class ReconnectManager implements CydedexService.ServiceListener {
    private static ReconnectManager instance;

    /**
     * MSG_RECONNECT leads to tryLogin; MSG_LOGIN_TIMEOUT only clears mIsLogining.
     */
    private final int MSG_RECONNECT = 1;
    private final int MSG_LOGIN_TIMEOUT = 2;

    private final int RETRY_DELAY_MS = 12000;
    private boolean mIsLogining = false;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RECONNECT:
                    tryLogin();
                    break;

                case MSG_LOGIN_TIMEOUT:
                    mIsLogining = false;
                    break;
            }
        }
    };

    private CydedexService service;
    private int failCount = 0;
    private int backoffFactor = 1;

    /**
     * Only the service passed on the first call is kept; a manager built during one service
     * instance keeps it until onDestroy clears the singleton.
     */
    protected static ReconnectManager getInstance(CydedexService service) {
        synchronized (ReconnectManager.class) {
            if (instance == null) {
                instance = new ReconnectManager(service);
            }
        }

        return instance;
    }

    private ReconnectManager(CydedexService service) {
        this.service = service;
    }

    /**
     * The factor cycles 1, 4, 16, 64, then back to 1 since 256 exceeds 4^3.
     */
    private void updateBackoff(boolean reset) {
        if (reset) {
            backoffFactor = 1;
        } else {
            backoffFactor *= 4;
            if (backoffFactor > Math.pow(4, 3)) {
                backoffFactor = 1;
            }
        }
    }

    /**
     * Skips without rescheduling when the interval check fails, a login is pending, or there is no
     * network. The 30 s timeout clears mIsLogining if the callback never comes.
     */
    private void tryLogin() {
        if (!DateUtils.checkIntervalAllowed()) {
            return;
        }
        Logger.logDebugMessage("mIsLogining = " + mIsLogining);
        if (mIsLogining || !NetworkUtils.isNetworkAvailable(CydedexApp.getContext())) {
            return;
        }

        handler.sendEmptyMessageDelayed(MSG_LOGIN_TIMEOUT, RETRY_DELAY_MS * 30 / 12);
        mIsLogining = LoginManager.autoLoginCurrent(new LoginManager.LoginCallback() {
            @Override
            public void onLoginResult(int code, JSONObject content) {
                if (handler == null) {
                    return;
                }
                handler.removeMessages(MSG_LOGIN_TIMEOUT);
                mIsLogining = false;

                // Only unlisted failure codes retry, after 12 s; success connects the engine, and
                // isCode1003 codes broadcast a forced logout.
                if (ErrorCodes.isSuccess(code)) {
                    handler.removeMessages(MSG_RECONNECT);
                    service.connectEngine();
                } else if (ErrorCodes.isCode1003(code)) {
                    handler.removeMessages(MSG_RECONNECT);
                    service.sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
                } else if (code == 100000003) {
                    handler.removeMessages(MSG_RECONNECT);
                } else if (ErrorCodes.isCode1002(code)) {
                    handler.removeMessages(MSG_RECONNECT);
                } else  {
                    scheduleRetry(RETRY_DELAY_MS);
                }
            }
        });
    }

    /**
     * Called from onStartCommand when not logged in. After the asynchronous refresh, a valid token
     * connects the engine and reloads all devices; otherwise the service stops itself.
     */
    protected void checkAndStop() {
        LoginManager.refreshLoginInfo(new LoginManager.CompleteCallback() {
            @Override
            public void onComplete() {
                if (LoginManager.hasValidToken()) {
                    service.connectEngine();
                    DeviceManager manager = DeviceManager.getInstance();
                    if (manager != null) {
                        manager.loadAllDevices(null);
                    }
                } else  {
                    service.stopSelf();
                }
            }
        });
    }

    protected void scheduleReconnect(int delay) {
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, delay);
    }

    @Override
    public void resetBackoff() {
        updateBackoff(true);
    }

    @Override
    public void onEngineEvent(ZEventCode code, String pStr) {
        switch (code) {
            case Z_CONN_ACC_SRV_OK:
                failCount = 0;
                updateBackoff(true);
                break;
            case Z_DISCONN_ACC_SRV_OK:
                failCount = 0;
                break;
            case Z_CONN_ACC_SRV_FAILED:
            {
                failCount = 0;
                scheduleReconnect(1000 * backoffFactor);
                updateBackoff(false);
                break;
            }
            case Z_CONN_ACC_SRV_BROKEN:
            {
                int count = UrlConfig.hostCount(UrlConfig.HostType.HOST_TYPE_USER_CONNECTION);
                if (count == -1) {
                    count = 4;
                }
                // failCount++ tests the old value: with count 4, breaks at failCount 0 to 3
                // reconnect directly, and the next break queues a random retry.
                if (failCount++ < count && LoginManager.hasValidToken()) {
                    service.connectEngine();
                } else {
                    scheduleRetry(-1);
                }
                break;
            }
            case Z_CONN_ACC_TOKEN_INVALID:
                failCount = 0;
                scheduleRetry(1);
                break;
        }
    }

    /**
     * After this, a pending login callback sees a null handler and returns without acting.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        handler = null;
        instance = null;
    }

    /**
     * A negative delay means a random wait: 10 to 2999 ms in the foreground, 60000 to 79999 ms in
     * the background with FCM, 1000 to 14999 ms without, or 10 ms when key_wait_random_second is
     * off.
     */
    protected void scheduleRetry(long delay) {
        long random = delay;
        if (delay < 0) {
            if (DecodePrefs.getDecodeBoolean("key_wait_random_second", true)) {
                if (CydedexApp.isAppInForeground()) {
                    random = 10 + (int)(Math.random() * 2990.0);
                } else {
                    if (DecodePrefs.getDecodeBoolean("key_wait_random_second", true) && !CydedexApp.isAppInForeground() && CydedexApp.getInstance().isFcmSupported()) {
                        random = 60000 + (int)(Math.random() * 20.0 * 1000.0);
                    } else {
                        random = 1000 + (int)(Math.random() * 14.0 * 1000.0);
                    }
                }
            } else {
                random = 10;
            }
        }

        Logger.logDebugMessage("random = " + random);
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, random);
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        // Only the token-invalid action is handled here; it queues a login 1 ms later.
        if (intent.getAction().equals(BrandConfig.tokenInvalidAction)) {
            scheduleRetry(1);
        }
    }
}
