/*
 * Wraps the ClientCore connection for the legacy platform as a lazily created singleton that is
 * both the GlobalObserver given to ClientCore.Initialize and the hub for OnServerObserver
 * listeners. Events from ClientCore arrive through OnGlobalEvent, are packed into a message with
 * what == 1, and are handled on the main looper, where EventHandler updates connectionState and
 * then passes the event to a snapshot of the observers. connectionState is set to 1 by connect, 2
 * by Z_CONN_ACC_SRV_OK (what isConnected tests), 3 by a failed, broken or token-invalid event, and
 * 0 by disconnect. destroy disconnects, calls UnInitialize and drops the singleton, so the next
 * initAndConnect initializes again.
 */
package com.cydedex.engine.oldplatform;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.InstallationId;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.support.util.Logger;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.ClientKeys;
import app.util2.CommonUtils;
import app.util2.SupportCheck;

@SuppressLint("HandlerLeak")
public class OldPlatformServerEngine implements GlobalObserver {

    private LoginInfo loginInfo;
    /**
     * Changed by add, remove and clear calls; dispatch works on a copy.
     */
    private HashSet<OnServerObserver> observers = new HashSet<>();
    private int connectionState = 0;
    /**
     * Bound to the application's main looper, so observers run there whatever thread calls
     * OnGlobalEvent.
     */
    private Handler eventHandler = new EventHandler(CydedexApp.getInstance().getMainLooper());

    private static OldPlatformServerEngine instance;

    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        private void dispatchToObservers(ZEventCode code, String content) {
            try {
                if (!observers.isEmpty()) {
                    // Iterate over a copy so observers may unregister while being notified.
                    HashSet<OnServerObserver> iterSet = new HashSet<>();
                    for (OnServerObserver observer : observers) {
                        iterSet.add(observer);
                    }
                    for (OnServerObserver observer2 : iterSet) {
                        observer2.onEvent(code, content);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bundle data = msg.getData();
                    int code = data.getInt("code");
                    String content = data.getString("content");
                    // The int code is used as an index into ZEventCode.values(); a code outside
                    // that range throws ArrayIndexOutOfBoundsException here.
                    ZEventCode eventCode = ZEventCode.values()[code];
                    switch (eventCode) {
                        case Z_CONN_ACC_SRV_OK:
                            connectionState = 2;
                            break;
                        case Z_CONN_ACC_SRV_FAILED:
                        case Z_CONN_ACC_SRV_BROKEN:
                            connectionState = 3;
                            break;
                        case Z_CONN_ACC_TOKEN_INVALID:
                            connectionState = 3;
                            break;
                        case Z_DISCONN_ACC_SRV_OK:
                            connectionState = 0;
                            break;
                    }
                    // The state is updated before observers run, so isConnected already reflects
                    // the event inside onEvent.
                    dispatchToObservers(eventCode, content);
                    break;
                case 2:
                    // Reconnects with the loginInfo stored by the last connect that reached
                    // ConnectServer.
                    connect(loginInfo);
                    break;
            }
        }
    }

    public static OldPlatformServerEngine getInstance() {
        if (instance == null) {
            // initAndConnect always returns the instance, so getInstance never returns null.
            return initAndConnect(OldPlatformLoginManager.getLoginInfo());
        }
        return instance;
    }

    public static OldPlatformServerEngine initAndConnect(LoginInfo loginInfo) {
        if (instance == null) {
            instance = new OldPlatformServerEngine();
            ClientCore.Initialize(1, instance,
                    InstallationId.getInstallationId(CydedexApp.getContext()), ClientKeys.getClientKey());
            // Initialize and SetDecodeMode run once per singleton; decode mode is 0 when
            // SupportCheck is enabled and 2 otherwise.
            ClientCore.SetDecodeMode(1, SupportCheck.isEnabled() ? 0 : 2);
        }
        if (loginInfo != null) {
            // Also called on an existing instance, where connect does nothing while the state is 1
            // or 2.
            instance.connect(loginInfo);
        }
        return instance;
    }

    public static void destroy() {
        if (instance != null) {
            instance.disconnect();
            ClientCore.UnInitialize(1);
            instance = null;
        }
    }

    private OldPlatformServerEngine() {
    }

    @Override
    public void OnGlobalEvent(int type, String content) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", type);
        bundle.putString("content", content);
        Logger.logDebugMessage("code = " + type + " -- content = " + content);
        Message message = this.eventHandler.obtainMessage(1);
        message.setData(bundle);
        this.eventHandler.sendMessage(message);
    }

    public void disconnect() {
        if (this.connectionState == 1 || this.connectionState == 2) {
            ClientCore.DisConnectServer(1);
        }
        // Set to 0 even when no disconnect call was made, such as from state 3.
        this.connectionState = 0;
    }

    private String buildConnectParams(LoginInfo loginInfo) {
        int port;
        String address = loginInfo.mServerAddress;
        // Integer.valueOf is outside the try, so a non-numeric port throws NumberFormatException
        // to the caller.
        port = Integer.valueOf(loginInfo.mServerPort);
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("acc_srv_ip", address);
            jObj.put("acc_srv_port", port);
            jObj.put("token_id", loginInfo.mTokenID);
            jObj.put("client_id", loginInfo.userId());
            jObj.put("encrypt_key", loginInfo.user.encrypt_key);
            jObj.put("encrypt_key_id", loginInfo.user.encrypt_key_id);
            jObj.put("client_version", ClientCore.GetVersion());
            jObj.put("client_type", 3);
            jObj.put("data_type", 0);
            jObj.put("cid", "" + BrandConfig.variantCode);
            jObj.put("paramDic", "" + BrandConfig.variantCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }

    public void addObserver(OnServerObserver observer) {
        this.observers.add(observer);
    }

    public boolean isConnected() {
        return this.connectionState == 2;
    }

    public void clearObservers() {
        this.observers.clear();
    }

    public void removeObserver(OnServerObserver observer) {
        this.observers.remove(observer);
    }

    public void connect(LoginInfo loginInfo) {
        Logger.logDebugMessage("mServerState = " + this.connectionState);
        // Without a network nothing happens and the state is unchanged; the service tries again
        // when a connectivity broadcast arrives.
        if (CommonUtils.isNetworkAvailable(CydedexApp.getContext())) {
            this.eventHandler.removeMessages(2);
            // Connects only from state 0 or 3; loginInfo is saved first so a later what == 2
            // message reuses it.
            if (this.connectionState != 1 && this.connectionState != 2) {
                this.loginInfo = loginInfo;
                ClientCore.ConnectServer(1, buildConnectParams(loginInfo));
                // Events from ClientCore go through the handler queue, so any state they set is
                // applied after this assignment.
                this.connectionState = 1;
            }
        }
    }
}
