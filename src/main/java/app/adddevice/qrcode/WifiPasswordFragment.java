/*
 * Asks for the password of the Wi-Fi network the phone is on, stores the SSID and password in the
 * shared status, and sends both to WifiQrCodeFragment. refreshWifiInfo reads the current SSID when
 * the view is ready and again on every signal-strength broadcast. The receiver gets these
 * broadcasts only between onStart and onStop. The field is prefilled from the password argument
 * and then from a saved JSON map of SSID to password in user preferences. A prompt sound plays on
 * each start, and next or the Done key hides an open keyboard and submits 100 ms later.
 */
package app.adddevice.qrcode;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;

import org.json.JSONObject;

import devadd.AddDeviceBaseFragment;

import app.prefs.UserPrefs;
import app.util2.CommonUtils;

import com.gyf.immersionbar.OnKeyboardListener;

@SuppressLint("ValidFragment")
public class WifiPasswordFragment extends AddDeviceBaseFragment {

    private TextView currentWifiView;
    private InputEditTextView passwordInput;
    private ScrollView scrollView;
    private View nextButton;
    private CheckBox rememberCheckBox;

    private WifiInfo wifiInfo;
    private String ssid;

    /**
     * Static and shared by all instances. Only the keyboard listener below updates it.
     */
    private static boolean keyboardVisible;
    private int scrollMessage = 1;
    private int submitMessage = 2;

