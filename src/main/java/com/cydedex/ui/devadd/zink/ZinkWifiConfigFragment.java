/*
 * Guides the user to join the device's own hotspot through the system Wi-Fi settings, and moves on
 * once the phone is on it. Detection runs in two places: checkWifiInfo each time the screen
 * resumes, and gotoWifiConfigFragment from a signal-strength receiver that lives between onStart
 * and onStop. Both treat an SSID containing zmd_sap or ap_zmd as the hotspot and append a timing
 * record under the hotspot-connected key to mStatus.resultData. Both then open
 * ZinkWifiInputFragment with the status and mToAddNum.
 */
package com.cydedex.ui.devadd.zink;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.CustomFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ZinkWifiConfigFragment extends CustomFragment implements
        View.OnClickListener {

    /**
     * Non-null only while registered; unRegisterBroadcastReceiver relies on this to skip a second
     * unregister.
     */
    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * toAddNum is stored under to_add_num next to the shared status; the IPC count screen passes
     * its possibly adjusted count here.
     */
    public static ZinkWifiConfigFragment getInstance(StatusInfo status, int toAddNum) {
        ZinkWifiConfigFragment fragment = new ZinkWifiConfigFragment();
        Bundle bundle = new Bundle();
        // 设置参数
        bundle.putSerializable("status_info", status);
        bundle.putInt("to_add_num", toAddNum);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_softapp_connecting, null);
    }

    @Override
    protected void initView(View v, Bundle savedInstanceState) {
        TextView tvAddDevStandardStep1Standard = v.findViewById(R.id.tvadddev_standard_step1_standard);
        TextView tvAddDevStandardStep1StandardApNotAppear = v.findViewById(R.id.tv_adddev_standard_ap_not_appear_to_wait);
        ImageView ivAddDevStandardStep1Standard = v.findViewById(R.id.iv_adddev_standard_step1_standard);
        // Beam additions and other devices get different step text, a different hint for a hotspot
        // that does not appear, and a different picture, in the same layout.
        if (mStatus.isAddBeam) {
            tvAddDevStandardStep1Standard.setText(R.string.txt_adddev_zink_step1_beam);
            tvAddDevStandardStep1StandardApNotAppear.setText(R.string.txt_adddev_zink_beam_ap_not_appear_to_wait);
            ivAddDevStandardStep1Standard.setImageResource(R.drawable.adddev_standard_step1_beam);
        } else {
            tvAddDevStandardStep1Standard.setText(R.string.txt_adddev_zink_step1_zink);
            tvAddDevStandardStep1StandardApNotAppear.setText(R.string.txt_adddev_zink_zink_ap_not_appear_to_wait);
            ivAddDevStandardStep1Standard.setImageResource(R.drawable.adddev_standard_step1_standard);
        }
        LoadingBtn submit = v.findViewById(R.id.btn_submit);
        submit.setText(R.string.text_softap_goto_wifi_setting);
        submit.setOnClickListener(this);
    }

    /**
     * RSSI_CHANGED_ACTION is sent when the current Wi-Fi signal strength changes, so while
     * registered it repeatedly re-runs the hotspot check without the user doing anything.
     */
    public class WifiChangeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                gotoWifiConfigFragment();
            }
        }
    }

    /**
     * A new receiver is created and registered on mContext each time; paired with onStop so it
     * only lives while the fragment is started.
     */
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        mBroadcastReceiver = new WifiChangeBroadcastReceiver();
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * the field is cleared to make a repeated call a no-op.
     */
    private void unRegisterBroadcastReceiver() {
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unRegisterBroadcastReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Only opens the system Wi-Fi settings; moving on comes from onResume or the
                // receiver once the user has joined the hotspot.
                startActivity(new Intent(
                        android.provider.Settings.ACTION_WIFI_SETTINGS));
                break;

            default:
                break;
        }
    }

    /**
     * Example: a reported "AP_ZMD_x" becomes ap_zmd_x after quote stripping and lowercasing and
     * matches; any other name, or no Wi-Fi info, leaves the user on this screen.
     */
    private void gotoWifiConfigFragment() {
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

                // 从连接热点界面到配置Wifi界面
                long currentTime = System.currentTimeMillis();
                // The hotspot step's time runs from the stamp set by the previous page, then the
                // stamp moves to now for the Wi-Fi input page.
                long conn_dhpCost = currentTime - mStatus.lastTime;
                mStatus.lastTime = currentTime;

                String conn_dhp = TimeUtils.formatTime("mm:ss", conn_dhpCost);
                conn_dhp += "-";
                conn_dhp += TimeUtils.formatTime("mm:ss", currentTime
                        - mStatus.startTime);
                try {
                    JSONArray jsonArray = new JSONArray(mStatus.resultData);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("热点连接成功", conn_dhp);
                    jsonArray.put(jsonObject);
                    mStatus.resultData = jsonArray.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startFragment(ZinkWifiInputFragment.getInstance(mStatus, mToAddNum),
                        true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkWifiInfo();
    }

    /**
     * Run from onResume, so coming back from system settings is checked at once without waiting
     * for a signal change.
     */
    public void checkWifiInfo() {
        ConnectivityManager connectMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only a connected Wi-Fi network is examined; mobile data alone never moves this screen
        // on.
        if (wifiInfo.isConnected() && wifiInfo.isConnected()) {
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

                    long currentTime = System.currentTimeMillis();
                    long conn_dhpCost = currentTime - mStatus.lastTime;
                    mStatus.lastTime = currentTime;

                    String conn_dhp = TimeUtils.formatTime("mm:ss",
                            conn_dhpCost);
                    conn_dhp += "-";
                    conn_dhp += TimeUtils.formatTime("mm:ss", currentTime
                            - mStatus.startTime);
                    try {
                        JSONArray jsonArray = new JSONArray(mStatus.resultData);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("热点连接成功", conn_dhp);
                        jsonArray.put(jsonObject);
                        mStatus.resultData = jsonArray.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Same record and same target as gotoWifiConfigFragment.
                    startFragment(ZinkWifiInputFragment.getInstance(mStatus, mToAddNum),
                            true);
                }
            }
        }
    }
}
