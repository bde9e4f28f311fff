/*
 * Waits for the phone to leave the hub's soft-AP Wi-Fi and regain a usable network, then moves on
 * to WifiConnectingFragment with the same statusInfo. A connectivity broadcast receiver is
 * registered in onStart and removed in onStop, and onResume also checks once directly, so a change
 * made while the Wi-Fi settings screen was in front is picked up on return. The submit button
 * opens the system Wi-Fi panel or settings screen, chosen by SDK level. On Android 13 and later it
 * asks for the nearby Wi-Fi permission first.
 */
package app.adddev;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.support.widget.LoadingBtn;

import devadd.AddDeviceBaseFragment;

@SuppressLint("ValidFragment")
public class SoftApConnectingFragment extends AddDeviceBaseFragment
        implements View.OnClickListener {

    protected TextView statusText;
    /**
     * Runs the same check on every connectivity broadcast received while registered, so the
     * fragment can advance as soon as the network changes.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkState();
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.btn_submit) {
            // Android 13 and later: without NEARBY_WIFI_DEVICES the tap only requests it with
            // request code 999 and opens nothing; once it is granted, a tap opens the Wi-Fi panel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                    // 请求权限
                    requestPermissions(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, 999);
                } else {
                    startActivity(new Intent("android.settings.panel.action.WIFI"));
                }
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startActivity(new Intent(android.provider.Settings.Panel.ACTION_WIFI));
            } else {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        }
    }

    /**
     * Reads the per-type NetworkInfo for mobile and Wi-Fi; either may be null, and null counts as
     * not connected.
     */
    private void checkNetworkState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Go on once a network is up, unless Wi-Fi is still joined to the hub's network.
        boolean isConnected = (mobNetInfo != null && mobNetInfo.isConnected()) || (wifiNetInfo != null && wifiNetInfo.isConnected());
        // Example: mobile data up and Wi-Fi joined to the hub gives isConnected true, but the
        // exclusion holds and nothing happens; mobile up with Wi-Fi off, or Wi-Fi on another
        // network, moves on.
        if (isConnected
                && !(wifiNetInfo != null && wifiNetInfo.isConnected() && isHubWifiConnected())) {
            startFragment(WifiConnectingFragment.newInstance(statusInfo), true);
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_softapp_connecting2, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks once on return, covering changes made while the receiver was not registered.
        refreshNetworkState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver is registered once per start/stop
        // cycle.
        registerNetworkReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterNetworkReceiver();
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registered on the application context rather than this fragment's host, so onStop
            // must remove it.
            CydedexApp.getContext().registerReceiver(networkReceiver,filter,
                    Context.RECEIVER_EXPORTED);
        } else {
            CydedexApp.getContext().registerReceiver(networkReceiver,filter);
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            CydedexApp.getContext().unregisterReceiver(networkReceiver);
        }
    }


    /**
     * Protected hook so a subclass can change or extend the check done on resume.
     */
    protected void refreshNetworkState() {
        checkNetworkState();
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.txt_adddev_devtype_zink);
        statusText = (TextView) findView(AppResources.id.tv_content);
        LoadingBtn btn = (LoadingBtn) findView(AppResources.id.btn_submit);
        btn.setText(AppResources.string.text_softap_goto_wifi_setting);
        btn.setOnClickListener(this);
    }

    /**
     * Passes status as a serializable argument under the key status_info, the same key
     * WifiConnectingFragment.newInstance uses.
     */
    public static SoftApConnectingFragment newInstance(AddDeviceStatus status) {
        SoftApConnectingFragment fragment = new SoftApConnectingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);
        return fragment;
    }

}
