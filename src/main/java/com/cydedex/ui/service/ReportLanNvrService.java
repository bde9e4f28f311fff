/*
 * Scans the local network for NVR devices for five minutes after each start command and collects
 * the ids of NVRs that DeviceMgr does not yet hold, then broadcasts a report-end action.
 * onStartCommand resets the collected ids and starts two timers: a repeating scan every 5 seconds
 * after a 1 second delay, and a timeout posted for 300000 ms. When the timeout fires it stops the
 * scan timer, joins the collected ids with "-" and sends the end broadcast. Destroy and unbind
 * cancel both timers.
 */
package com.cydedex.ui.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.cydedex.data.DeviceItem;
import com.cydedex.data.LanDevInfo;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.SearchHelper;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ReportLanNvrService extends Service {

    /**
     * Milliseconds between scans; the first scan starts 1000 ms after the start command.
     */
    private static final long GET_LAN_NVR_INTERVAL = 5000;
    /**
     * Five minutes in milliseconds, after which scanning stops and the end is broadcast.
     */
    private static final long GET_LAN_NVR_TIMEOUT_INTERVAL = 300000;//间隔5*60*1000

    private IntervalTimer mGetLanNvrTimer = null;
    private IntervalTimer mGetLanNvrTimeoutTimer = null;

    protected SearchHelper mSeekHelper = null;

    /**
     * Ids of found NVRs unknown to DeviceMgr, without duplicates; null until the first one is
     * found.
     */
    private List<String> mNvrIds = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves running timers alone; a real start restarts the scan and drops
        // earlier results.
        if (intent != null) {
            clearTimers();
            mNvrIds = null;
            //load devices form lan
            mGetLanNvrTimer = new IntervalTimer();
            mGetLanNvrTimer.addTimer(onGetAddNvrTimeCallback, 1000, GET_LAN_NVR_INTERVAL);

            //start timeout timer
            mGetLanNvrTimeoutTimer = new IntervalTimer();
            mGetLanNvrTimeoutTimer.postTimer(onGetAddDevsTimeoutCallBack, GET_LAN_NVR_TIMEOUT_INTERVAL);

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        clearTimers();
        super.onDestroy();
    }

    private void clearTimers() {
        if (mGetLanNvrTimer != null) {
            mGetLanNvrTimer.clearTimer();
            mGetLanNvrTimer = null;
        }
        if (mGetLanNvrTimeoutTimer != null) {
            mGetLanNvrTimeoutTimer.clearTimer();
            mGetLanNvrTimeoutTimer = null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //close timer
        clearTimers();
        return super.onUnbind(intent);
    }

    /**
     * Each tick starts a LAN search whose results may arrive after later ticks. Only NVRs that
     * DeviceMgr does not hold are kept, and a repeated id is added once.
     */
    private IntervalTimer.OnTimerListener onGetAddNvrTimeCallback = new IntervalTimer.OnTimerListener() {
        @Override
        public void onTimer(int times) {
            if (mSeekHelper == null) {
                mSeekHelper = new SearchHelper();
            }
            mSeekHelper.seekLanNvr(new SearchHelper.OnSeekListener() {
                @Override
                public void onResult(List<LanDevInfo> lst) {
                    if (!Utils.isEmpty(lst)) {
                        for (LanDevInfo devInfo : lst) {
                            DeviceItem devTarget = DeviceMgr.getInstanceDevice(devInfo.devId);
                            if (devTarget == null && devInfo.isNvr()) {
                                if (null == mNvrIds) {
                                    mNvrIds = new ArrayList<String>();
                                }
                                if (!mNvrIds.contains(devInfo.devId)) {
                                    mNvrIds.add(devInfo.devId);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Stops further scans, then joins the ids: ["a","b","c"] gives "a-b-c", one id gives that id
     * alone, and no ids leave null.
     */
    private IntervalTimer.OnTimerListener onGetAddDevsTimeoutCallBack = new IntervalTimer.OnTimerListener() {
        @Override
        public void onTimer(int times) {
            if (mGetLanNvrTimer != null) {
                mGetLanNvrTimer.clearTimer();
                mGetLanNvrTimer = null;
            }

            String nvrIds = null;
            if (mNvrIds != null) {
                int i = 0;
                for (String nvrId : mNvrIds) {
                    if (0 == i++) {
                        nvrIds = nvrId;
                    } else {
                        nvrIds += "-" + nvrId;
                    }
                }
            }

            if (!TextUtils.isEmpty(nvrIds)) {
            }

            // Sent whether or not any NVR was found, so listeners learn that the scan is over.
            sendBroadcast(new Intent("com.evdavel.receiver.REPORT_NVR_END.ACTION"));
        }
    };

}
