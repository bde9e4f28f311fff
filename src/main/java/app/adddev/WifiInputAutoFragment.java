/*
 * Collects the Wi-Fi SSID and password that the add-device flow sends to a device. When the views
 * are set up, it polls the device up to three times for a data string. If one arrives, it is kept
 * in pendingData, and SSID loading and submission then use the client calls that carry it.
 * Otherwise a plain WLAN-info request runs, and an empty network list there sends the user to
 * ZinkWifiInputFragment. Tapping the SSID field opens a bottom popup listing ssidList through
 * ssidAdapter, and picking a row fills the SSID and any saved password. Submitting validates the
 * input, stores the password per SSID and sends the credentials; after Wi-Fi is dropped and five
 * seconds pass, current connectivity picks the next connecting screen.
 */
package app.adddev;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;

import devadd.AddDeviceBaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.SoftApClient;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.prefs.DecodePrefs;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;

@SuppressLint("ValidFragment")
public class WifiInputAutoFragment extends AddDeviceBaseFragment implements View.OnClickListener {
    protected View submitButton;
    private InputEditTextView ssidInput;
    /**
     * Overlay shown while the SSID popup is open; tapping it reaches onClick's bg branch, which
     * dismisses the popup.
     */
    private View dimView;
    private TextView manualSetupText;
    private PopupWindow ssidPopup;
    /**
     * Raw list of SSID strings that the adapter reads directly. The loaders clear and refill it in
     * place on the UI thread, so the adapter sees new contents after notifyDataSetChanged.
     */
    private List ssidList;
    private BaseAdapter ssidAdapter;
    protected InputEditTextView passwordInput;
    /**
     * Placeholder written into the SSID field as real text, not as a hint, so submitWifiInfo
     * treats a field still equal to it as having no SSID.
     */
    private String defaultSsidHint;
    private TextView networkBandTip;
    private TextView errorTip;
    private Dialog loadingDialog;
    /**
     * Field color captured before the placeholder is greyed, and restored once the field holds any
     * other text.
     */
    private int defaultTextColor;
    /**
     * Holds the last is_sup_5g value read from a WLAN-info reply. Only 1 selects the 5G tip, and
     * the initial 0 selects the other tip. It is also passed to the manual band screen.
     */
    private int supports5g = 0;
    /**
     * Static, so it is shared by all instances and outlives the call that set it. It is read only
     * when a data-path WLAN reply lists no networks.
     */
    private static String presetSsid;
    /**
     * Empty until polling receives a data field. A non-empty value switches SSID loading and
     * submission to the calls that carry it.
     */
    private String pendingData = "";
    /**
     * Attempt counter for the polling thread, reset to zero each time polling starts.
     */
    int pollCount = 0;

