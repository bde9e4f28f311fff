/*
 * Collects the Wi-Fi name and password for the device, checks them, and sends them through
 * setWlanConfig. The key lookup and the request are started from the click handler on the UI
 * thread, with no earlier poll and no token-based path. On success the phone's current Wi-Fi is
 * dropped, and after five seconds the connectivity state picks SoftApConnectingFragment or
 * WifiConnectingFragment. On failure the dialog closes and the page stays for another try.
 */
package app.adddev;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;

import org.json.JSONObject;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;

import app.api.SoftApClient;

import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

import account.LoginManager;

import devadd.AddDeviceBaseFragment;

/**
 * Input of the Wi-Fi credentials that are sent to the device's hotspot.
 */
@SuppressLint("ValidFragment")
public class ZinkWifiInputFragment extends AddDeviceBaseFragment implements View.OnClickListener {
	
	protected InputEditTextView password;
	private InputEditTextView ssid;
	protected View submitButton;
	private TextView tipText;
	private Dialog progressDialog;

	/**
	 * Default constructor
	 */
	public ZinkWifiInputFragment() {
	}
	
	/**
	 * Stores only statusInfo under "status_info", since this screen takes no 5 GHz flag.
	 */
	public static ZinkWifiInputFragment newInstance(AddDeviceStatus statusInfo) {
		Logger.logDebug();
		
		ZinkWifiInputFragment instance = new ZinkWifiInputFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", statusInfo);
		instance.setArguments(args);
		return instance;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.devadd_fragment_zink_wifi_input, null);
	}

	@Override
	protected void initViews() {
		submitButton = findView(R.id.btn_submit);
		password = (InputEditTextView) findView(R.id.edit_password);
		ssid = (InputEditTextView) findView(R.id.edit_ssid);
		// This one TextView shows both the SSID and the password validation messages.
		tipText = (TextView) findView(R.id.tv_zink_wifi_input_tip3);

		password.setTypeface(Typeface.SANS_SERIF);

		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_submit) {
			submit();
		}
	}

	/**
	 * An empty SSID shows a toast plus the tip. A non-empty password shorter than 8 characters
	 * shows only the tip; for example "abc" is rejected and "" is accepted.
	 */
	protected void submit() {
		String wifiSsid = ssid.getText().toString();
		String wifiPwd = password.getText().toString();
		if (TextUtils.isEmpty(wifiSsid)) {
			AppUtils.showShortToastRes(R.string.txt_zink_wifi_input_ssid_isempty);
			tipText.setText(R.string.text_zink_wifi_input_tip3_ssid);
			tipText.setVisibility(View.VISIBLE);
			return;
		}
		if (!TextUtils.isEmpty(wifiPwd)&& wifiPwd.length() < 8) {
			tipText.setText(R.string.text_zink_wifi_input_tip3_pwd);
			tipText.setVisibility(View.VISIBLE);
			return;
		}
		if (!isAlive()) return;
		connectWifi(wifiSsid, wifiPwd);
	}

	protected void connectWifi(String wifiSsid,String wifiPwd) {
		progressDialog=DialogUtils.showDefaultLoadingDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);

		String token = null;
		// With no key the logged-in user id is sent; with a key, statusInfo.adding_token is sent
		// and is_new_force is set.
		if (SoftApClient.getAesKey() == null) {
			Log.e("aaa","case0");
			token =  LoginManager.getUserId();
		} else {
			Log.e("aaa","case1");
			token = statusInfo.adding_token;
			statusInfo.is_new_force = true;
		}

		Log.e("aaa","发送设备的信息0   ");

		// The listener records is_new first, then acts on the result code.
		SoftApClient.setWlanConfig(wifiSsid, wifiPwd, token,statusInfo.wirelessDeviceCount, new HttpRequestManager.OnHttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject json) {

				try{
					// A missing key, any value other than 1, or a read error all leave
					// is_new_platform_dev false.
					statusInfo.is_new_platform_dev = json.has("is_new") ? json.getInt("is_new") == 1 : false;
				}catch(Exception e){
					statusInfo.is_new_platform_dev = false;
				}

				if (ErrorCodes.isSuccess(result)) {
					// Dropping Wi-Fi and then waiting five seconds lets the phone settle on a
					// network before the check below.
					CommonUtils.disconnectWifi(context);

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(5000);
							}catch(Exception e){
								e.printStackTrace();
							}
							runOnUi(new Runnable() {
								@Override
								public void run() {
									ConnectivityManager manager = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
									NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
									NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
									// With no connection at all, the next screen is
									// SoftApConnectingFragment. On Wi-Fi, an SSID still containing
									// "zmd_sap" or "ap_zmd" (quotes removed, lowercased) also goes
									// there. Otherwise the next screen is WifiConnectingFragment.
									if (mobile != null && mobile.isConnected()
											|| wifi != null && wifi.isConnected()) {
										if(wifi.isConnected()){
											String ssid = null;
											WifiInfo info = CommonUtils.getWifiInfo(context);
											if (info != null) {
												ssid = info.getSSID();
												if(!TextUtils.isEmpty(ssid)){
													ssid = ssid.replace("\"","");
												}
											}

											if(ssid != null){
												ssid = ssid.toLowerCase();
												if(ssid.contains("zmd_sap") || ssid.contains("ap_zmd")){
													progressDialog.dismiss();
													startFragment(SoftApConnectingFragment.newInstance(statusInfo), true);
													return;
												}
											}
										}
										progressDialog.dismiss();
										startFragment(WifiConnectingFragment.newInstance(statusInfo), true);
									}else{
										progressDialog.dismiss();
										startFragment(SoftApConnectingFragment.newInstance(statusInfo), true);
									}
								}
							});
						}
					}).start();
				}else{
					// On failure only the dialog closes, leaving the inputs in place for a retry.
					progressDialog.dismiss();
				}
			}
		});
	}
}
