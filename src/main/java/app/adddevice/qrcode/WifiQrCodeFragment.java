/*
 * Shows a QR code that a device's camera scans to receive Wi-Fi credentials and an adding token,
 * then waits for the hosting AddDeviceActivity to report the result. The SSID and password come
 * from the arguments in onCreate. initViews fetches the device's settings from the server, copies
 * them into the shared statusInfo and encodes the QR bitmap on a background task. initData sets
 * the distance tip, plays a spoken prompt, sets the screen brightness and starts discovery, whose
 * events arrive in handleMessage to play prompts, reveal the password check or move on to naming.
 */
package app.adddevice.qrcode;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.fragment.WebLauncher;
import devadd.AddDeviceBaseFragment;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.qrcode2.QrCodeUtil;
import app.util2.CommonUtils;
import app.util2.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiQrCodeFragment extends AddDeviceBaseFragment implements View.OnClickListener {
    private ImageView qrCodeView;
    private TextView tipsView, bottomTipsView,wifiPwdButton;
    private String wifiSsid, wifiPassword;
    /**
     * Holds the prompt now playing, or null; playVoicePrompt, onClick and onDestroy each stop and
     * release it before dropping it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set by the first found-device event so that later ones don't push the naming screen again.
     */
    private boolean scanHandled = false;

    /**
     * Fields missing from "data" keep their earlier statusInfo values. The QR code is only built
     * when the response has "data". A failure code shows a toast instead, and a JSONException
     * stops before the bitmap is made.
     */
    private void loadQrCodeData() {
        DeviceApi.queryDeviceModel("", statusInfo.devId, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject json) {
                Logger.logDebugMessage("json = " + json.toString());
                if (ErrorCodes.isSuccess(code)) {
                    try {
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                if (data.has("adding_token")) {
                                    statusInfo.adding_token = data.getString("adding_token");
                                }
                                if (data.has("add_mode")) {
                                    statusInfo.add_mode = data.getInt("add_mode");
                                }
                                if (data.has("is_support_5G")) {
                                    statusInfo.is_support_5G = data.getInt("is_support_5G");
                                }
                                if (data.has("product_url")) {
                                    statusInfo.product_url = data.getString("product_url");
                                }
                                if (data.has("brightness")) {
                                    statusInfo.brightness = data.getInt("brightness");
                                }
                                if (data.has("distance")) {
                                    statusInfo.distance = data.getInt("distance");
                                }
                                if (data.has("adding_token")) {
                                    statusInfo.adding_token = data.getString("adding_token");
                                }
                            }

                            // The log shows only the SSID; the password and the token are replaced
                            // by "***".
                            Logger.logDebugTagged("generateQrCode", "1\n" + wifiSsid + "\n***\n***");

                            // QR payload: version, ssid, password and adding token, one per line
                            new QrBitmapTask().execute(new String[]{"1\n" + wifiSsid + "\n" + wifiPassword + "\n" + statusInfo.adding_token});
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showShortToast(ErrorCodes.getErrorMessage(code));
                }
            }
        });
    }

    public static WifiQrCodeFragment newInstance(AddDeviceStatus status, String ssid, String pwd) {
        Logger.logDebug();
        WifiQrCodeFragment fragment = new WifiQrCodeFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", status);
        args.putString("extra_wifi_ssid", ssid);
        args.putString("extra_wifi_pwd", pwd);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Encodes off the main thread and sets the image on it; the first string parameter is the
     * whole payload.
     */
    private class QrBitmapTask extends AsyncTask {

        protected Bitmap createQrBitmap(String... values) {
            // Encodes at 600 by 600 pixels, with the last argument passed as null.
            return QrCodeUtil.encodeQrCode(values[0], 600, 600, null);
        }

        protected void showQrBitmap(Bitmap result) {
            // A null or recycled bitmap leaves the image view unchanged.
            if (result == null || result.isRecycled()) {
                return;
            }

            qrCodeView.setImageBitmap(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return createQrBitmap((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showQrBitmap((Bitmap) o);
        }
    }

    /**
     * Looks up a raw resource by name in the app's package; getIdentifier returns 0 when none
     * exists.
     */
    private int getRawResourceId(String name) {
        return getResources().getIdentifier(name, "raw", CydedexApp.getInstance().getPackageName());
    }

    /**
     * Plays the raw resource named "qrcode_v2_" plus the given name, so "scan" gives
     * "qrcode_v2_scan". When no such resource exists, nothing plays and the completion listener is
     * never attached, so any follow-up it carries does not run. The previous player is stopped and
     * released first so that only one prompt sounds at a time.
     */
    private void playVoicePrompt(String name, MediaPlayer.OnCompletionListener listener) {
        int resId = getRawResourceId("qrcode_v2_" + name);
        if (resId > 0) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = MediaPlayer.create(context, resId);
            mediaPlayer.setVolume(0.8f, 0.8f);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });

            if (listener != null) {
                mediaPlayer.setOnCompletionListener(listener);
            }
        }
    }
    private void showDistanceTips(int distance) {
        // Treats the distance as inches and converts it to whole centimetres by truncation: 8
        // gives 20.32, shown as 20.
        int centimeter = (int)(distance * 2.54);
        tipsView.setText(String.format(getString(AppResources.string.txt_qrcode_distance_to_camera), distance, centimeter));
        // The bottom tip uses the same format string for all locales, but Chinese locales swap the
        // argument order so centimetres fill the first placeholder.
        if (CommonUtils.isChineseLocale()) {
            bottomTipsView.setText(String.format(getString(AppResources.string.dev_add_qr_code_scan_tips), centimeter, distance));
        } else {
            bottomTipsView.setText(String.format(getString(AppResources.string.dev_add_qr_code_scan_tips), distance, centimeter));
        }
    }

    /**
     * Brightness is a percentage mapped onto the window's 0–1 scale, so 75 gives 0.75. A value of
     * -1 is treated as unset and falls back to 0.6.
     */
    private void applyScreenBrightness() {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (statusInfo.brightness != -1) {
            params.screenBrightness = statusInfo.brightness / 100f; 
        } else {
            params.screenBrightness = 0.6f;
        }
        window.setAttributes(params);
    }

    /**
     * The discovery started at the end of this method is what produces the 323, 324 and 325 events
     * handled below.
     */
    @Override
    protected void initData(Bundle bundle) {
        setTitleRes(AppResources.string.txt_home_add_device);

        if (barHelper != null) {
            barHelper.keyboardEnable(false).init();
        }

       
        // A distance of -1 is treated as unset and replaced by 8.
        showDistanceTips(statusInfo.distance == -1 ? 8 : statusInfo.distance);
        playVoicePrompt("scan", null);

        applyScreenBrightness();

        ((AddDeviceActivity) getActivity()).startDiscovery();
    }

    @Override
    public void onClick(View v) {
        // Leaving for the password screen clears the activity's messages and silences the current
        // prompt.
        if (v.getId() == AppResources.id.tv_check_wifi_pwd) {
            ((AddDeviceActivity) getActivity()).clearMessages();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            startFragment(WifiPasswordFragment.newInstance(statusInfo, wifiPassword), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and adds the help item.
        setHasOptionsMenu(true);
        wifiSsid = stringFromArguments("extra_wifi_ssid");
        wifiPassword = stringFromArguments("extra_wifi_pwd");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        String hlpStr = getString(AppResources.string.help);
        SpannableString hlpSpanStr = new SpannableString(hlpStr);
        // Colours the whole help title with the accent colour.
        hlpSpanStr.setSpan(new ForegroundColorSpan(ToastUtils.getColor(AppResources.color.color_accent)),
                0, hlpStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Import, OEM and white-label brands get no help item.
        if(!BrandConfig.isImportBrand() && !BrandConfig.isOemBrand() &&!BrandConfig.isWhiteLabelBrand()) {
            // The id Menu.FIRST + 13 must match the check in onOptionsItemSelected.
            MenuItem helpItem = menu.add(Menu.NONE, Menu.FIRST + 13, Menu.NONE, hlpSpanStr);
            helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player so it does not outlive the fragment.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == Menu.FIRST + 13) {
            WebLauncher.openUrl(context, BrandConfig.supportUrl);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initViews() {
        qrCodeView = (ImageView) findView(AppResources.id.iv_qrcode);
        tipsView = (TextView) findView(AppResources.id.tv_tips);
        bottomTipsView = (TextView) findView(AppResources.id.tv_tips_bottom);
        wifiPwdButton = (TextView) findView(AppResources.id.tv_check_wifi_pwd);
        // The request starts only after the views are found, because its bitmap ends up in
        // qrCodeView.
        loadQrCodeData();
        wifiPwdButton.setOnClickListener(this);
    }

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_qr_code_v2_fragment_generate, null);
    }

    /** AddDeviceActivity's discovery loop reports on the default EventBus (323/324 timed out, 325 found). */
    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void handleMessage(EventMessage message) {
        super.handleMessage(message);
        // Code 323 also reveals the password check button, while 324 only plays the timeout
        // prompt.
        if (message.what == 323) {
            playVoicePrompt("timed_out", null);
            wifiPwdButton.setVisibility(View.VISIBLE);
        } else if (message.what == 324) {
            playVoicePrompt("timed_out", null);
        } else if (message.what == 325) {
            // Only the first 325 event acts.
            if (scanHandled) {
                return;
            }

            scanHandled = true;

            // Device type 36 goes to naming at once. Other types wait for the "scan_ok" prompt to
            // finish, so their navigation depends on that prompt resource existing.
            if (((AddDeviceActivity)getActivity()).getFirstNewDevice().devType == 36) {
                startFragment(QrCodeNameFragment.newInstance(statusInfo, ((AddDeviceActivity)getActivity()).getFirstNewDevice()), true);
                return;
            }

            playVoicePrompt("scan_ok", new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    startFragment(QrCodeNameFragment.newInstance(statusInfo, ((AddDeviceActivity) getActivity()).getFirstNewDevice()), true);
                }
            });
        }
    }
}
