/*
 * Lets the user pick how many IPC devices to add, between 1 and 255, with plus and minus buttons.
 * On submit it appends a timing record for this step to the shared status and stores the picked
 * count. For non-beam additions it first fetches the device list to see whether a new NVR is
 * already present. gotoNextPage then chooses the next Wi-Fi step from the phone's current SSID,
 * and passes that step the count, which may be lowered by one when an NVR is found.
 */
package com.cydedex.ui.devadd.zink;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.devadd.CustomFragment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 介绍：添加IPC数量界面<br>
 */
@SuppressLint("ValidFragment")
public class ZinkIpcCountFragment extends CustomFragment {

    /**
     * MAX_COUNT and MIN_COUNT bound what the plus and minus buttons can reach, and MIN_COUNT also
     * keeps the NVR adjustment on submit from going below one.
     */
    public static final int MAX_COUNT = 255;

    public static final int MIN_COUNT = 1;

    public static final int MAX_TIME = 200;

    public static final int MIN_TIME = 10;

    protected View mBtnSubmit;

    protected TextView mTvCount;

    protected View mIvPlus;

    protected View mIvMinus;

    /**
     * Count shown in mTvCount and kept within MIN_COUNT..MAX_COUNT by the buttons; on submit it is
     * stored in mStatus.ipcCount and handed to the next page.
     */
    private int mCurrCount = 1;

    /**
     * Copied into mStatus.timeoutLength each time gotoNextPage runs; nothing on this screen
     * changes it from 90.
     */
    private int mCurrTimeoutLength = 90;

    public static ZinkIpcCountFragment getInstance(StatusInfo status) {
        ZinkIpcCountFragment fragment = new ZinkIpcCountFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_ipc_count, null);
    }

    @Override
    protected void initView(View v, Bundle savedInstanceState) {
        setTitle(R.string.txt_adddev_type_zink_connection);

        mBtnSubmit = v.findViewById(R.id.btn_submit);
        mIvPlus = v.findViewById(R.id.iv_plus);
        mIvMinus = v.findViewById(R.id.iv_minus);
        mTvCount = v.findViewById(R.id.tv_count);
        mTvCount.setText("" + mCurrCount);

        mBtnSubmit.setOnClickListener(onClickListener);
        mIvPlus.setOnClickListener(onClickListener);
        mIvMinus.setOnClickListener(onClickListener);
    }

    final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_submit:
                    long currentTime = System.currentTimeMillis();
                    // This step's time is the gap since the previous page stamped lastTime, e.g.
                    // lastTime 10,000 and now 75,000 gives 65,000 ms; moving the stamp to now
                    // makes the following step measure from this click.
                    long ent_dnumCost = currentTime - mStatus.lastTime;
                    mStatus.lastTime = currentTime;

                    // The record value is this step's duration and the total since startTime, both
                    // formatted with the mm:ss pattern and joined by a hyphen.
                    String ent_dnum = TimeUtils.formatTime("mm:ss", ent_dnumCost);
                    ent_dnum += "-";
                    ent_dnum += TimeUtils.formatTime("mm:ss",
                            currentTime - mStatus.startTime);
                    try {
                        // resultData holds a JSON array with one object appended per step; if it
                        // cannot be parsed the exception is only printed, resultData stays as it
                        // was and the flow still continues.
                        JSONArray jsonArray = new JSONArray(mStatus.resultData);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("输入数量", ent_dnum);
                        jsonArray.put(jsonObject);
                        mStatus.resultData = jsonArray.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Stored before any NVR adjustment, so ipcCount keeps the number the user
                    // actually picked.
                    mStatus.ipcCount = mCurrCount;
                    Logger.e("janedoe", "before get Nvr : mCurrCount:" + mCurrCount);
                    // Beam additions skip the device-list check and go on with the picked count
                    // unchanged.
                    if (mStatus.isAddBeam) {
                        gotoNextPage();
                    } else {
                        /**
                         检测是否有NVR设备。
                         */
                        final Dialog loadingDlg = DlgHelper.showLoadingDlg(mContext, false);
                        DeviceRequest.getDeviceList(0, 50, 1,
                                new DeviceRequest.OnGetListListener() {
                                    @Override
                                    public void onResult(int resultCode,
                                                         List<DeviceItem> data, int nextType) {
                                        // Saved so the temporary decrement below can be undone
                                        // once the next page has been built with the adjusted
                                        // count.
                                        final int chosenCount = mCurrCount;
                                        if (loadingDlg != null && loadingDlg.isShowing()) {
                                            loadingDlg.dismiss();
                                        }
                                        // On a failed request or an empty list, nothing is lowered
                                        // and the picked count is passed on unchanged.
                                        if (NetUtil.IsSuccess(resultCode) && !Utils.isEmpty(data)) {
                                            for (DeviceItem item : data) {
                                                if (item.isNewDevice()) {
                                                    // Only the first new device with type 1 and nvr_type
                                                    // 2 matters: the count drops by one, never below
                                                    // MIN_COUNT, and the loop stops, so several such
                                                    // devices still lower it only once. Example: a pick
                                                    // of 3 becomes 2, while a pick of 1 stays 1.
                                                    if (item.type() == 1 && item.nvr_type == 2) {
                                                        if (mCurrCount > MIN_COUNT) {
                                                            mCurrCount--;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            Logger.e("janedoe", "has get Nvr : mCurrCount:" + mCurrCount);
                                        }
                                        Logger.e("janedoe", "after get nvr : mCurrCount:" + mCurrCount);
                                        gotoNextPage();
                                        // Restores the picked value after gotoNextPage has read
                                        // it, so submitting again after coming back starts from 3
                                        // again, not from 2.
                                        mCurrCount = chosenCount;
                                    }
                                });
                    }
                    break;

                case R.id.iv_minus:
                    // The strict comparison stops at MIN_COUNT, so the displayed count can never
                    // reach zero.
                    if (MIN_COUNT < mCurrCount) {
                        mCurrCount--;
                        mTvCount.setText("" + mCurrCount);
                    }
                    break;

                case R.id.iv_plus:
                    if (mCurrCount < MAX_COUNT) {
                        mCurrCount++;
                        mTvCount.setText("" + mCurrCount);
                    }
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * Android reports the SSID wrapped in double quotes, so they are stripped and the name
     * lowercased before checking for the device hotspot markers. A phone already on such a hotspot
     * goes straight to ZinkWifiInputFragment. Any other network, or no readable SSID, goes to
     * ZinkWifiConfigFragment to connect first. Both get mCurrCount as the number to add.
     */
    protected void gotoNextPage() {
        //1.mStatus.setTimeoutLength
        mStatus.timeoutLength = mCurrTimeoutLength;

        //2.gotoNextPage
        String SSID = null;
        WifiInfo mWifiInfo = Utils.getWiFiInfo(mContext);
        if (mWifiInfo != null) {
            SSID = mWifiInfo.getSSID();
            if (!TextUtils.isEmpty(SSID)) {
                SSID = SSID.replace("\"", "");
            }
        }

        if (SSID != null) {
            SSID = SSID.toLowerCase();
            if (SSID.contains("zmd_sap") || SSID.contains("ap_zmd")) {
                startFragment(ZinkWifiInputFragment.getInstance(mStatus, mCurrCount), true);
            } else {
                startFragment(ZinkWifiConfigFragment.getInstance(mStatus, mCurrCount), true);
            }
        } else {
            startFragment(ZinkWifiConfigFragment.getInstance(mStatus, mCurrCount), true);
        }
    }
}
