/*
 * Base for players that stream from a remote device through the shared ServerEngine connection.
 * createHandle opens a device handle and registers serverObserver. requestPlay sends a
 * StreamConfig at once when the server is connected or when the config carries a usable address;
 * otherwise it keeps the config in pendingRequest and starts a connection. serverObserver sends
 * the kept request when the connection succeeds, or clears it and reports when the connection
 * fails. release removes the observer before the base release, and saveState writes the
 * identifying fields into a Bundle.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;

import app.api.RecordApi;

import app.util2.CommonUtils;
import app.util2.JsonUtil;

public abstract class NetPlayer extends VideoPlayer
{
    protected final DeviceItem deviceItem;
    protected final int playType;
    protected final String deviceId;
    protected final int channel;
    /**
     * Starts at -1 and is saved under media_type.
     */
    protected int mediaType = -1;
    
    /**
     * Holds the request to send once the server connects; it is cleared after it is sent or when
     * the connection fails.
     */
    protected StreamConfig pendingRequest = null;

    public int getMediaType() {
        return mediaType;
    }
    
    GlobalObserver.OnServerObserver serverObserver = new GlobalObserver.OnServerObserver()
    {
        @Override
        public void onEvent(ZEventCode event, String params)
        {
            switch (event)
            {
                case Z_CONN_ACC_SRV_OK:
                    if (pendingRequest != null) {
                        applyConfig(pendingRequest);
                        pendingRequest = null;
                    }
                    break;
                case Z_CONN_ACC_SRV_FAILED:
                    // A connection failure matters only while the state is 1. The state returns to
                    // 0, and the failure is reported as code 1 with the reason only if a request
                    // was kept.
                    if (playState == 1) {
                        playState = 0;
                        if (pendingRequest != null && callback != null) {
                            String msg = JsonUtil.parseString(params, "reason");
                            callback.onPlayEvent(1, false, msg);
                        }
                        pendingRequest = null;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    static class AddressRequest extends StreamConfig {
        private static final long serialVersionUID = 1L;

        /**
         * An empty ip and port 0 are the defaults, which requestPlay reads as having no address.
         */
        protected String ip = "";

        public AddressRequest() {
        }

        public String getIp() {
            return ip != null ? ip : "";
        }

        public int port = 0;

        /**
         * A null ip or a zero port leaves the previous pair unchanged; for example set(ip, 0)
         * changes nothing.
         */
        public void set(String ip, int port) {
            if (null != ip && 0 != port) {
                this.ip = ip;
                this.port = port;
            }
        }

    }

    NetPlayer(DeviceItem item, int type) {
        this(item, type, 0);
    }

    /**
     * These constructors take the id from physical_id. The id-only constructors leave deviceItem
     * null, so H.265 decoding, the old-platform flag and the aes key all stay off.
     */
    NetPlayer(DeviceItem item, int type, int channel) {
        this.deviceItem = item;
        this.deviceId = item.physical_id;
        this.playType = type;
        this.channel = channel;
    }

    NetPlayer(String deviceId, int type) {
        this(deviceId, type, 0);
    }

    NetPlayer(String deviceId, int type, int channel) {
        this.deviceItem = null;
        this.deviceId = deviceId;
        this.playType = type;
        this.channel = channel;
    }

    public static ServerEngine getServer() {
        return ServerEngine.getInstance();
    }

    @Override
    protected int createHandle(int type)
    {
        int handle = -1;
        if (deviceId != null)
        {
            int dec_type = 0;
            // dec_type is 1 only for a device that supports H.265, and it is used only for type 0.
            if (deviceItem != null && deviceItem.isSupportH265()) {
                dec_type = 1;
            }

            boolean oldPlatform = deviceItem != null && (!deviceItem.isNewPlatformDevice());
            Logger.logDebugMessage("CreateDeviceHandle() -- isOldPlatform = " + (oldPlatform ? 1 : 0) + " -- mDeviceId = " + deviceId
                    + " -- mChannel =  " + channel
                    + " -- mPlayType = " + playType + " -- dec_type = " + dec_type + "  type=" + type);
            
            // Type 1 forces decoder 0 and type 2 forces 1; any other type leaves handle at -1.
            switch (type)
            {
                case 0:
                    handle = ClientCore.CreateDeviceHandle(oldPlatform ? 1 : 0, deviceId, channel, this, playType, dec_type);
                    break;
                case 1:
                    handle = ClientCore.CreateDeviceHandle(oldPlatform ? 1 : 0, deviceId, channel, this, playType, 0);
                    break;
                case 2:
                    handle = ClientCore.CreateDeviceHandle(oldPlatform ? 1 : 0, deviceId, channel, this, playType, 1);
                    break;
            }

            if (deviceItem != null && !CommonUtils.isNullOrEmpty(deviceItem.aes_key)) {
                ClientCore.SetParams(handle, String.format("{\"aes_key\":\"%s\"}", deviceItem.aes_key));
            }

            // The observer is added each time a handle is created and removed again in release.
            getServer().addObserver(serverObserver);
        }
        return handle;
    }
    
    public int getPlayType()
    {
        return playType;
    }

    @Override
    protected void release()
    {
        if (getServer() != null) {
            getServer().removeObserver(serverObserver);
        }
        super.release();
    }
    
    public void ptzControl(int controlType, int channel, int speed, PtzCallback callback)
    {
        // The command is sent only when there is a handle and the server is connected, and then
        // the callback is not called here. Otherwise the callback gets false and an empty message.
        if (handle != -1 && getServer().isConnected()) {
            ClientCore.PtzConfig(handle, controlType, channel, speed);
        }
        else if(callback != null){
            callback.onResult(false, "");
        }
    }
    
    public interface PtzCallback
    {
        void onResult(boolean success, String msg);
    }

    @Override
    protected void onPlayStartFailed(ZEventCode event, String params) {
        // Only play type 0 reports. If params is not valid JSON, the record is still submitted
        // with an empty array and the event ordinal as the code.
        if (getPlayType() == 0)
        {
            JSONArray appDatas = new JSONArray();
            try
            {
                JSONObject data = new JSONObject(params);
                appDatas.put(data);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            RecordApi.submitRecordsByCode("VOD_FAILED", getDeviceId(), event.ordinal(), appDatas);
        }
    }

    protected void requestPlay(StreamConfig configuration) {
        if (handle == -1)
            return;

        // The state must be 0 or 4, so a repeated call after state 1 has been set is dropped.
        if (!isReadyToPlay())
            return;

        if (getServer().isConnected()) {
            applyConfig(configuration);
        }
        else {
            boolean getHostFromRemote = true;
            // Only an AddressRequest with a non-empty ip and a non-zero port skips the connection;
            // for example an ip with port 0 is still kept in pendingRequest and a connection is
            // started.
            if (configuration instanceof AddressRequest) {
                AddressRequest req = (AddressRequest) configuration;
                if (!TextUtils.isEmpty(req.ip) && req.port != 0) {
                    getHostFromRemote = false;
                }
            }

            if (getHostFromRemote) {
                // pre-connect server
                pendingRequest = configuration;
                getServer().connect(LoginManager.getLoginInfo());
            }
            else {
                applyConfig(configuration);
            }
        }

        // The start callback fires only on a change into state 1, so it is not repeated.
        int laststate = playState;
        playState = 1;
        if (callback != null && laststate != 1)
            callback.onPlayInfo(1, 1);
    }

    public int getChannel()
    {
        return channel;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    @Override
    public void saveState(Bundle out)
    {
        out.putInt("play_type", playType);
        out.putInt("dev_channel", channel);
        out.putInt("media_type", mediaType);
        out.putString("device_id", deviceId);
        // DeviceItem goes into the Bundle as a Serializable and is null for players built from an
        // id.
        out.putSerializable("device_item", deviceItem);
        super.saveState(out);
    }

    @Override
    protected void handleChannelEvent(ZEventCode event, String params) {
        switch (event)
        {
            // PTZ results stop here and do not reach the base handler.
            case Z_PTZ_CONFIG_OK:
            case Z_PTZ_CONFIG_FAILED:
            case Z_QUERY_PTZ_PRESET_OK:
            case Z_QUERY_PTZ_PRESET_FAILED:
                break;
            default:
                super.handleChannelEvent(event, params);
        }
    }

    protected boolean isReadyToPlay() {
        return playState == 0 || playState == 4;
    }
}
