/*
 * Collects the Wi-Fi name and password the device should join, shows a band tip chosen by a 5 GHz
 * flag from the arguments, and sends both to the device over its hotspot. On creation a background
 * poll asks the hotspot for a key; if one arrives it is kept in token, and submit then uses the
 * token request instead of the plain WLAN-config request. Both send paths show a loading dialog
 * that a touch outside it cannot cancel, and record the reply's is_new flag in statusInfo. On
 * success they drop the current Wi-Fi, wait five seconds and pick the next screen from the phone's
 * connectivity. The title bar's cancel button skips to the automatic input screen.
 */
package app.adddev;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;

import org.json.JSONException;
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
 * 设备热点wifi输入界面,区别在于这里的界面会多个提示,而且提示内容需要根据是否支持5g进行刷新
 *
 * @see ZinkWifiInputFragment
 */
@SuppressLint("ValidFragment")
public class ZinkWifiInputBandFragment extends AddDeviceBaseFragment implements View.OnClickListener {
    
    protected InputEditTextView password;
    private InputEditTextView ssid;
    protected View submitButton;
    private TextView bandTipText;
    private TextView errorTip;
    private TextView alertText;
    private TextView titleText;
    private TextView rightButton;
    private View leftButton;
    private Dialog progressDialog;

    /**
     * A value of 1 selects the 5 GHz tip and any other value the plain one. onCreate reads it from
     * the arguments before initViews uses it.
     */
    private int supports5g = 0;
    /**
     * Default constructor
     */
    public ZinkWifiInputBandFragment() {
    }

    /**
     * Shows alertText only while the trimmed SSID is exactly "ZMD_SAP", case-sensitive: " ZMD_SAP
     * " shows it, "zmd_sap" hides it.
     */
    private TextWatcher ssidWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field itself rather than s, and trims it so that surrounding spaces do not
            // change the match.
            String currentSSID = ssid.getEditText().getText().toString().trim();
            if (currentSSID.equals("ZMD_SAP")) {
                alertText.setVisibility(View.VISIBLE);
            } else {
                alertText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Stays empty until pollResult stores the reply's "data" string; submit picks its send path by
     * whether this is still empty.
     */
    String token = "";
    int retryCount = 0;
    /**
     * Runs at most three tries on a new thread, each after a 500 ms sleep, so the first request
     * goes out after about half a second. A null reply, a reply without "data" or a JSONException
     * all move on to the next try. A "data" value, or the fragment no longer being alive, ends the
     * loop early.
     */
    private void pollResult() {
        retryCount = 0;

        // The dialog is shown on the calling thread and dismissed by the worker once the loop
        // ends, whichever way it ends.
        Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);


        new Thread(new Runnable() {
            @Override
            public void run() {
                while (retryCount < 3){
                    SystemClock.sleep(500);
                    retryCount++;

                    if (!isAlive()) {
                        break;
                    }

                    JSONObject jsonObject = SoftApClient.getAesKey();
                    if(jsonObject != null){
                        if(jsonObject.has("data")){
                            try{
                                String data = jsonObject.getString("data");
                                // The flag is set in statusInfo as soon as a key arrives, before
                                // the user submits anything.
                                statusInfo.is_new_force = true;
                                token = data;
                                break;
                            }catch(JSONException e){

                            }
                        }
                    }else{
                        continue;
                    }
                }

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }).start();

    }

    /**
     * Puts statusInfo under "status_info" and the flag under "is_support_5g"; onCreate reads the
     * flag back with the same key.
     */
    public static ZinkWifiInputBandFragment newInstance(AddDeviceStatus statusInfo, int supports5g) {
        Logger.logDebug();

        ZinkWifiInputBandFragment instance = new ZinkWifiInputBandFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        args.putInt("is_support_5g", supports5g);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_zink_wifi_input_2, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the default 0, which means the plain tip, when the argument is missing.
        supports5g = intFromArguments("is_support_5g", supports5g);

        // Starting here gives the key time to arrive before the user taps submit. A tap that comes
        // before the poll stores anything still sees an empty token and takes the plain path.
        pollResult();
    }

    @Override
    protected void initViews() {
        submitButton = findView(R.id.btn_submit);
        password = (InputEditTextView) findView(R.id.edit_password);
        ssid = (InputEditTextView) findView(R.id.edit_ssid);
        bandTipText = (TextView) findView(R.id.tv_network_band_tip);
        // Must follow the bandTipText lookup and relies on supports5g having been read in
        // onCreate.
        updateBandTip(supports5g);

        errorTip = (TextView) findView(R.id.tv_zink_wifi_input_tip3);

        password.setTypeface(Typeface.SANS_SERIF);
        ssid.addTextChangedListener(ssidWatcher);
        alertText = (TextView) findView(R.id.tv_alert);

        submitButton.setOnClickListener(this);

        // navigation bars
        leftButton = findView(R.id.text_left);        
        titleText = (TextView) findView(R.id.text_title);
        rightButton = (TextView) findView(R.id.text_right);

        // The left button is hidden, matching isCanBack returning false.
        leftButton.setVisibility(View.INVISIBLE);
        // The right button becomes cancel, but onClick routes it to goToNext instead of closing
        // the flow.
        rightButton.setText(R.string.cancel);
        titleText.setText(R.string.txt_adddev_type_zink_connection);

        rightButton.setOnClickListener(this);

        ssid.setFocusable(true);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit) {
            submit();
        }else if(id == R.id.text_right){
            goToNext();
        }
    }

