/*
 * Guides the phone onto the device's own access point (ZMD_SAP, or AP_ZMD when adding a Beam) and
 * then opens WifiInputAutoFragment, passing the network the phone was on earlier when one was
 * recorded. initData records that earlier SSID, and initViews picks the target SSID, texts and
 * apType from statusInfo.isAddBeam. The submit button calls connectToSoftAp. On Android 10 and
 * later it opens the Wi-Fi settings panel, after the nearby-Wi-Fi permission on Android 13 and
 * later; on older versions it configures the network directly. Navigation can come from a
 * two-second SSID poll started in onResume, an RSSI-changed receiver registered between onStart
 * and onStop, or the check in openWifiSettings.
 */
package app.adddev;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.support.widget.LoadingBtn;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;

import app.api.DeviceApi;

import app.util2.AppUtils;
import app.util2.CommonUtils;

import devadd.AddDeviceBaseFragment;

@SuppressLint("ValidFragment")
public class SoftApConnectFragment extends AddDeviceBaseFragment implements View.OnClickListener {
    /**
     * Non-null only between registerWifiReceiver and unregisterWifiReceiver.
     */
    private BroadcastReceiver wifiStateReceiver = null;
    private boolean connected = false;
    /**
     * Set by the submit button; openWifiSettings acts on its SSID comparison only once this is
     * true.
     */
    private boolean userClicked = false;
    /**
     * connected is set by connectWifi and openWifiSettings, connectedToTarget only by
     * openWifiSettings; the lifecycle callbacks need both before requesting the token.
     */
    private boolean connectedToTarget = false;

    /**
     * Stored with surrounding double quotes, because WifiInfo.getSSID returns a UTF-8 name wrapped
     * in quotes, so comparisons use equals directly. It stays empty until initViews sets it.
     */
    private String targetSsid = "";

