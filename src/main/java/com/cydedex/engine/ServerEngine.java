/*
 * Holds one shared connection to the access server on behalf of the app, and turns ClientCore's
 * global events into main-thread callbacks. OnGlobalEvent posts each code/content pair as message
 * 1 to a handler on the main looper. The handler updates serverState, hands scan and EzLink
 * results to their one registered callback, and then passes every event to all observers.
 * initialize creates the instance and sets up ClientCore once, and connect and disconnect use
 * serverState to avoid duplicate core requests.
 */
package com.cydedex.engine;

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
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;

import app.http.UrlConfig;

import app.util2.ClientKeys;
import app.util2.CommonUtils;
import app.util2.SupportCheck;

/**
 * 连接服务器.
 */
@SuppressLint("HandlerLeak")
public class ServerEngine implements GlobalObserver {
    /** 服务器回调函数，扫描局域网设备。返回结果：设备列表，设备列表json字符串. */
    public interface ScanCallback {
        /**
         * devList is null rather than empty when no entry parses; devJson is the raw event
         * content.
         */
        public void onScanResult(List<AddDevInfo> devList, String devJson);
    }
    
    /** The older screens' LAN scan listener: the devices found (null when none), and an error or null. */
    public interface OnScanLanListener {
        void onCallback(List<com.cydedex.data.LanDevInfo> lst, String error);
    }

    /** New Ezlink接口 */
    public interface OnEzLinkListener {
        /**
         * error is 0 with the parsed devices when listening succeeds, -2 with null when listening
         * fails, and -5 with null when listening stops.
         */
        public void onCallback(int error, List<AddDevInfo> devList);
    }


    /**
     * Handler to process the received messages.
     */
    private class EngineHandler extends Handler {

