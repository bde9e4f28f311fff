/*
 * Shows the name of the Wi-Fi network the phone is on, takes a password for it, and passes both,
 * with the device count, to EzlinkQrFragment. newInstance packs the arguments and onCreate reads
 * the device count back. onInitData fills the screen once through updateWifiInfo. Between onStart
 * and onStop a receiver for signal-strength broadcasts calls updateWifiInfo again, so the name
 * follows network changes. submit runs from either the keyboard Done action or the next button.
 */
package app.devadd;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;

import app.util2.KeyboardWatcher;
import app.util2.NetworkUtils;
import devadd.AddDeviceBaseFragment;

/**
 * Wifi配置
 */

@SuppressLint("ValidFragment")
public class WifiConfigFragment extends AddDeviceBaseFragment {

    /**
     * Last SSID put on screen. updateWifiInfo compares new readings against it, so the name view
     * and password are reset only when the network really changes.
     */
    private String ssid;
    protected WifiInfo wifiInfo;
    /**
     * Read in onCreate, with 1 given as the fallback. It is passed unchanged to EzlinkQrFragment.
     */
    private int deviceCount;
    protected TextView wifiNameView;
    protected EditText wifiPasswordView;
    protected View nextView;
    private ScrollView scrollView;

    public static WifiConfigFragment newInstance(@NonNull AddDeviceStatus status, int deviceCount) {
        Logger.logDebug();
        WifiConfigFragment fragment = new WifiConfigFragment();
        Bundle bundle = new Bundle();

        // The "extra_device_count" key must match the key onCreate reads.
        bundle.putSerializable("status_info", status);
        bundle.putInt("extra_device_count", deviceCount);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Does nothing while the name view is empty, which is the case when no network was found. The
     * password may be empty and is forwarded as typed.
     */
    protected void submit() {
        String wifiName = wifiNameView.getText().toString();
        String wifiPassword = wifiPasswordView.getText().toString();
        if (!TextUtils.isEmpty(wifiName)) {
            startFragment(EzlinkQrFragment.newInstance(statusInfo, wifiName, wifiPassword, deviceCount), true);
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        updateWifiInfo();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceCount = intFromArguments("extra_device_count", 1);
    }

    @Override
    public void onStart() {
        // Registered here and unregistered in onStop, so broadcasts only reach the fragment while
        // it is started. On API 26+ the flags overload is used to state the export mode.
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(rssiReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(rssiReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        // Must stay paired with the registration in onStart. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(rssiReceiver);
        super.onStop();
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.title_ezlink);
        scrollView = findViewById(AppResources.id.scroll_view);
        wifiNameView = findViewById(AppResources.id.tv_wifi_name);
        wifiPasswordView = findViewById(AppResources.id.tv_wifi_password);
        // Setting the password variation also switches the field to a monospace face. The next
        // line restores sans-serif afterwards, so the order matters.
        wifiPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        wifiPasswordView.setTypeface(Typeface.SANS_SERIF);
        wifiPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                }
                // Returning false leaves the Done event unconsumed, so the editor's default
                // handling still runs after submit.
                return false;
            }
        });

        nextView = findViewById(AppResources.id.tv_next);
        nextView.setEnabled(true);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // When the keyboard opens, the view is scrolled to the bottom so the password field and
        // next button stay above it. Nothing happens when it closes.
        KeyboardWatcher.watch(getActivity(), new KeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardHidden(int height) {

            }

            @Override
            public void onKeyboardShown(int height) {
                // 键盘弹出时滚动到底部，保证输入框可见
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Signal-strength changes come often while connected. Each one triggers a full re-read, but
     * the change check in updateWifiInfo keeps the password from being cleared unless the SSID
     * differs.
     */
    final BroadcastReceiver rssiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                updateWifiInfo();
            }
        }
    };

    /**
     * Reads the current connection, treats the platform's unknown-SSID marker as no network, and
     * strips surrounding quotes. It then either updates the views or clears them and asks for
     * Wi-Fi to be turned on.
     */
    protected void updateWifiInfo() {
        wifiInfo = NetworkUtils.getWifiInfo(context);
        String wifiName = null;
        if (wifiInfo != null) {
            wifiName = wifiInfo.getSSID();
            if (WifiManager.UNKNOWN_SSID.equals(wifiName)) {
                wifiName = null;
            }
            // The platform reports a readable SSID wrapped in double quotes. For example, "\"Home\"" (7
            // chars) becomes substring(1, 6) = "Home". Other values are kept as they are.
            if (!TextUtils.isEmpty(wifiName) && wifiName.length() >= 2
                    && wifiName.startsWith("\"") && wifiName.endsWith("\"")) {
                // 去掉SSID两端的引号
                wifiName = wifiName.substring(1, wifiName.length() - 1);
            }
        }
        // Same network as before: the typed password is kept. New network: the name is replaced
        // and the password is cleared.
        if (wifiName != null) {
            if (!wifiName.equals(ssid)) {
                ssid = wifiName;
                wifiNameView.setText(wifiName);
                wifiPasswordView.setText(null);
            }
        } else {
            // Resetting ssid to null means a later return to the same network counts as a change,
            // so its name is shown again.
            ssid = null;
            wifiNameView.setText(null);
            showOpenWifiDialog(false);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_wifi_config_ezlink, null);
    }
}
