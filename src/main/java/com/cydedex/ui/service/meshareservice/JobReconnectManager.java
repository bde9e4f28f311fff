/*
 * Reacts to engine events and broadcasts from CydeDexJobService by reconnecting, queuing
 * auto-login attempts, or broadcasting a forced logout. MSG_RECONNECT runs tryLogin, whose
 * callback calls loadServerEngine on success or reschedules on other codes; MSG_LOGIN_TIMEOUT
 * clears the in-progress flag if no callback arrives. failCount and backoffFactor carry state
 * between events, and onDestroy clears queued messages, drops the handler and resets the
 * singleton.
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

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.prefs.DecodePrefs;
import app.util2.DateUtils;
import app.util2.NetworkUtils;

/**
 * Same auto-login and reconnect flow as ReconnectManager, but it drives CydeDexJobService through
 * loadServerEngine.
 */
public class JobReconnectManager implements CydeDexJobService.ServiceEventListener {
    /**
     * Cleared in onDestroy so the next getInstance builds a manager for whichever service it is
     * given.
     */
    private static JobReconnectManager instance;

    private final int MSG_RECONNECT = 1;
    private final int MSG_LOGIN_TIMEOUT = 2;

    /**
     * The login timeout is this times 30 / 12, so 12000 * 30 / 12 = 30000 ms.
     */
    private final int RETRY_DELAY_MS = 12000;
    private boolean mIsLogining = false;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the singleton; both
     * message kinds run there.
     */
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

    private int failCount = 0;
    private int backoffFactor = 1;
    private CydeDexJobService jobService;

    /**
     * The service argument is used only when an instance is built; later calls return the existing
     * one regardless of argument.
     */
    protected static JobReconnectManager getInstance(CydeDexJobService service) {
        synchronized (JobReconnectManager.class) {
            if (instance == null) {
                instance = new JobReconnectManager(service);
            }
        }

        return instance;
    }

    private JobReconnectManager(CydeDexJobService service) {
        this.jobService = service;
    }

    /**
     * Growth by 4 wraps to 1 past 4^3, so the factor cycles 1, 4, 16, 64, 1; 64 * 4 = 256 exceeds
     * 64.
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
     * No retry is queued on any early return. Otherwise a 30 s timeout is armed, and mIsLogining
     * takes autoLoginCurrent's return value, so a false return leaves nothing pending while the
     * timeout still fires later.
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
                // handler is null after onDestroy, so a late result is dropped.
                if (handler == null) {
                    return;
                }
                handler.removeMessages(MSG_LOGIN_TIMEOUT);
                mIsLogining = false;

                // Success loads the engine, isCode1003 codes broadcast a forced logout, code
                // 100000003 and isCode1002 codes only cancel queued reconnects, and any other code
                // retries after 12 s.
                if (ErrorCodes.isSuccess(code)) {
                    handler.removeMessages(MSG_RECONNECT);
                    jobService.loadServerEngine();
                } else if (ErrorCodes.isCode1003(code)) {
                    handler.removeMessages(MSG_RECONNECT);
                    jobService.sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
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

    protected void scheduleReconnect(int delay) {
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, delay);
    }

    /**
     * A non-negative delay is used as is, in ms. A negative one picks a random delay: with
     * key_wait_random_second on, 10 to 2999 ms in the foreground, 60000 to 79999 ms in the
     * background with FCM, 1000 to 14999 ms without; with it off, 10 ms. Each call queues another
     * message; earlier ones stay queued.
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
        if (intent.getAction().equals(BrandConfig.tokenInvalidAction)) {
            scheduleRetry(1);
        }
    }

    @Override
    public void start() {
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
            // The current factor is used before it grows, so consecutive failures wait 1 s, 4 s,
            // 16 s, 64 s, then 1 s again.
            case Z_CONN_ACC_SRV_FAILED:
            {
                failCount = 0;
                scheduleReconnect(1000 * backoffFactor);
                updateBackoff(false);
                break;
            }
            // failCount++ compares the old value, so with the default count of 4 (used when
            // hostCount returns -1) breaks with failCount 0 to 3 reload directly and the fifth, or
            // any break without a valid token, queues a random retry. failCount resets on OK,
            // disconnect, failure and token-invalid events.
            case Z_CONN_ACC_SRV_BROKEN:
            {
                int count = UrlConfig.hostCount(UrlConfig.HostType.HOST_TYPE_USER_CONNECTION);
                if (count == -1) {
                    count = 4;
                }
                if (failCount++ < count && LoginManager.hasValidToken()) {
                    jobService.loadServerEngine();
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

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        instance = null;
    }
}
