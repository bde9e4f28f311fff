/*
 * Waits for the phone to leave the device hotspot and reach an ordinary network, then opens
 * ZinkWifiConnectFragment with the shared status. The same test runs in two places: a connectivity
 * receiver on the application context, alive from onStart to onStop, and checkWifiInfo on every
 * resume. The test needs some mobile or Wi-Fi connection, and a connected Wi-Fi must not be on an
 * SSID containing zmd_sap or ap_zmd. The button only opens the system Wi-Fi settings so the user
 * can switch networks.
 */
package com.cydedex.ui.devadd.zink;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.CustomFragment;

/**
 * 热点配置界面2
 */
@SuppressLint("ValidFragment")
public class ZinkWifiConfigFragment2 extends CustomFragment implements View.OnClickListener {

    protected TextView mTvContent;

    private BroadcastReceiver mBroadcastReceiver = null;
    private Dialog mTryAgainDlg = null;
    private boolean monitorWifiChange = false;
    private Dialog mLoadingDlg = null;

    public static ZinkWifiConfigFragment2 getInstance(StatusInfo status) {
        ZinkWifiConfigFragment2 fragment = new ZinkWifiConfigFragment2();
        Bundle bundle = new Bundle();
        // 设置参数
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_softapp_connecting2, null);
    }

    @Override
    protected void initView(View v, Bundle savedInstanceState) {
        setTitle(R.string.txt_adddev_devtype_zink);

        mTvContent = v.findViewById(R.id.tv_content);
        LoadingBtn submit = v.findViewById(R.id.btn_submit);
        submit.setText(R.string.text_softap_goto_wifi_setting);
        submit.setOnClickListener(this);
    }

    /**
     * Cases: mobile data up with Wi-Fi off moves on; Wi-Fi on a hotspot SSID returns even when
     * mobile data is up; Wi-Fi on any other SSID, or with no readable SSID, moves on; nothing
     * connected does nothing.
     */
    BroadcastReceiver networkConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((mobileInfo != null && mobileInfo.isConnected()) || wifiInfo.isConnected()) {
                if (wifiInfo.isConnected()) {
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
                            return;
                        }
                    }
                }

                startFragment(ZinkWifiConnectFragment.getInstance(mStatus), true);
            }
        }
    };

    /**
     * Registers on the application context rather than mContext; unregistering must use that same
     * context, or Android rejects the receiver as not registered.
     */
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        CydedexApp.getAppContext().registerReceiver(networkConnectedReceiver, intentFilter);
    }

    private void unRegisterBroadcastReceiver() {
        // networkConnectedReceiver is set when the fragment is created and never cleared, so this
        // check always passes; each onStart/onStop pair registers and unregisters it once.
        if (networkConnectedReceiver != null) {
            CydedexApp.getAppContext().unregisterReceiver(networkConnectedReceiver);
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
                monitorWifiChange = true;
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkWifiInfo();
    }

    /**
     * Same test as networkConnectedReceiver, run on every resume, so coming back from settings
     * already on another network moves on at once. isZmdAp stays false unless Wi-Fi is connected
     * to a hotspot SSID.
     */
    public void checkWifiInfo() {

        ConnectivityManager connectMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isZmdAp = false;
        if ((mobileInfo != null && mobileInfo.isConnected()) || wifiInfo.isConnected()) {
            if (wifiInfo.isConnected()) {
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
                        isZmdAp = true;

                    }
                }
            }
            if (!isZmdAp) {
                startFragment(ZinkWifiConnectFragment.getInstance(mStatus), true);
            }
        }
    }

}
