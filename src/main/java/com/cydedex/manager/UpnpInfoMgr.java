/*
 * Keeps a device's public address and video port current by polling the server. startUpdate
 * registers a device, requests its data at once and adds a repeating timer. Each successful reply
 * stores a fresh UpnpInfo in that device's cache entry, which get reads. One instance exists per
 * signed-in user, and stopUpdate drops every timer and entry together.
 */
package com.cydedex.manager;

import android.text.TextUtils;
import android.util.Pair;

import com.cydedex.net.HttpParam;
import com.cydedex.net.HttpRequest;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.IntervalTimer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpnpInfoMgr {
    /**
     * Period handed to addTimer for each device: 180 * 1000 = 180000.
     */
    public static final int DEF_UPDATE_UPNP_INTERVAL = 180 * 1000;

    public static class UpnpInfo {
        private String mIp;
        private int    mPort = 0;

        public UpnpInfo() {
            mIp = null;
        }

        /**
         * port must be a decimal integer string; anything else throws NumberFormatException.
         */
        public UpnpInfo(String ip, String port) {
            mIp = ip;
            mPort = Integer.valueOf(port);
        }

        public String Ip() {
            return mIp;
        }

        public int Port() {
            return mPort;
        }
    }

    /**
     * One per device: it is both the timer callback that re-requests that device and the holder of
     * its latest result.
     */
    class TimerObserver implements IntervalTimer.OnTimerListener {
        String mDeviceId = null;
        UpnpInfo mUpnp = null;

        public TimerObserver(String devId) {
            mDeviceId = devId;
        }

        @Override
        public void onTimer(int times) {
            updateUpnp(mDeviceId);
        }

        public void set(UpnpInfo upnp) {
            mUpnp = upnp;
        }

        public UpnpInfo get() {
            return mUpnp;
        }
    }

    protected IntervalTimer         mTimer;
    protected Map<String, TimerObserver>  mUpnpCache;

    protected static Pair<String, UpnpInfoMgr>    gCurrInstance = null;

    private UpnpInfoMgr() {
        mTimer = new IntervalTimer();
        mUpnpCache = new HashMap<String, TimerObserver>();
    }

    static public UpnpInfoMgr getInstance() {
        String currUser = UserManager.userId();
        if (TextUtils.isEmpty(currUser)) return null;

        if (null == gCurrInstance || !currUser.equals(gCurrInstance.first)) {
            gCurrInstance = new Pair<String, UpnpInfoMgr>(currUser, new UpnpInfoMgr());
        }

        return gCurrInstance.second;
    }

    /**
     * Null for unknown devices, and for registered ones until their first successful reply.
     */
    public UpnpInfo get(String devId) {
        UpnpInfo info = null;

        if (mUpnpCache.containsKey(devId)) {
            info = mUpnpCache.get(devId).get();
        }

        return info;
    }

    /**
     * Empty or already registered ids are ignored and return false. The entry goes into the cache
     * before the first request so that the reply finds a holder. The timer is added even if that
     * request could not be queued.
     */
    public boolean startUpdate(String devId) {
        boolean bRet = false;
        if (!TextUtils.isEmpty(devId) && !mUpnpCache.containsKey(devId)) {
            TimerObserver timer = new TimerObserver(devId);
            mUpnpCache.put(devId, timer);
            bRet = updateUpnp(devId);
            mTimer.addTimer(timer, DEF_UPDATE_UPNP_INTERVAL);
        }

        return bRet;
    }

    /**
     * Removes all devices at once; no single device can be stopped on its own.
     */
    public void stopUpdate() {
        mTimer.clearTimer();
        mUpnpCache.clear();
    }

    private boolean updateUpnp(final String deviceId) {
        if (!UserManager.IsLoginSuccess()) return false;

        boolean bRet = false;

        HttpParam reqParams = new HttpParam(NetDef.Url.GetDeviceUpnp);
        reqParams.AddParams("tokenid", UserManager.tokenID());
        reqParams.AddParams("physical_id", deviceId);

        bRet = HttpRequest.AddTask(reqParams, new HttpRequest.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObj) {
                if (NetUtil.IsSuccess(result)) {
                    try {
                        JSONObject jsonData = jsonObj.getJSONObject("data");
                        String ip = jsonData.getString("internet_ip");
                        String port = jsonData.getString("upnp_video_port");
                        // Parse errors, including a non-numeric port, are caught below, and the
                        // previous UpnpInfo then stays in place.
                        mUpnpCache.get(deviceId).set(new UpnpInfo(ip, port));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return bRet;
    }
}