    @Override
    protected boolean isCanBack()
    {
        // Always answers false for this page.
        return false;
    }

    /**
     * Moves on to WifiInputAutoFragment with the same statusInfo, so the entered credentials are
     * not sent.
     */
    private void goToNext(){
        // 跳转到下一个页面
        startFragment(WifiInputAutoFragment.newInstance(statusInfo), true);
    }

    private void updateBandTip(int supports5g) {
        if (supports5g == 1) {
            bandTipText.setText(R.string.txt_zink_wifi_input_tip2_sup_5g);
        } else {
            bandTipText.setText(R.string.txt_zink_wifi_input_tip2);
        }
    }

    /**
     * Rejects an empty SSID with a toast and an inline tip. The password may be empty, but a
     * non-empty one must have at least 8 characters: "" passes and "1234567" is rejected. Unlike
     * the watcher, the SSID is not trimmed here.
     */
    protected void submit() {
        String wifiSSID = ssid.getText().toString();
        String wifiPwd = password.getText().toString();

        if (TextUtils.isEmpty(wifiSSID)) {
            AppUtils.showShortToastRes(R.string.txt_zink_wifi_input_ssid_isempty);
            errorTip.setText(R.string.text_zink_wifi_input_tip3_ssid);
            errorTip.setVisibility(View.VISIBLE);
            return;
        }
        if (!TextUtils.isEmpty(wifiPwd)&& wifiPwd.length() < 8) {
            errorTip.setText(R.string.text_zink_wifi_input_tip3_pwd);
            errorTip.setVisibility(View.VISIBLE);
            return;
        }
        if (!isAlive()) return;

        // Uses token only if pollResult has stored one by the time of the tap.
        if(TextUtils.isEmpty(token)){
            connectWifi(wifiSSID, wifiPwd);
        }else{
            connectWifiWithToken(wifiSSID, wifiPwd, token);
        }
    }