    /**
     * Path for versions below Android 10. It adds an open network for targetSsid, opens the system
     * Wi-Fi picker, and then tries to switch to the saved target network itself.
     */
    private void connectWifi() {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = targetSsid;
        wifiConfig.wepTxKeyIndex = 0;
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        WifiManager wifiManager = (WifiManager) hostActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wifiManager.addNetwork(wifiConfig);

        // Read before the picker opens, so it reflects the connection at the time of the click.
        WifiInfo info = wifiManager.getConnectionInfo();
        String macAddress = info.getMacAddress();

        startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));

        // If the phone is already on the target, the token is requested at once.
        if(info.getSSID().trim().equals(targetSsid))
        {
            onWifiConnected();
        }

        // getConfiguredNetworks needs location permission. This method asks for it and returns,
        // and does not retry after the grant.
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }

        // Disables every other saved network until the target one is found
        List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
            // A null SSID counts as a non-match and that network is disabled as well. For example,
            // with [HomeNet, target], HomeNet is disabled and then the target is enabled.
            if (wifiConfiguration.SSID == null || !wifiConfiguration.SSID.equals(targetSsid)) {
                wifiManager.disableNetwork(wifiConfiguration.networkId);
                continue;
            }
            // The disconnect, enableNetwork with attemptConnect true, and reconnect run in that
            // order to move the phone off its current network onto the target.
            wifiManager.disconnect();
            boolean enabled = wifiManager.enableNetwork(wifiConfiguration.networkId, true);
            wifiManager.reconnect();

            // Reads the connection again after the reconnect, so this succeeds once the phone is on
            // the target.
            if( enabled && wifiManager.getConnectionInfo().getSSID().trim().equals(wifiConfiguration.SSID))
            {
                connected = true;
                connectIfPending();
                return;
            }

            // Stops after the first target entry whether or not the check passed; networks listed
            // after it are not disabled.
            break;
        }

    }

    /**
     * Set to 1 by initViews for the non-Beam target; it picks which not-connected toast
     * openWifiSettings shows. onStop resets it to 0.
     */
    private int apType = 0;

    /**
     * Puts statusInfo under the "status_info" argument key, so it is carried with the fragment.
     */
    public static SoftApConnectFragment newInstance(AddDeviceStatus statusInfo) {
        SoftApConnectFragment fragment = new SoftApConnectFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Requests the token only after connectWifi or openWifiSettings has confirmed the target.
     */
    private void connectIfPending() {
        if (connected) {
            this.onWifiConnected();
        }
    }

    /**
     * Moves on only when isHubWifiConnected reports true, passing currentSsid when initData
     * recorded one.
     */
    private void goToConnectResult() {
        if (isHubWifiConnected()) {
            if (TextUtils.isEmpty(currentSsid))
                startFragment(WifiInputAutoFragment.newInstance(statusInfo), true);
            else
                startFragment(WifiInputAutoFragment.newInstanceWithSsid(statusInfo, currentSsid), true);

        }
    }

    /**
     * RSSI_CHANGED fires on each signal-strength change, so goToConnectResult runs repeatedly
     * while the receiver is registered. On API 26 and above it is registered as exported.
     */
    private void registerWifiReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        wifiStateReceiver = new WifiStateReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hostActivity.registerReceiver(wifiStateReceiver, intentFilter,
                    Context.RECEIVER_EXPORTED);
        } else {
            hostActivity.registerReceiver(wifiStateReceiver, intentFilter);
        }
    }

    /**
     * Nulls the field so a second call skips unregisterReceiver.
     */
    private void unregisterWifiReceiver() {
        if (wifiStateReceiver != null) {
            hostActivity.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
    }

    /**
     * Run by the onResume poll. It compares the quoted SSID with targetSsid and, on a match, opens
     * WifiInputAutoFragment without the isHubWifiConnected check that goToConnectResult makes. For
     * example, getSSID returning "\"ZMD_SAP\"" matches in the non-Beam case.
     */
    public void checkConnectedSsid(){
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wlanInfo = wifiManager.getConnectionInfo();
        if(wlanInfo.getSSID().trim().equals(targetSsid))
        {
            if (TextUtils.isEmpty(currentSsid))
                startFragment(WifiInputAutoFragment.newInstance(statusInfo), true);
            else
                startFragment(WifiInputAutoFragment.newInstanceWithSsid(statusInfo, currentSsid), true);
        }
    }

    /**
     * On API 33 and above, NEARBY_WIFI_DEVICES must be granted first; it is requested with code
     * 999, and onRequestPermissionsResult opens the panel once granted. On API 29 to 32 the panel
     * opens directly, and older versions use connectWifi.
     */
    protected void connectToSoftAp() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                Log.e("aaa","=======  无权限");
                // Request for wi-fi permission.
                requestPermissions(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, 999);
            }else {
                Log.e("aaa","======= " + " 有权限");
                openWifiSettings();
            }
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ){
            openWifiSettings();
        }else {
            connectWifi();
        }
    }

    /**
     * Holds the current poll task so onPause can remove it. The Handler is bound to the looper of
     * the thread that creates the fragment.
     */
    Runnable checkRunnable;
    Handler handler = new Handler();

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Any failure while reading the Wi-Fi state just leaves currentSsid empty.
        try {
            if (CommonUtils.isWifiConnected(getContext())) {
                WifiInfo info = CommonUtils.getWifiInfo(getContext());
                if (info != null) {
                    // Quotes are stripped here, unlike targetSsid. For example, "\"HomeNet\""
                    // becomes HomeNet.
                    String connectedSsid = info.getSSID().replace("\"", "").trim();
                    // When the phone is already on one of the two AP names, currentSsid stays
                    // empty, so no AP name is passed on as the home network.
                    if (!connectedSsid.contentEquals("ZMD_SAP") && !connectedSsid.contentEquals("AP_ZMD"))
                        currentSsid = connectedSsid;
                }
            }
        } catch (Exception ignore) {
        }
    }

    private String currentSsid = "";

    /**
     * Copies only adding_token and shows no loading dialog; JSON errors are ignored.
     */
    public void requestAddingToken() {
        DeviceApi.queryDeviceModel("", statusInfo.devId, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject json) {
                if (ErrorCodes.isSuccess(result)) {
                    try {
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                if (data.has("adding_token")) {
                                    statusInfo.adding_token = data.getString("adding_token");
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.btn_submit) {
            userClicked = true;
            connectToSoftAp();
        }
    }

    @Override
    public void onPause() {

        Log.d("softap",  "registerBroadcastReceiver on pause");
        // Stops the SSID poll while paused; onResume starts a new one.
        handler.removeCallbacks(checkRunnable);

        // On pause, resume and start, the token is requested again once openWifiSettings found the
        // phone on the target.
        if (connectedToTarget) {
            connectIfPending();
        }
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("aaa","返回权限========== "+ requestCode);
        // Tests the permission state itself rather than requestCode or grantResults, so any
        // permission result opens the panel once NEARBY_WIFI_DEVICES is granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED) {
            Log.e("aaa","获取权限成功   ");
            openWifiSettings();
        }
    }

    /**
     * Milliseconds between SSID checks; the first check also waits one interval.
     */
    int pollIntervalMs = 2000;

    @Override
    public void onResume() {

        // The task reposts itself after each check, so polling continues until onPause removes it.
        handler.postDelayed(checkRunnable = new Runnable() {
            @Override
            public void run() {
                checkConnectedSsid();
                handler.postDelayed(checkRunnable, pollIntervalMs);
            }
        }, pollIntervalMs);

        if (connectedToTarget) {
            connectIfPending();
        }

        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with unregisterWifiReceiver in onStop.
        registerWifiReceiver();

        if (connectedToTarget) {
            connectIfPending();
        }
    }



    @Override
    public void onStop() {
        super.onStop();

        unregisterWifiReceiver();
        apType = 0;
        Log.d("softap", "registerBroadcastReceiver on stop");
    }

    @Override
    protected void initViews() {

        setTitleRes(AppResources.string.txt_adddev_type_zink_connection);

        TextView tvAPNeedToConnect = findView(AppResources.id.tvadddev_standard_step1_standard);
        TextView tvAPNotAppear = findView(AppResources.id.tv_adddev_standard_ap_not_appear_to_wait);
        ImageView ivAPNeedToConnect = findView(AppResources.id.iv_adddev_standard_step1_standard);
        TextView mesharemessage = findView(AppResources.id.mesharemessage);

        if (BrandConfig.isImportBrand()) {
            findView(AppResources.id.tv_adddev_standard_read_instruction_tip).setVisibility(View.GONE);
        }

        if (statusInfo.isAddBeam) {
            setTitle("Add Beam");
            // Quoted to match the form returned by getSSID.
            targetSsid = "\"AP_ZMD\"";

            Log.d("softap", "ssid is 2" + targetSsid.toString());


            mesharemessage.setText(AppResources.string.txt_addev_zink_step2_zink_improvement2);
            tvAPNeedToConnect.setText(AppResources.string.txt_adddev_zink_step1_beam);
            tvAPNotAppear.setText(AppResources.string.txt_adddev_zink_beam_ap_not_appear_to_wait);
            ivAPNeedToConnect.setImageResource(AppResources.drawable.adddev_standard_step1_beam);
        } else {

            targetSsid = "\"ZMD_SAP\"";
            mesharemessage.setText(AppResources.string.txt_addev_zink_step2_zink_improvement);

            // Only the non-Beam branch sets apType, which selects the ZAP toast in
            // openWifiSettings.
            apType = 1;

            tvAPNeedToConnect.setText(AppResources.string.txt_adddev_zink_step1_zink);
            tvAPNotAppear.setText(AppResources.string.txt_adddev_zink_zink_ap_not_appear_to_wait);
            ivAPNeedToConnect.setImageResource(AppResources.drawable.adddev_standard_step1_standard);
        }

        LoadingBtn submitButton = findView(AppResources.id.btn_submit);

        submitButton.setText(AppResources.string.text_softap_goto_wifi_setting);

        submitButton.setOnClickListener(this);
    }


    public class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any signal-strength change triggers the hub check in goToConnectResult.
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                goToConnectResult();
            }
        }
    }

    public void onWifiConnected() {
        requestAddingToken();
    }

    /**
     * Launches the Wi-Fi panel with request code 545, then reads the connection immediately. The
     * check therefore sees the network the phone was on as the panel opened.
     */
    public void openWifiSettings() {
        Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
        startActivityForResult(panelIntent, 545);

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wlanInfo = wifiManager.getConnectionInfo();

        if (wlanInfo != null) {

            // The toast text depends on apType: 1 for the non-Beam target, any other value for the
            // Beam one.
            if(!wlanInfo.getSSID().trim().equals(targetSsid) && userClicked)
            {
                if (apType == 1) {
                    AppUtils.showShortToastRes(AppResources.string.txt_adddev_type_zink_notconnect_zap);
                } else {
                    AppUtils.showShortToastRes(AppResources.string.txt_adddev_type_zink_notconnect_zap2);
                }
            }

            // Setting both flags makes the later start, resume and pause callbacks request the
            // adding token.
            if (wlanInfo.getSSID().trim().equals(targetSsid) && userClicked) {
                connectedToTarget = true;
                connected = true;
            }

            // Runs whether or not the SSID matched; it moves on only if isHubWifiConnected reports
            // true.
            goToConnectResult();
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_softapp_connecting, null);
    }

}
