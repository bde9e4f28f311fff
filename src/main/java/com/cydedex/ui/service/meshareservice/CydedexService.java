/*
 * Keeps a server engine connected while the user holds a valid token, and turns engine events into
 * notifications, broadcasts, preference flags and navigation messages. onCreate registers a
 * receiver for connectivity and token-invalid broadcasts and takes the ReconnectManager singleton
 * as its listener. The receiver, onStartCommand, the local binder and the manager's login callback
 * all lead to connectEngine, which attaches an observer that routes engine events into
 * handleServerEvent. Each engine event and each received broadcast goes to the listener before
 * local handling, so the manager can schedule retries. InnerCydedexService is a foreground
 * companion that checks every 30 s whether the outer service runs and binds or unbinds it;
 * InnerService stops itself from onCreate.
 */
package com.cydedex.ui.service.meshareservice;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.service.remote.CoreService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.notify.AlarmNotifier;
import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;
import app.util2.NetworkUtils;
import app.util2.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CydedexService extends Service {
    /**
     * Created lazily on the first engine event on Android 8.0 and later, then reused for the life
     * of this service instance.
     */
    private NotificationChannel notificationChannel;
    private NotificationManager notificationManager;
    /**
     * Engine and observer are set together by connectEngine and cleared together by releaseEngine;
     * the observer reference is kept so it can be removed from the engine before a replacement is
     * added.
     */
    private ServerEngine serverEngine = null;
    private GlobalObserver.OnServerObserver serverObserver = null;
    /**
     * Assigned in onCreate; the receiver and handleServerEvent call it without a null check, so it
     * must be set before either runs.
     */
    private ServiceListener listener;
    /**
     * Every intent is passed to the listener first, which handles the token-invalid action; only
     * connectivity changes are handled here.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onBroadcast(context, intent);
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // With a network, a valid token reconnects at once, and without one a login retry
                // is queued 200 ms later; losing the network disconnects the engine singleton if
                // one exists.
                if (NetworkUtils.isNetworkAvailable(CydedexService.this)) {
                    if (LoginManager.hasValidToken()) {
                        connectEngine();
                    } else {
                        ReconnectManager.getInstance(CydedexService.this).scheduleRetry(200);
                    }
                } else {
                    ServerEngine connection = ServerEngine.getInstance();
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
    };

    /**
     * Removes the observer before destroying the engine so no further event reaches this service;
     * does nothing if no engine was connected.
     */
    private void releaseEngine() {
        if (serverEngine != null) {
            serverEngine.removeObserver(serverObserver);
            ServerEngine.destroy();
            serverObserver = null;
            serverEngine = null;
        }
    }

    /**
     * Expects an integer msg_type and a content field holding a JSON object encoded as a string.
     * Types 3 to 6 each map to one navigation message code, and types 3, 5 and 6 carry the parsed
     * content; other types are ignored. Because content is parsed before the switch, even type 4
     * fails when it is missing or malformed, and the JSONException is only printed.
     */
    private void handleCommonMessage(String content) {
        try {
            JSONObject json = new JSONObject(content);
            int type = json.getInt("msg_type");
            JSONObject contentJson = new JSONObject(json.getString("content"));
            switch (type) {
                case 3:
                    NavigationHelper.openPlayer(new EventMessage(314, contentJson));
                    break;
                case 4:
                    NavigationHelper.openPlayer(new EventMessage(315));
                    break;
                case 5:
                    NavigationHelper.openPlayer(new EventMessage(330, contentJson));
                    break;
                case 6:
                    NavigationHelper.openPlayer(new EventMessage(326, contentJson));
                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for each engine event. The listener sees every code, including ones the switch ignores,
     * so reconnect bookkeeping happens before any local handling.
     */
    private void handleServerEvent(ZEventCode code, String content) {
        Logger.logDebugMessage("code = " + code + " -- content = " + content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ //Android 8.0 以上
            createNotificationChannel("11","22",NotificationManager.IMPORTANCE_HIGH);
        }
        listener.onEngineEvent(code, content);
        switch (code) {
            case Z_RECV_PUSH_ALARM:
            case Z_RECV_PUSH_ALARM_BACK:
                // Both alarm codes take this path, and an alarm is shown only while a token exists
                // and the ignore preference, default false, is unset.
                if (LoginManager.getToken() != null && !UserPrefs.getUserBoolean("key_is_ignore_evdavel_push_msg", false)) {
                    Logger.logDebugMessage("----Z_RECV_PUSH_ALARM_BACK---- ");
                    PushAlarmInfo alarm = PushAlarmInfo.createFromString(content);
                    AlarmNotifier.getInstance().onPushAlarm(this, alarm);
                }
                break;
            case Z_RECV_FORCE_OFFLINE:
                sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
                break;
            case Z_RECV_SHARE_OPERATE:
                NavigationHelper.openPlayer(new EventMessage(212));
                break;
            case Z_RECV_FRIEND_ADD:
                UserPrefs.putUserBoolean("has_new_friend", true);
                sendBroadcast(new Intent(BrandConfig.friendsListChangedAction));
                NavigationHelper.openPlayer(new EventMessage(309, true));
                break;
            case Z_CHAT_NEW_MSG:
                UserPrefs.putUserBoolean("has_unread_message", true);
                sendBroadcast(new Intent(BrandConfig.chatNewMsgAction));
                NavigationHelper.openPlayer(new EventMessage(214));
                break;
            case Z_REFRESH_DEVLIST:
                NavigationHelper.openPlayer(new EventMessage(308));
                break;
            case Z_MODE_CHANGE:
                handleModeChange(content);
                break;
            case Z_RECV_COMMON_MSG:
                handleCommonMessage(content);
                break;

        }
    }

    /**
     * Stores the mode only when the key is present; malformed JSON or a non-integer mode is
     * printed and otherwise ignored.
     */
    private void handleModeChange(String content) {
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("mode"))
                UserPrefs.putUserInt("key_current_scene_mode", json.getInt("mode"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call builds and registers a channel; later calls with other arguments do
     * nothing because the field is already set.
     */
    private void createNotificationChannel(String id, String name, int importance) {
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannel.setShowBadge(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Removing the previous observer first keeps repeated calls from the receiver, onStartCommand,
     * the binder or the manager from leaving several observers on the engine. The engine comes
     * from ServerEngine.initialize with the current login info; this method itself never calls
     * ServerEngine.destroy.
     */
    protected void connectEngine() {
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBus(EventMessage message) {
        if (message == null) {
            return;
        }
        switch (message.what) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A LocalBinder lets same-process clients such as InnerCydedexService call connectEngine
        // directly.
        return new LocalBinder();
    }

    /**
     * Android runs onCreate on the main thread, so if this is the first getInstance call, the
     * manager's handler binds to the main looper. Backoff is reset so the first failed connection
     * waits 1 s.
     */
    @Override
    public void onCreate() {
        Logger.logDebug();
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BrandConfig.tokenInvalidAction);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Not exported, so apps other than this one cannot deliver the token-invalid action to it.
        ContextCompat.registerReceiver(this, this.networkReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        EventBus.getDefault().register(this);
        listener = ReconnectManager.getInstance(this);
        listener.resetBackoff();
    }

    /**
     * Releases the engine, receiver and EventBus registration; listener.onDestroy then clears the
     * manager's queued messages and singleton, so a later onCreate builds a fresh manager.
     */
    @Override
    public void onDestroy() {
        releaseEngine();
        unregisterReceiver(networkReceiver);
        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }
        EventBus.getDefault().unregister(this);
        listener.onDestroy();
        super.onDestroy();
    }

    /**
     * A valid token with a non-null intent connects; a null intent, as on a sticky restart, does
     * not. When not logged in, checkAndStop refreshes login info and then either connects or stops
     * this service. A logged-in user without a valid token gets no action here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (LoginManager.hasValidToken() && intent != null) {
            connectEngine();
        } else if (!LoginManager.isLoggedIn()) {
            ReconnectManager.getInstance(this).checkAndStop();
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Gives same-process clients the running instance itself.
     */
    public class LocalBinder extends Binder {

        public CydedexService getService() {
            return CydedexService.this;
        }
    }

    /**
     * Foreground companion that checks whether CydedexService runs. When it does not, it binds or
     * unbinds CydedexService according to the run_after_exit preference.
     */
    public static class InnerCydedexService extends Service {

        private CydedexService service;
        /**
         * Written only by the keep-alive thread; each new binding replaces the stored one.
         */
        private CydedexConnection connection;
        private Thread aliveThread;
        /**
         * Volatile so the keep-alive thread sees the write from onDestroy and leaves both loops.
         */
        private volatile boolean running = true;

        public class CydedexConnection implements ServiceConnection {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // Binding with BIND_AUTO_CREATE creates CydedexService without onStartCommand,
                    // so connectEngine is called here. A binder of another type throws and is only
                    // logged.
                    LocalBinder localBinder = (LocalBinder)binder;
                    if (localBinder != null) {
                        service = localBinder.getService();
                        service.connectEngine();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Below Android 7.1 an extra startForeground call posts a blank notification with id
            // 10000; InnerService repeats this with the same id.
            AppUtils.startForegroundNotification(InnerCydedexService.this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                startForeground(10000, new android.app.Notification());
            }
            AppUtils.startServiceCompat(InnerCydedexService.this, new Intent(InnerCydedexService.this, InnerService.class));

            // 定时检查 CydedexService 是否在运行，未运行时按设置绑定或解绑
            aliveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The outer loop runs until the service is destroyed. Each pass waits 10 s,
                    // then opens the local socket.
                    while (running) {
                        Socket socket = null;
                        try {
                            // An interrupt from onDestroy during this or a later sleep lands in
                            // the catch, where running is already false, so the loop ends.
                            Thread.sleep(10000);
                            // If nothing accepts on the local port, the constructor throws and the
                            // catch restarts CoreService.
                            socket = new Socket("127.0.0.1", 38459);
                            socket.setTrafficClass(123);
                            OutputStream os = socket.getOutputStream();
                            PrintWriter writer = new PrintWriter(os);
                            while (running) {
                                writer.println("keep alive CydedexService$InnerCydedexService");
                                writer.flush();
                                // PrintWriter never throws on write errors, so checkError is the
                                // only sign of a broken socket; the thrown IOException reaches the
                                // catch.
                                if (writer.checkError()) {
                                    throw new IOException("keep alive write failed");
                                }

                                boolean isIMServiceLive = false;
                                // The class name literal must match CydedexService if that class
                                // is moved or renamed.
                                List<ActivityManager.RunningServiceInfo> runningServiceInfos = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
                                for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {
                                    if (serviceInfo.service.getClassName().equals("com.cydedex.ui.service.meshareservice.CydedexService")) {
                                        isIMServiceLive = true;
                                        break;
                                    }
                                }

                                if (!isIMServiceLive) {
                                    // Read on every pass, so a changed preference takes effect
                                    // within one 30 s interval.
                                    boolean isRunningAfterExit = DecodePrefs.getDecodeBoolean("run_after_exit", false);
                                    if (isRunningAfterExit) {
                                        // Each check that finds CydedexService missing binds again
                                        // with a new connection, replacing the stored one.
                                        connection = new CydedexConnection();
                                        bindService(new Intent(InnerCydedexService.this, CydedexService.class), connection, BIND_AUTO_CREATE);
                                    } else {
                                        // With the preference off, an existing binding is released
                                        // so CydedexService may stop.
                                        if (connection != null) {
                                            unbindService(connection);
                                            connection = null;
                                        }
                                    }
                                }
                                Thread.sleep(30000);
                            }
                        } catch (Exception e) {
                            // Any failure while the service runs, whether socket or binding,
                            // restarts CoreService. The loop then waits 30 s before opening the
                            // socket again.
                            if (!running) {
                                break;
                            }
                            Intent serviceIntent = new Intent(InnerCydedexService.this, CoreService.class);
                            // Stopping before starting makes CoreService start again even when it
                            // was already running.
                            stopService(serviceIntent);
                            AppUtils.startServiceCompat(InnerCydedexService.this, serviceIntent);
                            e.printStackTrace();

                            try {
                                Thread.sleep(30000);
                            } catch (InterruptedException ee) {
                                ee.printStackTrace();
                            }
                        } finally {
                            // Runs on every exit from an outer pass, including the break, so each
                            // pass opens at most one socket.
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (IOException ce) {
                                    ce.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            aliveThread.start();
        }

        /**
         * running is cleared before the interrupt so the woken thread exits rather than restarting
         * CoreService.
         */
        @Override
        public void onDestroy() {
            running = false;
            if (aliveThread != null) {
                aliveThread.interrupt();
            }
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            AppUtils.startForegroundNotification(InnerCydedexService.this);
            return START_STICKY;
        }
    }

    /**
     * Enters the foreground below Android 7.1 with the same id as InnerCydedexService, then stops
     * itself in onCreate.
     */
    public static class InnerService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                startForeground(10000, new Notification());
            }

            // 结束自己
            stopSelf();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            AppUtils.startForegroundNotification(this);
            return START_NOT_STICKY;
        }
    }

    /**
     * Callbacks from CydedexService to its reconnect logic, implemented by ReconnectManager.
     */
    public interface ServiceListener {
        public void resetBackoff();
        /**
         * Called for every engine event before handleServerEvent's own switch.
         */
        public void onEngineEvent(ZEventCode code, String message);
        public void onDestroy();
        public void onBroadcast(Context context, Intent intent);
    }
}
