/*
 * Keeps a client connection to the old platform's server engine alive and restores it after token,
 * network or connection trouble. The constructor either connects at once or refreshes login info
 * first. Broadcasts for token-invalid and connectivity changes call into the relogin and
 * disconnect paths. connectOldPlatform relogs in and, on success, connectServer registers an
 * observer whose events flow into onServerEvent, which reconnects directly or queues a delayed
 * relogin through reconnectHandler. The connecting flag, retryCount and the current
 * engine/observer pair are state shared across these callbacks.
 */
package app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.engine.oldplatform.OldPlatformLoginManager;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import account.DeviceManager;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.prefs.UserPrefs;
import app.util2.CommonUtils;

public class OldPlatformReceiver extends BroadcastReceiver {

    private final String logTag = "OldMeshareReceiver2";
    private Context context;
    private boolean connecting;
    private OldPlatformServerEngine serverEngine;
    private GlobalObserver.OnServerObserver serverObserver;
    private int retryCount;

    /**
     * Only reconnectWhat is handled by reconnectHandler. retryDelay is 12 000 ms and is used after
     * a relogin result that no other branch matches.
     */
    private final int reconnectWhat = 1;
    private final int ackWhat = 2;
    private final int retryDelay = 12 * 1000;

    private Handler reconnectHandler;
    {
        serverEngine = null;
        serverObserver = null;
        retryCount = 0;
        // A no-argument Handler binds to the Looper of the thread that constructs the receiver.
        // Each delayed reconnectWhat message becomes one connectOldPlatform call on that thread.
        reconnectHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == reconnectWhat) {
                    connectOldPlatform();
                }
            }
        };
        connecting = false;
    }

    /**
     * Stores the integer "mode" from a JSON payload, so {"mode":2} saves 2. A payload without
     * "mode" leaves the preference unchanged, and malformed JSON is only printed.
     */
    private void applySceneMode(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (json.has("mode")) {
                int sceneMode = json.getInt("mode");
                UserPrefs.putUserInt("key_current_scene_mode", sceneMode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * There are three starting cases. A valid token connects now. A logged-out state refreshes
     * login info and then connects. Logged in with an invalid token does nothing until a broadcast
     * or server event arrives.
     */
    public OldPlatformReceiver(Context ctx) {
        this.context = ctx;

        if (OldPlatformLoginManager.isTokenValid()) {
            connectServer();
        } else if (!OldPlatformLoginManager.isLoggedIn()) {
            awaitOldPlatformReady();
        }
    }

    private void connectOldPlatform() {
        Logger.logDebug();
        // Skipped while a relogin is pending or the network is down. relogin's return value
        // becomes the flag, so a false return lets the next trigger try again.
        if (!connecting && CommonUtils.isNetworkAvailable(CydedexApp.getContext())) {
            connecting = OldPlatformLoginManager.relogin(new OldPlatformLoginManager.ResultCallback() {
                @Override
                public void onResult(int result) {
                    connecting = false;
                    // Success, 1003, 100000003 and 1002 all drop queued reconnects; only success
                    // connects, and only 1003 broadcasts the forced-offline action. Result -3
                    // leaves queued messages in place, and any other result retries after 12 s.
                    if (ErrorCodes.isSuccess(result)) {
                        reconnectHandler.removeMessages(reconnectWhat);
                        connectServer();
                    } else if (ErrorCodes.isCode1003(result)) {
                        reconnectHandler.removeMessages(reconnectWhat);
                        context.sendBroadcast(new Intent(BrandConfig.legacyTokenForceOfflineAction));
                    } else if (result == 100000003) {
                        reconnectHandler.removeMessages(reconnectWhat);
                    } else if (ErrorCodes.isCode1002(result)) {
                        reconnectHandler.removeMessages(reconnectWhat);
                    } else if (result == -3) {
                        // no retry for this result
                    } else {
                        scheduleReconnect(retryDelay);
                    }
                }
            });
        }
    }

    private void onServerEvent(ZEventCode code, String msg) {
        Logger.logDebugMessage("code = " + code + " -- content = " + msg);
        switch (code) {
            case Z_CONN_ACC_SRV_OK:
            case Z_DISCONN_ACC_SRV_OK:
            case Z_CONN_ACC_SRV_FAILED:
                retryCount = 0;
                break;
            case Z_CONN_ACC_SRV_BROKEN:
                // Post-increment allows five direct reconnects, with counts 0 to 4, while the
                // token stays valid. The sixth break, or an invalid token, falls back to a
                // randomized relogin. The count still rises when the token is invalid and resets
                // on the next OK, disconnect or failed event.
                if (retryCount++ < 5 && OldPlatformLoginManager.isTokenValid()) {
                    connectServer();
                } else {
                    scheduleReconnect(-1L);
                }
                break;
            case Z_CONN_ACC_TOKEN_INVALID:
                retryCount = 0;
                scheduleReconnect(-1L);
                break;
            case Z_MODE_CHANGE:
                applySceneMode(msg);
                NavigationHelper.openPlayer(new EventMessage(307));
                break;
            default:
                break;
        }
    }

    /**
     * Connects and loads all devices only when the refreshed token is valid; otherwise nothing
     * further happens here.
     */
    protected void awaitOldPlatformReady() {
        OldPlatformLoginManager.refreshLoginInfo(new OldPlatformLoginManager.CompleteCallback() {
            @Override
            public void onComplete() {
                if (OldPlatformLoginManager.isTokenValid()) {
                    connectServer();
                    DeviceManager deviceManager = DeviceManager.getInstance();
                    if (deviceManager != null) {
                        deviceManager.loadAllDevices(null);
                    }
                }
            }
        });
    }

    protected void scheduleReconnect(long delay) {
        Logger.logDebug();
        // A negative delay is replaced by a random 10 to 2999 ms: the cast gives 0 to 2989, plus
        // 10. Each call queues another message without removing earlier ones.
        if (delay < 0) {
            delay = (int) (Math.random() * 2990) + 10;
        }
        Logger.logDebugMessage("random = " + delay);
        reconnectHandler.sendEmptyMessageDelayed(reconnectWhat, delay);
    }

    protected void connectServer() {
        Logger.logDebug();
        LoginInfo loginInfo = OldPlatformLoginManager.getLoginInfo();
        if (loginInfo != null) {
            // Detaches the observer from the previous engine first, so that engine's events no
            // longer reach onServerEvent. Nothing happens when login info is null.
            if (serverEngine != null && serverObserver != null) {
                serverEngine.removeObserver(serverObserver);
            }
            serverObserver = new GlobalObserver.OnServerObserver() {
                @Override
                public void onEvent(ZEventCode eventCode, String content) {
                    onServerEvent(eventCode, content);
                }
            };
            serverEngine = OldPlatformServerEngine.initAndConnect(loginInfo);
            serverEngine.addObserver(serverObserver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null or empty action is ignored. Losing connectivity only disconnects the existing
        // engine instance, if there is one.
        if (!TextUtils.isEmpty(action)) {
            Logger.logDebugMessage("action = " + action);
            if (action.equals(BrandConfig.legacyTokenInvalidAction)) {
                scheduleReconnect(-1L);
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                if (CommonUtils.isNetworkAvailable(context)) {
                    // Rechecks the token and reconnects to the server when the check succeeds.
                    connectOldPlatform();
                } else {
                    OldPlatformServerEngine engine = OldPlatformServerEngine.getInstance();
                    if (engine != null) {
                        engine.disconnect();
                    }
                }
            }
        }
    }
}