    private MediaPlayer beepPlayer;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == scrollMessage) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            } else if (msg.what == submitMessage) {
                submitPassword();
            }
        }
    };

    /**
     * The password key is added only for a non-empty value, so null and empty values leave
     * initViews with nothing to prefill.
     */
    public static WifiPasswordFragment newInstance(AddDeviceStatus status, String password) {
        Logger.logDebug();
        WifiPasswordFragment fragment = new WifiPasswordFragment();

        Bundle argument = new Bundle();
        argument.putSerializable("status_info", status);
        if (!TextUtils.isEmpty(password))
            argument.putString("extra_password", password);
        fragment.setArguments(argument);

        return fragment;
    }

    /**
     * An empty SSID, which refreshWifiInfo sets when no network is found, makes this return
     * silently. An empty password is still accepted and passed on.
     */
    private void submitPassword() {
        String AA = passwordInput.getText().toString();
        if (TextUtils.isEmpty(ssid))
            return;
        statusInfo.wifi_ssid = ssid;
        statusInfo.wifi_pwd = AA;
        startFragment(WifiQrCodeFragment.newInstance(statusInfo, ssid, AA), true);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
    }

    @Override
    protected void onViewReady(Bundle arg) {
        if (barHelper != null) {
            barHelper.keyboardEnable(true, 16).setOnKeyboardListener(new OnKeyboardListener() {
                @Override
                public void onKeyboardChange(boolean success, int data) {
                    keyboardVisible = success;
                    if (success) {
                        handler.sendEmptyMessageDelayed(scrollMessage, 200);
                    }
                }
            }).init();
        }
        // Reads the SSID now rather than waiting for the first signal-strength broadcast.
        refreshWifiInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears queued scroll and submit messages so none of them run after destroy.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter wifiFilter = new IntentFilter();
        // Only RSSI changes are listened for, and each one re-reads the connection through
        // refreshWifiInfo.
        wifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        // From API 26 the flagged overload is used, which marks the receiver as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.registerReceiver(wifiReceiver, wifiFilter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(wifiReceiver, wifiFilter);
        }

        // onStop releases the player and sets it back to null, so the prompt sound plays again on
        // every start.
        if (beepPlayer == null) {
            beepPlayer = MediaPlayer.create(activity, AppResources.raw.qrcode_v2_wifi_pwd);
            beepPlayer.setVolume(0.8f, 0.8f);
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.start();
        }
    }

    @Override
    public void onStop() {
        activity.unregisterReceiver(wifiReceiver);
        super.onStop();

        if (beepPlayer != null) {
            beepPlayer.stop();
            beepPlayer.release();
            beepPlayer = null;
        }
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.txt_adddev_type_qr_title);

        scrollView = (ScrollView) findView(AppResources.id.scroll_view);
        currentWifiView = (TextView) findView(AppResources.id.tv_current_wifi);
        passwordInput = (InputEditTextView) findView(AppResources.id.input_password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done action submits. Returning false reports the action as not
                // consumed.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (!keyboardVisible) {
                        submitPassword();
                    } else {
                        hideKeyboard();
                        handler.sendEmptyMessageDelayed(submitMessage, 100);
                    }
                }
                return false;
            }
        });

        nextButton = findView(AppResources.id.btn_next);
        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!keyboardVisible) {
                    submitPassword();
                } else {
                    hideKeyboard();
                    handler.sendEmptyMessageDelayed(submitMessage, 100);
                }
            }
        });

        // refreshWifiInfo clears the field whenever the SSID changes from a previously seen one.
        String pwd = stringFromArguments("extra_password");

        // A password from the arguments is shown first. refreshWifiInfo replaces it when the
        // preferences hold a saved password for the current SSID.
        if (!TextUtils.isEmpty(pwd)) {
            passwordInput.setText(pwd);
        }

        rememberCheckBox = (CheckBox) findView(AppResources.id.mCheckBox);
        // The remember-password row is shown and its listener attached only for brands that offer
        // the option. Every change of the box is written to the key_qrcode_remember preference.
        if (BrandConfig.hasRememberPasswordOption()) {
            findView(AppResources.id.mRl_pwd).setVisibility(View.VISIBLE);

            rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.e("aaa", "写入  AA ---------  " + isChecked);
                    UserPrefs.userPrefs().putUserBoolean("key_qrcode_remember", isChecked);

                }
            });
        }
    }

    /**
     * getSSID returns a readable name in quotes: "\"Home\"" becomes Home. Other values are kept as
     * they are.
     */
    protected void refreshWifiInfo() {
        wifiInfo = CommonUtils.getWifiInfo(activity);
        String ssid = null;

        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            // The placeholder the platform returns when the SSID cannot be read is treated as no
            // network.
            if (WifiManager.UNKNOWN_SSID.equals(ssid)) {
                ssid = null;
            } else if (!TextUtils.isEmpty(ssid) && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }

        if (ssid != null) {
            // Worked case: a first reading of "Home" finds this.ssid null, so the field is kept,
            // and a later "Office" clears it. After a no-network reading this.ssid is empty rather
            // than null, so reconnecting also clears the field.
            if (!ssid.equals(this.ssid)) {
                if (this.ssid != null) {
                    passwordInput.setText(null);
                }
                this.ssid = ssid;
                currentWifiView.setText(ssid);
            }
        } else {
            // A missing or unreadable network lands here. The empty SSID blocks submitPassword
            // until a network is read, and the open-Wi-Fi dialog is shown.
            this.ssid = "";
            currentWifiView.setText(null);
            showOpenWifiDialog(false);
        }

        if (!TextUtils.isEmpty(this.ssid)) {
            // Saved passwords live in one JSON object keyed by SSID. On every refresh, a match
            // overwrites the field, including a password from the arguments. A parse error leaves
            // the field as it is.
            String wifiListStr = UserPrefs.userPrefs().getUserString("key_qrcode_wifi_list", "");
            if (!TextUtils.isEmpty(wifiListStr)) {
                try {
                    JSONObject jsonObject = new JSONObject(wifiListStr);
                    //查看是否有这个ssid
                    if (jsonObject.has(this.ssid)) {
                        String oldPassword = jsonObject.getString(this.ssid);
                        passwordInput.setText(oldPassword);
                    }
                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * Registered in onStart and unregistered in onStop, so refreshes from broadcasts happen only
     * while the fragment is started.
     */
    final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                refreshWifiInfo();
            }
        }
    };

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_qr_code_v2_fragment_wifi_config_pwd, null);
    }

}
