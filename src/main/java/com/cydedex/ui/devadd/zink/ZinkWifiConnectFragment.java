/*
 * Waits for devices to join during Wi-Fi setup, then passes the ones it found to a naming screen.
 * initFragment starts two pollers and a one-shot timeout. One poller asks
 * SoftAPRequest.getAddingDevices and the other reads the cloud device list. Both feed devList,
 * mGetNewNvrNum and the shared mStatus. When devList.size() plus mGetNewNvrNum reaches
 * mStatus.ipcCount, every timer is cleared and the fragment moves on. If the timeout fires first,
 * it moves on with whatever was found, or goes to a retry dialog or the failure screen.
 */
package com.cydedex.ui.devadd.zink;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.Resource;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.LanDevInfo;
import com.cydedex.net.NetDef;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.request.SoftAPRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.CustomFragment;
import com.cydedex.ui.devadd.NameDevicesFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;
import com.cydedex.ui.devadd.autoaddnew.NameAutoAddNvrIpcFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ZinkWifiConnectFragment extends CustomFragment
{
    /**
     * 200 * 1000L ms, so the search gives up after 200 seconds.
     */
    public static final long GET_ADD_DEVS_TIME_INTERVAL = 200 * 1000L;
    /**
     * Frame interval handed to the wave animation's startAnimation.
     */
    public static final long PLAY_TIME_INTERVAL = 750;

    /**
     * Only the shared status goes into the arguments, under "status_info". Unlike the input
     * screen's factory, no add count is stored.
     */
    public static ZinkWifiConnectFragment getInstance(StatusInfo info)
    {
        ZinkWifiConnectFragment fragment = new ZinkWifiConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    protected AnimateImage mPlayView;
    protected TextView     mTvFindTip;

    /**
     * Cleared on completion, on timeout and in onDestroy, so a response cannot start a second
     * navigation.
     */
    private IntervalTimer       mGetAddingDevsTimer   = null;
    private IntervalTimer       mGetAddingNewNvrTimer = null;
    private IntervalTimer       mGetAddDevsTimeoutTimer = null;
    /**
     * Incremented only while mStatus.devId is null, and each increment also sets mStatus.devId.
     * Type-1 devices counted here are never stored in devList, so every completion check adds this
     * to devList.size().
     */
    private int                 mGetNewNvrNum = 0;
    /**
     * Keyed by device ID, so a device reported again by either poller replaces its entry instead
     * of being counted twice.
     */
    Hashtable<String, LanDevInfo> devList = new Hashtable<>();
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_add_wifi_connect_zink, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState)
    {
        setTitle(R.string.txt_adddev_devtype_zink);
        mTvFindTip = root.findViewById(R.id.tv_device_found);
        mPlayView = root.findViewById(R.id.piv_content);
        // Starts the wave animation and empties the found tip until the first device shows up.
        mPlayView.setImageResources(Resource.IDS_WIFI_WAVE);
        mPlayView.startAnimation(PLAY_TIME_INTERVAL);
        mTvFindTip.setText("");
    }

    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
        mGetAddingDevsTimer = new IntervalTimer();
        // The SoftAP poll is given 1000L and 3000L as its timings, while the cloud poll below uses
        // 1000L and 5000L.
        mGetAddingDevsTimer.addTimer(onGetAddDevsTimeCallback, 1000L, 3000L);
        mGetAddingNewNvrTimer = new IntervalTimer();
        mGetAddingNewNvrTimer.addTimer(onGetAddNvrTimeCallback, 1000L, 5000L);
        mGetAddDevsTimeoutTimer = new IntervalTimer();
        mGetAddDevsTimeoutTimer.postTimer(onGetAddDevsTimeoutCallBack, GET_ADD_DEVS_TIME_INTERVAL);
    }

    @Override
    public void onDestroy()
    {
        // All three timers are cleared so no callback runs after the fragment is destroyed.
        if (mGetAddDevsTimeoutTimer != null)
        {
            mGetAddDevsTimeoutTimer.clearTimer();
        }
        if (mGetAddingDevsTimer != null)
        {
            mGetAddingDevsTimer.clearTimer();
        }
        if (mGetAddingNewNvrTimer != null)
        {
            mGetAddingNewNvrTimer.clearTimer();
        }
        mPlayView.stopAnimation();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    private IntervalTimer.OnTimerListener onGetAddDevsTimeCallback = new IntervalTimer.OnTimerListener()
    {
        @Override
        public void onTimer(int times)
        {
            SoftAPRequest.getAddingDevices(new HttpResult.OnPartListListener<SoftAPRequest.GetAddingDevicesBean>() {
                @Override
                public void onResult(int result, List<SoftAPRequest.GetAddingDevicesBean> dataList, int hasMore) {
                    // A response can arrive after the user has left, so it is dropped unless the
                    // fragment is still valid.
                    if (!isFragmentValid())
                        return;
                    if (NetUtil.IsSuccess(result)) {
                        if (dataList != null && dataList.size() != 0) {
                            for (SoftAPRequest.GetAddingDevicesBean data : dataList) {
                                // In beam-adding mode, only device types 15 and 16 are accepted
                                // and every other type is skipped.
                                if (mStatus.isAddBeam && (data.device_type != 15 && data.device_type != 16))
                                    continue;

                                LanDevInfo devInfo = new LanDevInfo(data.physical_id, data.device_type, data.pic_url);

                                // May record the device as the mStatus type-1 device, store it in
                                // devList, or ignore it as a duplicate.
                                filterDuplicateDevices(devInfo);
                                // Checked after each device, so the loop leaves as soon as the
                                // target is met. For example, with ipcCount 3, two devices in
                                // devList plus one type-1 device gives 3 >= 3.
                                if ((devList.size() + mGetNewNvrNum) >= mStatus.ipcCount) {
                                    if (mGetAddDevsTimeoutTimer != null){
                                        mGetAddDevsTimeoutTimer.clearTimer();
                                    }
                                    if (mGetAddingDevsTimer != null) {
                                        mGetAddingDevsTimer.clearTimer();
                                    }
                                    if (mGetAddingNewNvrTimer != null) {
                                        mGetAddingNewNvrTimer.clearTimer();
                                    }
                                    List<LanDevInfo> addList = getDevList(devList);
                                    // A non-null devId means a type-1 device was recorded, so the
                                    // combined type-1 and device naming screen is used. Otherwise
                                    // the plain naming screen is used.
                                    if (mStatus.devId != null) {
                                        startFragment(NameAutoAddNvrIpcFragment.getInstance(mStatus, (ArrayList) addList), true);
                                    } else {
                                        startFragment(NameDevicesFragment.getInstance(mStatus, (ArrayList) addList), true);
                                    }
                                    return;
                                }
                                Logger.d("data id:" + data.physical_id);
                            }
                        }
                    }
                    // Logged for every response, including failed or empty ones.
                    Logger.d("get device:" + devList.size());
                }
            });
        }
    };

    private IntervalTimer.OnTimerListener onGetAddNvrTimeCallback = new IntervalTimer.OnTimerListener() {
        @Override
        public void onTimer(int times) {
            DeviceRequest.getDeviceList(0, 50, 1011, new DeviceRequest.OnGetListListener()   {
                @Override
                public void onResult(int result, List<DeviceItem> dataList, int hasMore) {
                    // Failed requests and empty lists are ignored; the next tick simply tries
                    // again.
                    if (!isFragmentValid() || !NetUtil.IsSuccess(result) || Utils.isEmpty(dataList))
                        return;
                    for (DeviceItem item : dataList) {
                        // In beam-adding mode, only new devices of type 15 or 16 go on.
                        if (mStatus.isAddBeam && (!item.isNewDevice() || (item.type() != 15 && item.type() != 16)))
                            continue;

                        // A new type-1 device whose nvr_type is 2 is recorded here directly, with
                        // its icon built from device_model. Only the first one counts, because
                        // devId is set on the first match.
                        if (item.isNewDevice() && item.type() == 1 && item.nvr_type == 2) {
                            if (mStatus.devId == null) {
                                mGetNewNvrNum++;
                                mTvFindTip.setText(getString(R.string.txt_adddev_device_found_tip, devList.size()+ mGetNewNvrNum));
                                mStatus.addType = 1;
                                mStatus.devId = item.physical_id;
                                mStatus.devType = 1;
                                mStatus.hub_dev_pic_url = NetDef.Url.GetDeviveIcon(item.device_model);
                                if (mGetAddingNewNvrTimer != null) {
                                    mGetAddingNewNvrTimer.clearTimer();
                                }
                            }
                        } else if (item.isNewDevice()) {
                            // Any other new device, including a type-1 device with a different
                            // nvr_type, goes through the same duplicate filter as the SoftAP
                            // poller.
                            LanDevInfo devInfo = new LanDevInfo(item.physical_id,item.type(), NetDef.Url.GetDeviveIcon(item.device_model));
                            filterDuplicateDevices(devInfo);
                        }
                        // Uses the same completion rule and the same destination choice as the
                        // SoftAP poller.
                        if ((devList.size() + mGetNewNvrNum) >= mStatus.ipcCount) {
                            // 已找到足够的设备，停止所有轮询定时器
                            if (mGetAddDevsTimeoutTimer != null){
                                mGetAddDevsTimeoutTimer.clearTimer();
                            }
                            if (mGetAddingDevsTimer != null) {
                                mGetAddingDevsTimer.clearTimer();
                            }
                            if (mGetAddingNewNvrTimer != null) {
                                mGetAddingNewNvrTimer.clearTimer();
                            }
                            List<LanDevInfo> addList = getDevList(devList);
                            if (mStatus.devId != null) {
                                startFragment(NameAutoAddNvrIpcFragment.getInstance(mStatus, (ArrayList) addList), true);
                            } else {
                                startFragment(NameDevicesFragment.getInstance(mStatus, (ArrayList) addList), true);
                            }
                            return;
                        }
                    }
                }
            });
        }
    };

    private IntervalTimer.OnTimerListener onGetAddDevsTimeoutCallBack = new IntervalTimer.OnTimerListener()
    {
        @Override
        public void onTimer(int times)
        {
            if (!isFragmentValid())
                return;
            // Both pollers are stopped first, so the decision below is based on what was collected
            // up to now.
            if (mGetAddingDevsTimer != null){
                mGetAddingDevsTimer.clearTimer();
            }
            if (mGetAddingNewNvrTimer!= null){
                mGetAddingNewNvrTimer.clearTimer();
            }
            // Nothing was found at all: no stored devices and no type-1 device.
            if(Utils.isEmpty(devList) && mGetNewNvrNum == 0)
            {
                // 0 means this is the first attempt. The dialog's retry sets the value to 1, so a
                // second timeout with no devices resets it to 0 and opens the failure screen
                // instead.
                if( mStatus.firstTimeWifiConnect == 0)
                {
                    showTryAgainDialog();
                }
                if( mStatus.firstTimeWifiConnect == 1 )
                {
                    mStatus.firstTimeWifiConnect = 0;
                    Logger.d("show try again failed...");
                    startFragment(WifiConnectFailedFragment.getInstance(mStatus), true);
                }
            }
            else
            {
                // Partial results are accepted here, even when fewer than mStatus.ipcCount devices
                // were found.
                List<LanDevInfo> addList = getDevList(devList);
                if (mStatus.devId != null) {
                    startFragment(NameAutoAddNvrIpcFragment.getInstance(mStatus, (ArrayList) addList), true);
                } else {
                    startFragment(NameDevicesFragment.getInstance(mStatus, (ArrayList) addList), true);
                }
            }
        }
    };

    /**
     * A type-1 device is counted in mGetNewNvrNum only if no devId is recorded yet, and the
     * duplicate flag is not checked for it. Any other type that is not already in devList is
     * stored through showAddingProgress. A type-1 device seen after devId is set is ignored.
     */
    private void filterDuplicateDevices(LanDevInfo devInfo){
        boolean isDuplicate = false;
        if (devList.containsKey(devInfo.devId)){
            isDuplicate = true;
        }
        if(mStatus.devId == null && devInfo.devType == 1){
            mGetNewNvrNum++;
            mTvFindTip.setText( getString(R.string.txt_adddev_device_found_tip, devList.size()+ mGetNewNvrNum));
            mStatus.addType = 1;
            mStatus.devId = devInfo.devId;
            mStatus.devType = 1;
            mStatus.hub_dev_pic_url = devInfo.devPicUrl;
            // Once a type-1 device is recorded, the cloud poll is no longer needed and is cleared.
            // The SoftAP poll keeps running.
            if (mGetAddingNewNvrTimer != null) {
                mGetAddingNewNvrTimer.clearTimer();
            }
        }else if (!isDuplicate && (devInfo.devType == 15 || devInfo.devType == 16)){
            showAddingProgress(devInfo);
        }else if (!isDuplicate && devInfo.devType != 1)
        {
            showAddingProgress(devInfo);
        }
    }
    /**
     * Stores the device, updates the found count, and appends a timing entry to
     * mStatus.resultData.
     */
    private void showAddingProgress(LanDevInfo devInfo){
        devList.put(devInfo.devId, devInfo);
        mTvFindTip.setText(getString(R.string.txt_adddev_device_found_tip, (devList.size() + mGetNewNvrNum)));
        long currentTime = System.currentTimeMillis();
        // The time since the previous event, after which lastTime moves to now. For example,
        // lastTime 10,000 and now 75,000 gives 65,000 ms, formatted "01:05". The value becomes
        // "since previous-since start".
        long push_dev_costTime = currentTime - mStatus.lastTime;
        mStatus.lastTime = currentTime;
        String push_dev = TimeUtils.formatTime("mm:ss",push_dev_costTime);
        push_dev = push_dev + "-";
        push_dev = push_dev + TimeUtils.formatTime("mm:ss",currentTime - mStatus.startTime);
        try{
            // resultData must hold a JSON array. If it does not parse, the exception is printed
            // and resultData is left unchanged.
            JSONArray jsonArray = new JSONArray(mStatus.resultData);
            JSONObject jsonObject = new JSONObject();
            // The key joins a fixed label, the current devList size and the ID, so each stored
            // device gets its own key.
            String devId = String.format("（ID:%s）",devInfo.devId);
            jsonObject.put("APP收到设备"+devList.size()+devId,push_dev);
            jsonArray.put(jsonObject);
            mStatus.resultData = jsonArray.toString();
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies the table's values into a list, skipping any entry already in the list by equals. The
     * order follows Hashtable iteration, not the order in which devices were found.
     */
    private List<LanDevInfo> getDevList(Hashtable<String, LanDevInfo> devTable){
        List<LanDevInfo> list = new ArrayList<>();
        Iterator iter = devTable.values().iterator();
        while (iter.hasNext()) {
            LanDevInfo data = (LanDevInfo)iter.next();
            if (!list.contains(data))
                list.add(data);
        }
        return list;
    }

    private void showTryAgainDialog()
    {
        Logger.d("show try again...");
        if (!isFragmentValid())
        {
            return;
        }
        DlgHelper.show(getActivity(), R.string.dlg_adddev_wifi_config_failed, R.string.try_again, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setting the value to 1 before restarting configuration sends the next empty
                // timeout to the failure screen.
                mStatus.firstTimeWifiConnect = 1;
                startFragment(ZinkWifiConfigFragment.getInstance(mStatus,mToAddNum), true);
            }
        });
    }
}