        /**
         * Instantiates a new engine handler.
         * 
         * @param looper
         *            the looper
         */
        public EngineHandler(Looper looper) {
            super(looper);
        }

    
        /**
         * Notifies the observers about the event.
         * 
         * @param event
         *            the code
         * @param param
         *            the parameter
         */
        private void notifyObservers(ZEventCode event, String param) {
            // An exception from one observer aborts delivery of that event to the observers not
            // yet reached, and is only printed.
            try {
                if (observers.isEmpty()) {
                    return;
                }
                // Observers receive a snapshot copy, so one may add or remove observers from
                // inside onEvent without disturbing this loop.
                HashSet<OnServerObserver> set = new HashSet<OnServerObserver>();
                for (OnServerObserver observer : observers) {
                    set.add(observer);
                }
                for (OnServerObserver observer : set) {
                    observer.onEvent(event, param);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
       

        /**
         * This function handle the received messages.
         * 
         * @param msg
         *            the message
         */
        @Override
        public void handleMessage(Message msg) {
            // Message 2 reruns connect with the stored loginInfo; connect removes any still-queued
            // message 2, so pending copies do not run again.
            if (msg.what == 2) {
                connect(loginInfo);
                return;
            } else if (msg.what == 1) {
                Bundle data = msg.getData();
                int code = data.getInt("code");
                String content = data.getString("content");

                // code is used as a ZEventCode ordinal and must lie inside the enum's range.
                ZEventCode event = ZEventCode.values()[code];
                switch (event) {
                    case Z_CONN_ACC_SRV_OK:
                        serverState = 2;
                        break;
                    case Z_DISCONN_ACC_SRV_OK:
                        serverState = 0;
                        break;
                    case Z_CONN_ACC_SRV_FAILED:
                    case Z_CONN_ACC_SRV_BROKEN:
                        serverState = 3;
                        break;
                    case Z_EZ_LINK_LISTEN_FAILED: {
                        // The EzLink listener is kept after a failure, so a later stop event can
                        // still reach it.
                        if (ezLinkListener != null) {
                            ezLinkListener.onCallback(-2, null);
                        }
                    }
                        break;
                    case Z_CONN_ACC_TOKEN_INVALID:
                        serverState = 3;
                        break;
                    case Z_EZ_LINK_LISTEN_STOP: {
                        if (ezLinkListener != null) {
                            // The listener is cleared before it is called, so it receives -5 once,
                            // and a new listener set from inside the callback is not cleared.
                            OnEzLinkListener listener = ezLinkListener;
                            ezLinkListener = null;
                            listener.onCallback(-5, null);
                        }
                    }
                        break;
                    case Z_SCAN_LAN_DEVICES_OK: 
                    case Z_EZ_LINK_LISTEN_OK: {                        
                        // The list is created only on the first valid device, so if the array is
                        // absent or every entry fails to parse it stays null; for three entries of
                        // which one returns null, two devices are delivered.
                        ArrayList<AddDevInfo> devList = null;
                        try {
                            JSONObject jsonDev = new JSONObject(content);
                            JSONArray listJson = jsonDev.getJSONArray("devices");
                            AddDevInfo dev;
                            for (int i = 0; i < listJson.length(); i++) {
                                dev = AddDevInfo.createFromJson(listJson.getJSONObject(i));
                                if (dev != null) {
                                    if (devList == null) {
                                        devList = new ArrayList<AddDevInfo>();
                                    }
                                    devList.add(dev);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();                            
                        } finally {
                            // This runs even after a JSON error, so the waiting callback always
                            // gets an answer, with whatever devices were parsed before the
                            // failure.
                            switch (event) {
                                case Z_SCAN_LAN_DEVICES_OK:
                                    if (scanCallback != null) {
                                        // The scan callback is one-shot: it is cleared before
                                        // being called, so a new scan may be started from inside
                                        // it.
                                        ScanCallback curCallback = scanCallback;
                                        scanCallback = null;

                                        curCallback.onScanResult(devList, content);
                                    }
                                    break;
                               default:
                               {
                                   if (ezLinkListener != null) {
                                       // EzLink results leave the listener in place, so each later
                                       // listen-OK event is also delivered until stop clears it.
                                       ezLinkListener.onCallback(0, devList);
                                   }
                               }
                               break;
                            }
                        }
                    }
                        break;
                    default:
                        break;
                }
                // Observers see every type-1 event, including those already handed to the scan or
                // EzLink callbacks.
                notifyObservers(event, content);
            }
        }
    }

    private static ServerEngine instance;

    public static void destroy() {
        Logger.logDebug();

        // Disconnects before shutting ClientCore down; once instance is null, the next getInstance
        // call initializes everything again.
        if (instance != null) {
            instance.disconnect();
            ClientCore.UnInitialize(0);
            instance = null;
        }
    }

    public static ServerEngine getInstance() {
        // The first call creates the engine with the saved login info, which also starts a
        // connection when that info is non-null.
        return instance == null ? initialize(LoginManager.getLoginInfo()) : instance;
    }

    public static ServerEngine initialize(LoginInfo loginInfo) {
        // ClientCore is initialized only when the instance is first created; later calls reuse it.
        if (instance == null) {
            instance = new ServerEngine();

            ClientCore.Initialize(0, instance, InstallationId.getInstallationId(CydedexApp.getContext()), ClientKeys.getKey());
            // Decode mode 0 is chosen when SupportCheck reports enabled, otherwise 2.
            ClientCore.SetDecodeMode(0,  (SupportCheck.isEnabled() ? 0 : 2));
        }

        if (loginInfo != null) {
            // Disconnecting first resets serverState to 0, so connect is not blocked by an earlier
            // connecting or connected state and always logs in again with the new info.
            instance.disconnect();
            instance.connect(loginInfo);
        }

        return instance;
    }

    private LoginInfo loginInfo;
    private HashSet<OnServerObserver> observers = new HashSet<OnServerObserver>();

    private ScanCallback scanCallback = null;
    private OnEzLinkListener ezLinkListener = null;

    // 0: 空闲, 1: 连接中, 2: 已连接, 3: 连接失败或断开
    private int serverState = 0;
    /**
     * Built on the app's main looper, so every core event is handled, and every callback and
     * observer is run, on the main thread.
     */
    private Handler handler = new EngineHandler(CydedexApp.getInstance().getMainLooper());

    private ServerEngine() {
    }

    /**
     * 重载观测者接口.
     * <p>
     * @param code 执行结果 
     * @param content 返回字符串
     */
    @Override
    public void OnGlobalEvent(int code, String content) {
        // Core events are queued as message 1 instead of being handled here, so state changes and
        // callbacks happen on the handler's thread.
        Bundle data = new Bundle();
        data.putInt("code", code);
        data.putString("content", content);

        Logger.logDebugMessage("code = " + code + " -- content = " + content);

        Message message = handler.obtainMessage(1);
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * 添加观测者.
     * <p>
     * @param observer 回调函数 
     */
    public void addObserver(OnServerObserver observer) {
        observers.add(observer);
    }

    /**
     * 清空观测者列表 
     */
    public void clearObservers() {
        observers.clear();
    }

    private String buildConnectParams(LoginInfo loginInfo) {

        UrlConfig.updateHost(UrlConfig.HostType.HOST_TYPE_USER_CONNECTION);
        // The host string must have the form host:port; for "host:9000", acc_srv_ip becomes "host"
        // and acc_srv_port 9000, and a missing port or a non-numeric one throws before the try
        // block can catch it.
        String[] accAddr = UrlConfig.hostUrl(UrlConfig.HostType.HOST_TYPE_USER_CONNECTION).split(":");

        JSONObject paramJson = new JSONObject();
        // A JSONException is only printed, so the keys put before it are still sent.
        try {
            paramJson.put("acc_srv_ip", accAddr[0]);
            paramJson.put("acc_srv_port", Integer.valueOf(accAddr[1]));
            paramJson.put("token_id", loginInfo.mTokenID);
            paramJson.put("client_id", loginInfo.userId());
            paramJson.put("encrypt_key", loginInfo.user.encrypt_key);
            paramJson.put("encrypt_key_id", loginInfo.user.encrypt_key_id);
            paramJson.put("client_version", ClientCore.GetVersion());
            paramJson.put("client_type", 3);
            paramJson.put("data_type", 0);
            // cid and paramDic both carry the variant code as a string.
            paramJson.put("cid", "" + BrandConfig.variantCode);
            paramJson.put("paramDic", "" + BrandConfig.variantCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paramJson.toString();
    }

    /**
     * 连接服务器.
     * <p>
     * @param loginInfo 登录参数
     */
    public void connect(LoginInfo loginInfo) {
        Logger.logDebugMessage("mServerState = " + serverState);

        // With no network, connect returns at once without storing loginInfo or changing
        // serverState.
        if (!CommonUtils.isNetworkAvailable(CydedexApp.getContext())) {
            return;
        }
        // Cancels any queued retry (message 2) before deciding whether to connect.
        handler.removeMessages(2);
        
        // Connecting (1) or connected (2) means a request is already active; states 0 and 3 allow
        // a new attempt.
        if (serverState == 1 || serverState == 2)
            return;

        this.loginInfo = loginInfo;

        ClientCore.ConnectServer(0, buildConnectParams(loginInfo));

        // serverState moves to 2, 3 or 0 only when the core's result event reaches the handler.
        serverState = 1;
    }

    /**
     * 断开服务器.
     */
    public void disconnect() {
        Logger.logDebug();
        // The core is asked to disconnect only from states 1 and 2, but serverState is reset to 0
        // in every case, including failed (3).
        if (serverState == 1 || serverState == 2)
            ClientCore.DisConnectServer(0);

        serverState = 0;
    }

    /**
     * 通知Core网络已改变.
     */
    public void onNetworkChanged() {
        Logger.logDebug();
        ClientCore.NetworkChanged(0);
    }

    /**
     * 去除添加观测者.
     * <p>
     * @param observer 回调函数 
     */
    public void removeObserver(OnServerObserver observer) {
        observers.remove(observer);
    }

    /**
     * 扫描局域网设备，回调返回扫描结果设备列表.
     * <p>
     * @param callback 扫描回调函数 
     */
    public void scanLanDevices(ScanCallback callback) {
        // Replaces any callback still waiting, so only the latest caller receives the next scan
        // result.
        this.scanCallback = callback;

        ClientCore.ScanLanDevices();
    }
    
    /** Scans the LAN as scanLanDevices(ScanCallback) does and hands the devices on as the older LanDevInfo. */
    public void scanLanDevices(final OnScanLanListener listener) {
        // Parses the raw devJson again into LanDevInfo objects instead of using devList.
        scanLanDevices((ScanCallback) (devList, devJson) -> {
            List<com.cydedex.data.LanDevInfo> lst = null;
            try {
                JSONArray arr = new JSONObject(devJson).getJSONArray("devices");
                for (int i = 0; i < arr.length(); i++) {
                    com.cydedex.data.LanDevInfo info = com.cydedex.data.LanDevInfo.createFromJson(arr.getJSONObject(i));
                    if (info != null) {
                        if (lst == null) lst = new ArrayList<>();
                        lst.add(info);
                    }
                }
            } catch (Exception e) {
                // Any parse failure reports the exception message with a null list; success passes
                // a null list when no entry parses.
                listener.onCallback(null, e.getMessage());
                return;
            }
            listener.onCallback(lst, null);
        });
    }

    /**
     * 开始等待New EzLink 设备接入
     */
    public void startEzLinkListen(OnEzLinkListener listener, int durationInSecs) {
        // Replaces any earlier listener; durationInSecs goes to the core unchanged.
        this.ezLinkListener = listener;
        ClientCore.StartEzLinkListen(durationInSecs);
    }
    
    /**
     * 停止等待New EzLink 设备接入
     */
    public void stopEzLinkListen() {
        ClientCore.StopEzLinkListen();
        // The listener is cleared after asking the core to stop, so a later stop event finds it
        // null and does not deliver -5.
        ezLinkListener = null;
    }

    /**
     * 是否连接服务器
     * <p>
     * @return 是否连接服务器
     */
    public boolean isConnected() {
        // Only the connected state (2) counts; connecting and failed both return false.
        return serverState == 2;
    }

}