    /**
     * On a background thread, makes up to three one-second-spaced requests to
     * SoftApClient.getAesKey, stopping at the first reply that has a data field. It then closes
     * its own loading dialog and loads the device with the stored value, or falls back to
     * fetchDeviceInfo.
     */
    private void startPolling() {
        pollCount = 0;
        final Dialog pollingDialog = DialogUtils.showDefaultLoadingDialog(context);

        Thread pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Poll the device up to three times
                while (pollCount < 3) {
                    // The sleep comes before the request, so the first try goes out one second
                    // after the dialog appears, and three failed tries take at least three
                    // seconds.
                    SystemClock.sleep(1000L);
                    pollCount++;

                    // Leaves the loop when the fragment is no longer alive. Control still falls
                    // through to closing the dialog and choosing a follow-up path.
                    if (!isAlive()) break;

                    JSONObject response = SoftApClient.getAesKey();
                    // A null reply, or one without data, counts as a failed try. A JSONException
                    // is swallowed and the loop goes on to the next try.
                    if (response != null && response.has("data")) {
                        try {
                            pendingData = response.getString("data");
                            statusInfo.is_new_force = true;
                            break;
                        } catch (JSONException e) {
                        }
                    }
                }

                if (pollingDialog != null && pollingDialog.isShowing()) {
                    pollingDialog.dismiss();
                }

                // Tests the field rather than a local, so a value kept from an earlier run also
                // takes the data path.
                if (!TextUtils.isEmpty(pendingData)) {
                    loadPendingDevice(pendingData);
                } else {
                    fetchDeviceInfo();
                }
            }
        });
        pollThread.start();
    }

    /**
     * Refills the popup list, showing the progress bar in place of the list until a reply arrives.
     * Without pendingData it asks requestWlanInfo; with it, it calls getWlanInfo with that value
     * and, if no networks come back, offers presetSsid as the only entry. Any reply restores the
     * list view, but the entries are replaced only on success, so a failed refresh keeps the
     * previous entries.
     */
    private void loadSsidList(final ProgressBar progressBar, final ListView listView) {
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(pendingData)) {
            SoftApClient.requestWlanInfo(new HttpRequestManager.OnHttpResultListener() {
                public void onHttpResult(int status, JSONObject response) {
                    // The progress bar and list visibility switch back before the status is
                    // checked, so a failed reply still ends the loading state.
                    runOnUi(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                    });
                    if (ErrorCodes.isSuccess(status)) {
                        try {
                            // is_sup_5g is optional; when it is absent, the previous supports5g
                            // value is kept.
                            if (response.has("is_sup_5g")) {
                                supports5g = response.getInt("is_sup_5g");
                            }
                            JSONArray data = response.getJSONArray("data");
                            // Entries are collected off the UI thread and handed over whole, so
                            // ssidList is changed only inside runOnUi, next to the adapter
                            // refresh.
                            final List entries = new ArrayList();
                            for (int i = 0; i < data.length(); i++) {
                                entries.add(data.getString(i));
                            }

                            runOnUi(new Runnable() {
                                public void run() {
                                    if (ssidList == null) {
                                        ssidList = new ArrayList();
                                    } else {
                                        ssidList.clear();
                                    }
                                    ssidList.addAll(entries);
                                    updateBandTip(supports5g);
                                    // No null check is needed here: loadSsidList is called only
                                    // from showSsidPopup, which creates the adapter first.
                                    ssidAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            SoftApClient.getWlanInfo(pendingData, new HttpRequestManager.OnHttpResultListener() {
                public void onHttpResult(int status, JSONObject response) {
                    runOnUi(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                    });
                    if (ErrorCodes.isSuccess(status)) {
                        try {
                            if (response.has("is_sup_5g")) {
                                supports5g = response.getInt("is_sup_5g");
                            }
                            JSONArray data = response.getJSONArray("data");
                            final List entries = new ArrayList();
                            for (int i = 0; i < data.length(); i++) {
                                entries.add(data.getString(i));
                            }

                            // For example, a reply with data [] and presetSsid MyNet yields the
                            // list [MyNet]; a non-empty reply ignores presetSsid.
                            if (entries.isEmpty() && !TextUtils.isEmpty(presetSsid)) {
                                entries.add(presetSsid);
                            }

                            runOnUi(new Runnable() {
                                public void run() {
                                    if (ssidList == null) {
                                        ssidList = new ArrayList();
                                    } else {
                                        ssidList.clear();
                                    }
                                    ssidList.addAll(entries);
                                    updateBandTip(supports5g);
                                    ssidAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the status object in the fragment arguments under the key status_info.
     */
    public static WifiInputAutoFragment newInstance(AddDeviceStatus statusInfo) {
        Logger.logDebug();
        WifiInputAutoFragment fragment = new WifiInputAutoFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like newInstance, but also sets the static presetSsid after removing every double quote and
     * trimming the ends. For example, a quoted Home Net with a trailing space becomes Home Net. A
     * null ssid throws NullPointerException.
     */
    public static WifiInputAutoFragment newInstanceWithSsid(AddDeviceStatus statusInfo, String ssid) {
        Logger.logDebug();
        WifiInputAutoFragment fragment = new WifiInputAutoFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        presetSsid = ssid.replace("\"", "").trim();
        return fragment;
    }

    /**
     * Fallback when polling got no data: requests the WLAN list without a data value. A non-empty
     * list marks the status as a new-platform device; an empty list opens ZinkWifiInputFragment,
     * yet the empty list is still copied into ssidList. Non-success replies and JSON errors change
     * nothing.
     */
    private void fetchDeviceInfo() {
        SoftApClient.requestWlanInfo(new HttpRequestManager.OnHttpResultListener() {
            public void onHttpResult(int status, JSONObject response) {
                if (ErrorCodes.isSuccess(status)) {
                    try {
                        if (response.has("is_sup_5g")) {
                            supports5g = response.getInt("is_sup_5g");
                        }

                        JSONArray data = response.getJSONArray("data");
                        final List entries = new ArrayList();
                        for (int i = 0; i < data.length(); i++) {
                            entries.add(data.getString(i));
                        }

                        if (!entries.isEmpty()) {
                            statusInfo.is_new_platform_dev = true;
                        } else {
                            navigateToDefaultPage();
                        }

                        runOnUi(new Runnable() {
                            public void run() {
                                if (ssidList == null) {
                                    ssidList = new ArrayList();
                                } else {
                                    ssidList.clear();
                                }
                                ssidList.addAll(entries);
                                // The adapter exists only once the popup has been opened, and this
                                // reply can arrive before that.
                                if (ssidAdapter != null) {
                                    ssidAdapter.notifyDataSetChanged();
                                }
                                updateBandTip(supports5g);
                            }
                        });
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    /**
     * Marks the device as new-platform before asking, then calls getWlanInfo with the polled value
     * only to update supports5g and the band tip. The SSID list is not filled here. Any
     * non-success status opens ZinkWifiInputFragment.
     */
    private void loadPendingDevice(String aesKey) {
        statusInfo.is_new_platform_dev = true;
        SoftApClient.getWlanInfo(aesKey, new HttpRequestManager.OnHttpResultListener() {
            public void onHttpResult(int status, JSONObject response) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccess(status)) {
                    if (response.has("is_sup_5g")) {
                        try {
                            supports5g = response.getInt("is_sup_5g");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Placed in finally so the tip is refreshed even when reading
                            // is_sup_5g fails, in which case it shows the previous value.
                            runOnUi(new Runnable() {
                                public void run() {
                                    updateBandTip(supports5g);
                                }
                            });
                        }
                    }
                } else {
                    navigateToDefaultPage();
                }
            }
        });
    }

    private void navigateToDefaultPage() {
        startFragment(ZinkWifiInputFragment.newInstance(statusInfo), true);
    }

    /**
     * Passes the last known supports5g so the manual band screen starts from the same 5G result.
     */
    private void navigateToManualSetup() {
        startFragment(ZinkWifiInputBandFragment.newInstance(statusInfo, supports5g), true);
    }

    /**
     * Builds a new popup on each tap of the SSID field, reusing the shared list and adapter. It
     * shows the dim overlay and starts a reload, so the previous entries stay visible only until
     * the progress bar takes over. The popup is the full screen width and x286 tall.
     */
    private void showSsidPopup() {
        View popupView = View.inflate(getActivity(), AppResources.layout.layout_popupwindow_ssid_list, null);
        final ListView ssidListView = popupView.findViewById(AppResources.id.lv_popupwindow_list);
        TextView refreshButton = popupView.findViewById(AppResources.id.tv_refresh);
        final ProgressBar progressBar = popupView.findViewById(AppResources.id.pb_loading);

        if (ssidList == null) {
            ssidList = new ArrayList();
        }

        if (ssidAdapter == null) {
            ssidAdapter = new SsidListAdapter(getContext());
        }

        ssidListView.setAdapter(ssidAdapter);

        int[] location = new int[2];
        ssidInput.getLocationOnScreen(location);
        location[1] += ssidInput.getHeight();
        int screenHeight = DisplayUtil.getScreenHeight(getContext());

        ssidPopup = new PopupWindow(popupView, DisplayUtil.getScreenWidth(getContext()),
                getResources().getDimensionPixelOffset(AppResources.dimen.x286));
        ssidPopup.setOutsideTouchable(true);
        dimView.setVisibility(View.VISIBLE);
        ssidPopup.setAnimationStyle(AppResources.style.SsidPopupWindowAnimation);
        // Anchor the popup to the bottom of the screen
        ssidPopup.showAtLocation(ssidInput, Gravity.TOP | Gravity.LEFT, 0,
                screenHeight - getResources().getDimensionPixelOffset(AppResources.dimen.x286));

        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadSsidList(progressBar, ssidListView);
            }
        });

        // Hides the overlay however the popup closes: outside touch, row selection or an overlay
        // tap.
        ssidPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                dimView.setVisibility(View.GONE);
            }
        });

        dimView.setOnClickListener(this);
        // Runs after the listeners are attached, so the popup is fully wired before the first
        // reply can arrive.
        loadSsidList(progressBar, ssidListView);
    }

    /**
     * Only the value 1 picks the 5G text; 0 and any other value pick the default tip.
     */
    private void updateBandTip(int supports5g) {
        if (supports5g == 1) {
            networkBandTip.setText(AppResources.string.txt_zink_wifi_input_auto_tip2_support_5g);
        } else {
            networkBandTip.setText(AppResources.string.txt_zink_wifi_input_auto_tip2);
        }
    }

    /**
     * Checks the SSID first, then the password. An empty password passes, but 1 to 7 characters
     * are rejected. For example, abc123 (six characters) shows the password tip and nothing is
     * sent.
     */
    protected void submitWifiInfo() {
        String ssid = ssidInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (TextUtils.isEmpty(ssid) || ssid.equals(defaultSsidHint)) {
            AppUtils.showShortToastRes(AppResources.string.txt_zink_wifi_input_ssid_isempty);
            errorTip.setText(AppResources.string.text_zink_wifi_input_tip3_ssid);
            errorTip.setVisibility(View.VISIBLE);
            return;
        }

        if (!TextUtils.isEmpty(password) && password.length() < 8) {
            errorTip.setText(AppResources.string.text_zink_wifi_input_tip3_pwd);
            errorTip.setVisibility(View.VISIBLE);
            return;
        }

        // Stops before anything is stored or sent once the fragment is no longer alive.
        if (!isAlive()) return;

        if (!TextUtils.isEmpty(password)) {
            // Saved under a key built from the SSID, for example key_zink_wifi_password-HomeNet.
            // The list adapter reads the same key to prefill the password.
            DecodePrefs.putDecodeString("key_zink_wifi_password-" + ssid, password);
        }

        if (TextUtils.isEmpty(pendingData)) {
            configureWifi(ssid, password);
        } else {
            configureWifiWithData(ssid, password, pendingData);
        }
    }

    /**
     * Shows a loading dialog that an outside touch cannot close, and sends the credentials with
     * the status through sendClientCount. is_new_platform_dev is overwritten from the reply: true
     * only when is_new equals 1; a missing key or any exception, including a null reply, gives
     * false. On success the phone's Wi-Fi is disconnected and a thread waits five seconds before
     * the UI thread picks the next screen.
     */
    protected void configureWifi(String ssid, String password) {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        loadingDialog.setCanceledOnTouchOutside(false);
        SoftApClient.sendClientCount(ssid, password, statusInfo, new HttpRequestManager.OnHttpResultListener() {
            public void onHttpResult(int status, JSONObject response) {
                try {
                    statusInfo.is_new_platform_dev = response.has("is_new") && response.getInt("is_new") == 1;
                } catch (Exception e) {
                    statusInfo.is_new_platform_dev = false;
                }
                if (ErrorCodes.isSuccess(status)) {
                    CommonUtils.disconnectWifi(context);
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            runOnUi(new Runnable() {
                                public void run() {
                                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    loadingDialog.dismiss();
                                    // If Wi-Fi is connected and isHubWifiConnected holds,
                                    // SoftApConnectingFragment opens. If only some other
                                    // connection is up, WifiConnectingFragment opens, and with
                                    // nothing connected SoftApConnectingFragment opens. For
                                    // example, mobile data up with Wi-Fi down leads to
                                    // WifiConnectingFragment.
                                    if ((mobileNetwork != null && mobileNetwork.isConnected()) || (wifiNetwork != null && wifiNetwork.isConnected())) {
                                        if (wifiNetwork != null && wifiNetwork.isConnected() && isHubWifiConnected()) {
                                            startFragment(SoftApConnectingFragment.newInstance(statusInfo), true);
                                        } else {
                                            startFragment(WifiConnectingFragment.newInstance(statusInfo), true);
                                        }
                                    } else {
                                        startFragment(SoftApConnectingFragment.newInstance(statusInfo), true);
                                    }
                                }
                            });
                        }
                    });
                    thread.start();
                } else {
                    // On failure only the dialog closes; the user stays on this screen with no
                    // message.
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Same flow as configureWifi, but the request goes through sendSoftApRequest and carries the
     * adding token, the wireless device count and the polled data value. Reply handling and the
     * choice of next screen match configureWifi.
     */
    protected void configureWifiWithData(String ssid, String password, String data) {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        loadingDialog.setCanceledOnTouchOutside(false);
        SoftApClient.sendSoftApRequest(ssid, password, statusInfo.adding_token, statusInfo.wirelessDeviceCount, data, new HttpRequestManager.OnHttpResultListener() {
            public void onHttpResult(int status, JSONObject response) {
                try {
                    statusInfo.is_new_platform_dev = response.has("is_new") && response.getInt("is_new") == 1;
                } catch (Exception e) {
                    statusInfo.is_new_platform_dev = false;
                }
                if (ErrorCodes.isSuccess(status)) {
                    CommonUtils.disconnectWifi(context);
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            runOnUi(new Runnable() {
                                public void run() {
                                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    loadingDialog.dismiss();
                                    if ((mobileNetwork != null && mobileNetwork.isConnected()) || (wifiNetwork != null && wifiNetwork.isConnected())) {
                                        if (wifiNetwork != null && wifiNetwork.isConnected() && isHubWifiConnected()) {
                                            startFragment(SoftApConnectingFragment.newInstance(statusInfo), true);
                                        } else {
                                            startFragment(WifiConnectingFragment.newInstance(statusInfo), true);
                                        }
                                    } else {
                                        startFragment(SoftApConnectingFragment.newInstance(statusInfo), true);
                                    }
                                }
                            });
                        }
                    });
                    thread.start();
                } else {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void initData(Bundle bundle) {
    }

    /**
     * The bg branch hides the overlay even when no popup has been created.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.btn_submit) {
            submitWifiInfo();
        } else if (id == AppResources.id.edit_ssid) {
            showSsidPopup();
        } else if (id == AppResources.id.tv_manual_setup) {
            navigateToManualSetup();
        } else if (id == AppResources.id.bg) {
            if (ssidPopup != null) {
                ssidPopup.dismiss();
            }
            dimView.setVisibility(View.GONE);
        }
    }

    /**
     * Polling starts before the views are looked up. Its first request waits one second, and the
     * reply handlers that touch networkBandTip run after that.
     */
    @Override
    protected void initViews() {
        startPolling();

        submitButton = findView(AppResources.id.btn_submit);
        passwordInput = (InputEditTextView) findView(AppResources.id.edit_password);
        ssidInput = (InputEditTextView) findView(AppResources.id.edit_ssid);
        dimView = findView(AppResources.id.bg);
        networkBandTip = (TextView) findView(AppResources.id.tv_network_band_tip);
        errorTip = (TextView) findView(AppResources.id.tv_zink_wifi_input_tip3);

        manualSetupText = (TextView) findView(AppResources.id.tv_manual_setup);
        // The link text is wrapped in an HTML u tag, so it shows underlined.
        manualSetupText.setText(Html.fromHtml("<u>" + getString(AppResources.string.fragment_zink_wifi_input_auto_manual_setup) + "</u>"));
        passwordInput.setTypeface(Typeface.SANS_SERIF);

        submitButton.setOnClickListener(this);
        ssidInput.setOnClickListener(this);
        manualSetupText.setOnClickListener(this);

        defaultSsidHint = getContext().getString(AppResources.string.fragment_zink_wifi_input_auto_tap_to_select_ssid);
        // The placeholder becomes the field's real text, which is why submitWifiInfo compares the
        // SSID against defaultSsidHint.
        ssidInput.setText(defaultSsidHint);

        defaultTextColor = ssidInput.getTextColor();
        ssidInput.setTextColor(getResources().getColor(AppResources.color.text_color_gray));

        ssidInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Grey only while the text equals the placeholder; any other text, including an empty
            // field, gets the color captured at setup.
            public void afterTextChanged(Editable s) {
                if (s.toString().equals(defaultSsidHint)) {
                    ssidInput.setTextColor(getResources().getColor(AppResources.color.text_color_gray));
                } else {
                    ssidInput.setTextColor(defaultTextColor);
                }
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_zink_wifi_input_auto, null);
    }

    /**
     * Reads the outer ssidList directly, so each loader's in-place refill shows up after
     * notifyDataSetChanged. getCount returns 0 while the list is null.
     */
    private class SsidListAdapter extends BaseAdapter {
        private Context context;

        public SsidListAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return ssidList != null ? ssidList.size() : 0;
        }

        public Object getItem(int position) {
            return ssidList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView ssidText;
            if (convertView == null) {
                convertView = View.inflate(context, AppResources.layout.devadd_item_ssid_list, null);
                ssidText = convertView.findViewById(AppResources.id.tv_ssid);
                // The row's TextView is stored as the tag, so recycled rows skip findViewById.
                convertView.setTag(ssidText);
            } else {
                ssidText = (TextView) convertView.getTag();
            }

            final String ssid = (String) getItem(position);
            ssidText.setText(ssid);
            // The listener is set again on every bind because a recycled row may now show a
            // different SSID.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Setting real text fires the SSID watcher, which restores the normal text
                    // color.
                    ssidInput.setText(ssid);
                    String savedPassword = DecodePrefs.getDecodeString("key_zink_wifi_password-" + ssid, null);
                    // With no saved password the field is cleared, so a password typed for another
                    // network is not kept.
                    if (TextUtils.isEmpty(savedPassword)) {
                        passwordInput.setText("");
                    } else {
                        passwordInput.setText(savedPassword);
                    }
                    ssidPopup.dismiss();
                }
            });

            return convertView;
        }
    }
}