    /**
     * On a worker thread, asks for the key again and picks the credential. With no key it sends
     * the logged-in user id; with a key it sends statusInfo.adding_token and sets is_new_force.
     * The SSID, password, credential and wirelessDeviceCount then go to setWlanConfig.
     */
    protected void connectWifi(String wifiSSID,String wifiPwd) {
        progressDialog=DialogUtils.showDefaultLoadingDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;
                // This lookup is separate from pollResult and happens again on every submit.
                if (SoftApClient.getAesKey() == null) {
                    token =  LoginManager.getUserId();
                } else {
                    token = statusInfo.adding_token;
                    statusInfo.is_new_force = true;
                }

                Log.e("aaa","发送设备的信息1   ");

                SoftApClient.setWlanConfig(wifiSSID, wifiPwd, token,statusInfo.wirelessDeviceCount,new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int result, JSONObject json) {

                        Logger.logDebugTagged("aaa","返回信息  "+json.toString());
                        try{
                            // A missing "is_new" key, any value other than 1, or any exception
                            // while reading it leaves the flag false.
                            statusInfo.is_new_platform_dev = json.has("is_new") ? json.getInt("is_new") == 1 : false;
                        }catch(Exception e){
                            statusInfo.is_new_platform_dev = false;
                        }

                        // On failure the dialog is closed and the page stays, so the user can
                        // correct the input and submit again.
                        if (ErrorCodes.isSuccess(result)) {

                            // The phone drops its current Wi-Fi first, then waits five seconds
                            // before checking which network it ended up on.
                            CommonUtils.disconnectWifi(context);

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(5000);
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    // The check runs on the UI thread because it closes the dialog
                                    // and starts the next fragment.
                                    runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
                                            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                            // With neither mobile nor Wi-Fi connected, the next
                                            // screen is SoftApConnectingFragment. On Wi-Fi, an
                                            // SSID that still names the device hotspot also goes
                                            // there. Any other connected case goes to
                                            // WifiConnectingFragment.
                                            if (mobile != null && mobile.isConnected()
                                                    || wifi != null && wifi.isConnected()) {
                                                if(wifi.isConnected()){
                                                    String ssid = null;
                                                    WifiInfo info = CommonUtils.getWifiInfo(context);
                                                    if (info != null) {
                                                        ssid = info.getSSID();
                                                        if(!TextUtils.isEmpty(ssid)){
                                                            // getSSID can return the name wrapped in double
                                                            // quotes, so they are stripped before matching. For
                                                            // example, "\"ZMD_SAP_01\"" becomes zmd_sap_01 and
                                                            // matches "zmd_sap".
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
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Sends statusInfo.adding_token together with the polled key through sendSoftApRequest. The
     * reply is handled like connectWifi's, except for how the hotspot is detected afterwards.
     */
    protected void connectWifiWithToken(String wifiSSID,String wifiPwd, String token) {
        progressDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        SoftApClient.sendSoftApRequest(wifiSSID, wifiPwd, statusInfo.adding_token,statusInfo.wirelessDeviceCount, token, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject json) {
                try{
                    statusInfo.is_new_platform_dev = json.has("is_new") ? json.getInt("is_new") == 1 : false;
                }catch(Exception e){
                    statusInfo.is_new_platform_dev = false;
                }

                if (ErrorCodes.isSuccess(result)) {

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
                                    // Unlike connectWifi, the dialog is closed once here, before
                                    // the branch picks the next screen.
                                    progressDialog.dismiss();
                                    if (mobile != null && mobile.isConnected()
                                            || wifi != null && wifi.isConnected()) {
                                        // This path detects the hotspot with isHubWifiConnected
                                        // instead of matching SSID substrings.
                                        if(wifi.isConnected() && AddDeviceBaseFragment.isHubWifiConnected()){
                                            // wifi.isConnected()：wifi连接
                                            // isHubWifiConnected:  已经连接到ap热点
                                            startFragment(SoftApConnectingFragment.newInstance(statusInfo), true);
                                        }else{
                                            startFragment(WifiConnectingFragment.newInstance(statusInfo), true);
                                        }
                                    }else{
                                        startFragment(SoftApConnectingFragment.newInstance(statusInfo), true);
                                    }
                                }
                            });
                        }
                    }).start();
                }else{
                    progressDialog.dismiss();
                }
            }
        });
    }
}
