package com.cydedex.ui.service.meshareservice;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.support.util.Logger;

import account.LoginManager;

import app.notify.AlarmNotifier;
import app.prefs.UserPrefs;
import app.util2.NetworkUtils;

/**
 * JobScheduler twin of CydedexService: while its job runs it keeps the server engine connected,
 * hands every engine event and broadcast to a ServiceEventListener (JobReconnectManager, which
 * logs in again and calls loadServerEngine) and turns push alarms into notifications.
 */
public class CydeDexJobService extends JobService {
    private ServerEngine serverEngine = null;
    private GlobalObserver.OnServerObserver serverObserver = null;
    private ServiceEventListener listener;
    private boolean receiverRegistered = false;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onBroadcast(context, intent);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (NetworkUtils.isNetworkAvailable(CydeDexJobService.this)) {
                    if (LoginManager.hasValidToken()) {
                        loadServerEngine();
                    } else {
                        JobReconnectManager.getInstance(CydeDexJobService.this).scheduleRetry(200);
                    }
                } else if (serverEngine != null) {
                    serverEngine.disconnect();
                }
            }
        }
    };

    protected void loadServerEngine() {
        if (serverEngine != null && serverObserver != null) {
            serverEngine.removeObserver(serverObserver);
        }
        serverObserver = new GlobalObserver.OnServerObserver() {
            @Override
            public void onEvent(ZEventCode code, String content) {
                handleServerEvent(code, content);
            }
        };
        serverEngine = ServerEngine.initialize(LoginManager.getLoginInfo());
        serverEngine.addObserver(serverObserver);
    }

    private void handleServerEvent(ZEventCode code, String content) {
        Logger.logDebugMessage("code = " + code + " -- content = " + content);
        listener.onEngineEvent(code, content);
        switch (code) {
            case Z_RECV_PUSH_ALARM:
            case Z_RECV_PUSH_ALARM_BACK:
                if (LoginManager.getToken() != null && !UserPrefs.getUserBoolean("key_is_ignore_evdavel_push_msg", false)) {
                    AlarmNotifier.getInstance().onPushAlarm(this, PushAlarmInfo.createFromString(content));
                }
                break;
            case Z_RECV_FORCE_OFFLINE:
                sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.logDebug();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BrandConfig.tokenInvalidAction);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            ContextCompat.registerReceiver(this, networkReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        listener = JobReconnectManager.getInstance(this);
        listener.start();
        if (LoginManager.hasValidToken()) {
            loadServerEngine();
        } else if (LoginManager.isLoggedIn()) {
            JobReconnectManager.getInstance(this).scheduleRetry(-1);
        }
        // The job keeps running (and the connection with it) until the system stops it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks the scheduler to run the job again.
        return true;
    }

    @Override
    public void onDestroy() {
        if (serverEngine != null && serverObserver != null) {
            serverEngine.removeObserver(serverObserver);
        }
        serverObserver = null;
        serverEngine = null;
        if (receiverRegistered) {
            unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }
        if (listener != null) {
            listener.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Callbacks from CydeDexJobService to its reconnect logic, implemented by JobReconnectManager.
     */
    public interface ServiceEventListener {
        void start();
        void onBroadcast(Context context, Intent intent);
        void onEngineEvent(ZEventCode code, String pStr);
        void onDestroy();
    }
}
