/*
 * Runs a bound Android service that goes into the foreground on each start command and owns a
 * TimerManager, whose timers are all cancelled when the service is destroyed. The binder and timer
 * are created in onCreate, so they exist only after the system has created the service. A message
 * handler removes a finished timer item and stops the service once no timers remain, if stopOnIdle
 * is set.
 */
package com.cydedex.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cydedex.support.util.Logger;
import app.util2.AppUtils;
import com.cydedex.support.util.TimerManager;

public class IrrigationService extends Service {

    private TimerManager timer;
    private ServiceBinder binder;

    /**
     * 判断是否在空闲状态下停止服务
     */
    private boolean stopOnIdle = false;

    public class ServiceBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // ServiceBinder has no members, so a bound client gets only the connection.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new ServiceBinder();
        timer = new TimerManager();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("IrrigationService -- onDestroy()");
        // The check skips cancelling when no timer was ever created.
        if (null != timer) {
            timer.cancelAll();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start request, not only the first one.
        AppUtils.startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    public IrrigationService() {
        // The handler is created but not kept
        new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message code 1 carries a TimerManager.TimerItem in obj; other codes are
                    // ignored.
                    case 1:
                        TimerManager.TimerItem info = (TimerManager.TimerItem) msg.obj;
                        timer.removeTimer(info);
                        Logger.info("IrrigationService -- mTimer.getTimerMapKeys().size() = " + timer.getTimerMapKeys().size());
                        // With stopOnIdle false, the service keeps running after its last timer is
                        // removed.
                        if (0 == timer.getTimerMapKeys().size() && stopOnIdle) {
                            stopSelf();
                        }
                        break;
                }
            }
        };
    }

}
