/*
 * Shows the name of the Wi-Fi network the phone is on, takes its password and hands both to
 * WifiConnectFragment. refreshWifiInfo reads the current network into the name field. It runs once
 * from onInitData and again on each signal-strength broadcast while the fragment is started,
 * because the receiver is registered in onStart and removed in onStop. Submitting, by the button
 * or by the keyboard's done action, goes on only when a name is shown.
 */
package devadd;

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
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;

import app.util2.NetworkUtils;

@SuppressLint("ValidFragment")
public class WifiConfigFragment extends AddDeviceBaseFragment {
	protected TextView wifiNameView;
	protected WifiInfo wifiInfo;
	protected EditText passwordView;
	protected View submitButton;

    /**
     * The last network name shown. Each refresh compares against it, so the password is cleared
     * only when the network changes.
     */
    private String currentSsid = null;

    // 监听wifi信号强度变化
    final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                refreshWifiInfo();
            }
        }
    };

	public static WifiConfigFragment newInstance(AddDeviceStatus statusInfo) {
		Logger.logDebug();
		WifiConfigFragment fragment = new WifiConfigFragment();
		Bundle args = new Bundle();
    	args.putSerializable("status_info", statusInfo);
		fragment.setArguments(args);
		return fragment;
	}

	protected void submitWifiConfig() {
		final String ssid = wifiNameView.getText().toString();
		final String pwd  = passwordView.getText().toString();
		// An empty password is passed on as it is. Only an empty name blocks the step.
		if (!TextUtils.isEmpty(ssid)) {
			// 尝试加网
			startFragment(WifiConnectFragment.newInstance(statusInfo, ssid, pwd), true);
		}
	}

	protected void refreshWifiInfo() {
		wifiInfo = NetworkUtils.getWifiInfo(activity);

        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            if (WifiManager.UNKNOWN_SSID.equals(ssid)) {
            	ssid = null;
            } else if (!TextUtils.isEmpty(ssid) && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            	// getSSID returns a readable name in double quotes, so the first and last characters
            	// are removed. Example: "\"Home\"" becomes Home. Other values are kept as they are.
            	ssid = ssid.substring(1, ssid.length() - 1);
            }
        }

        if (ssid != null) {
            // Repeated broadcasts for the same network leave the typed password alone.
            if (!ssid.equals(currentSsid)) {
            	currentSsid = ssid;
            	wifiNameView.setText(ssid);
            	passwordView.setText(null);
            }

        } else {
        	// With no Wi-Fi info or no readable name, the name is cleared and the user is asked to turn on Wi-Fi.
        	currentSsid = null;
        	wifiNameView.setText(null);
        	// This runs on every refresh that finds no name, including refreshes from broadcasts.
        	showOpenWifiDialog(false);
        }
	}

	// 重写基类方法
	@Override
	protected void onInitData(final Bundle savedInstanceState) {
        refreshWifiInfo();
	}

    @Override
	public void onStart() {
    	super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // From API 26 on, the overload with a flags argument is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			activity.registerReceiver(wifiReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			activity.registerReceiver(wifiReceiver, filter);
		}
    }

    @Override
	public void onStop() {
    	// Balances the registration in onStart, so refreshes stop while the page is stopped.
    	activity.unregisterReceiver(wifiReceiver);
    	super.onStop();
    }

	@Override
	protected void initViews() {
    	if (statusInfo.isWireless()) {
    		setTitle(AppResources.string.title_adddev_add_wireless);
    	}
    	else if (statusInfo.isSmartKit()) {
    		setTitle(AppResources.string.title_adddev_add_smart_kit);
    	}
    	else if (statusInfo.isAccessory()) {
    		setTitle(AppResources.string.title_adddev_add_accessory);
        }

		wifiNameView = (TextView)findView(AppResources.id.tv_wifi_name);

		passwordView = (EditText)findView(AppResources.id.tv_wifi_password);
		passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Set after the input type so that the password field keeps a sans-serif font.
		passwordView.setTypeface(Typeface.SANS_SERIF);
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitWifiConfig();
				}
				// Returning false lets the keyboard still apply its default done behaviour.
				return false;
			}
			});

		submitButton = findView(AppResources.id.btn_submit);
		// The button is always enabled, because submitWifiConfig itself checks for a name.
		submitButton.setEnabled(true);
		submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitWifiConfig();
				}
			});
	}

	@Override
	protected View inflateView(final LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_wifi_config, null);
	}
}
