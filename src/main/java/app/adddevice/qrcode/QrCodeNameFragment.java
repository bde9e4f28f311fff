/*
 * Lets the user name a device that was added by QR code, set an optional local password and
 * register the device with the server, then moves on to the next pending device or to a finish,
 * kit-selection or subscription screen. onCreate reads the AddDevInfo argument. initData syncs the
 * time zone and fills in the device views, and updateDeviceInfo asks the cloud API whether to show
 * a free cloud service offer. Pressing next runs addDevice, which posts a one-item JSON batch and
 * may hand off to resetDevice when the offer box is ticked. It then reaches goNext either directly
 * or through the handler, which polls the static isOnline flag every 100 ms. Several devices can
 * be named in turn, because goNext swaps addDevInfo for the activity's next new device and
 * refreshes the same views.
 */
package app.adddevice.qrcode;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebLauncher;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivityNew;

import app.api.CloudApi;
import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.prefs.UserPrefs;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.FileNameUtil;
import app.util2.UrlUtils;
import account.DeviceManager;
import account.LoginManager;
import account.TimeZoneManager;
import devadd.AddDeviceBaseFragment;
import devadd2.KitSelectFragment;
import com.gyf.immersionbar.OnKeyboardListener;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * addDevInfo is the device currently being named, and goNext replaces it while more devices
 * remain. loadingDialog is shared by addDevice and resetDevice, so whichever callback finishes the
 * request dismisses it and sets it to null.
 */
@SuppressLint("ValidFragment")
public class QrCodeNameFragment extends AddDeviceBaseFragment implements View.OnClickListener
{
    private View llFreeCloudServiceView;
    private EditText etDeviceName;
    private View btnNext;
    private TextView tvWebsite,tvDeviceId;
    private ImageView ivCheckBox;
    private EditText etDevicePassword;
    private SimpleDraweeView ivDeviceIcon;
    private Dialog loadingDialog;
    private AddDevInfo addDevInfo;
    private TimeZoneItem timeZoneItem = null;
    /**
     * Static, so the value persists across instances of this fragment. Only the keyboard listener
     * registered in initData writes it, taking the first flag that listener receives. addDevice
     * and resetDevice read it to decide whether goNext runs at once or after polling.
     */
    private static boolean isOnline = true;

    // Waits until the device reports offline, then moves on
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Re-posts itself every 100 ms while isOnline stays true, so goNext runs on the first
            // tick after the flag turns false. onDestroy removes pending messages, which ends the
            // loop.
            if (msg.what == checkMessageWhat) {
                if (!isOnline) {
                    goNext();
                }
                else {
                    handler.sendEmptyMessageDelayed(checkMessageWhat, 100);
                }
            }
        }
    };
    /**
     * The what code of the polling message. It is read only when a message arrives, so declaring
     * it after the handler does no harm.
     */
    private int checkMessageWhat = 2;
    private MediaPlayer mediaPlayer;
    /**
     * Sends the batch built by buildDeviceJson. On success it fires event 308 and then either
     * hands off to resetDevice (offer row shown and box ticked) or dismisses the loading dialog
     * and moves on. On failure it shows a toast and re-enables the next button.
     */
    private void addDevice() {
        hideKeyboard();

        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceManager.getInstance().addDevicesBatch(statusInfo.is_new_platform_dev, buildDeviceJson(), new DeviceManager.RecordListCallback()
        {
            @Override
            public void onRecords(int errorCode, List records, JSONObject json)
            {
                Logger.logDebugMessage("json = "+json.toString());
                if (ErrorCodes.isSuccess(errorCode))
                {
                    NavigationHelper.openPlayer(new EventMessage(308));
                    // resetDevice takes over dismissing the dialog and navigating, so this path
                    // must return early to avoid running goNext twice.
                    if(llFreeCloudServiceView.getVisibility() == View.VISIBLE){
                        if(ivCheckBox.isSelected()){
                            resetDevice();
                            return;
                        }
                    }
                    if(loadingDialog != null){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Above Android 10 (API 29) goNext runs straight away. On older versions it
                    // runs only once isOnline is false, polling through the handler until then.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        goNext();
                        hideKeyboard();
                    }else {
                        if (!isOnline) {
                            goNext();
                        } else {
                            hideKeyboard();
                            handler.sendEmptyMessageDelayed(checkMessageWhat, 100);
                        }
                    }
                } else
                {
                    AppUtils.showShortToastRes(R.string.operate_failed);
                    btnNext.setEnabled(true);
                }
            }
        });
    }
    /**
     * Builds a one-element array such as
     * [{"physical_id":…,"device_name":…,"time_zone":…,"local_pwd":…}]. If any put throws, the
     * exception is printed and the array is returned as it stands, which is "[]" because the
     * object is added last.
     */
    private String buildDeviceJson(){
        JSONArray array = new JSONArray();

        try{
            JSONObject json = new JSONObject();
            json.put("physical_id", addDevInfo.device_id);
            json.put("device_name", etDeviceName.getText().toString());
            json.put("time_zone", getTimeZone());
            json.put("local_pwd", getWifiPassword());
            array.put(json);
        }catch (Exception e){
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Records in the shared status that the offer applied, and shows the opt-in row, whose
     * checkbox initViews has already ticked.
     */
    private void markFreeCloudService(){
       statusInfo.free_cloud_service = true;
       llFreeCloudServiceView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only when addType is 4. It fetches the device's cloud records and shows the offer when
     * the first record has support_cvr 1 and status 0 and the device's trialDuration is not 6. A
     * failed call or an empty list leaves the row hidden, as updateDeviceInfo set it.
     */
    private void queryCloudService(){
        if (statusInfo.addType == 4) {
            CloudApi.getCloudDevices(addDevInfo.device_id, new CloudApi.DeviceListCallback()
            {
                @Override
                public void onDeviceList(int state, List cloudDeviceItemList, String physical_id)
                {
                    if (ErrorCodes.isSuccess(state) && !CommonUtils.isListEmpty(cloudDeviceItemList)) {
                        CloudDeviceItem info = (CloudDeviceItem) cloudDeviceItemList.get(0);
                        if (info.support_cvr == 1 && info.status == 0 && ( addDevInfo.trialDuration !=6)) {
                            markFreeCloudService();
                        }
                    }
                }
            });
        }
    }
    /**
     * Stores both values in the argument bundle. onCreate reads the AddDevInfo back under the same
     * "extra_add_dev_info" key.
     */
    public static QrCodeNameFragment newInstance(AddDeviceStatus statusInfo, AddDevInfo addDevInfo)
    {
        Logger.logDebug();
        QrCodeNameFragment fragment = new QrCodeNameFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        args.putParcelable("extra_add_dev_info", addDevInfo);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Asks the host activity for its first new device, and goNext treats null as none left. A host
     * that is not an AddDeviceActivity makes the cast throw ClassCastException.
     */
    private AddDevInfo getAddDevInfo() {
        return ((AddDeviceActivity)getActivity()).getFirstNewDevice();
    }
    /**
     * Value sent as local_pwd. If the password field has text, it is sent encoded. If the field is
     * empty, the login email is sent instead, or the phone number when there is no email.
     */
    private String getWifiPassword(){
        String pwd = etDevicePassword.getText().toString();
        if(TextUtils.isEmpty(pwd)){
            String userEmail = LoginManager.getLoginEmail();
            if (TextUtils.isEmpty(userEmail)) {
                return LoginManager.getPhoneNumber();
            }
            return userEmail;
        }else{
            return FileNameUtil.encodePassword(pwd);
        }
    }
    /**
     * Looks up a raw resource by name in the app package. getIdentifier returns 0 when no such
     * resource exists, and playSound checks for that.
     */
    private int getRawResourceId(String conResId) {
        return getResources().getIdentifier(conResId, "raw", CydedexApp.getInstance().getPackageName());
    }
    /**
     * Returns an empty string until the time-zone sync in initData has matched an item for the
     * device's default zone.
     */
    private String getTimeZone(){
        if(timeZoneItem == null){
            return "";
        }
        return timeZoneItem.getTimezone();
    }

    /**
     * Opens the brand's cloud service page in an external browser. Brands that match none of the
     * three checks open nothing.
     */
    private void openWebsite() {
        String link = null;
        if(BrandConfig.isAlphaBrand()){
            link = "https://www.brand-alpha.example/cloud-service/";
        }else if(BrandConfig.isBetaBrand()){
            link = "https://www.brand-beta.example/cloud";
        }else if(BrandConfig.isGammaBrand()){
            link = "https://www.brand-gamma.example/cloud/";
        }
        if(!TextUtils.isEmpty(link)){
            WebLauncher.openExternalUrl(context, link);
        }
    }
    /**
     * Picks the screen by user status. For 0, -1, -2 or -3 the lead activity gets a trial URL,
     * where the first argument is 1 only for status 0 and the second is 0 when setDeviceInFinish
     * is true; for example, status 0 with true gives subscribeUrl(1, 0). Any other status opens
     * the order list in a browser fragment. For isDeltaBrand, "&add_device=1" or the device's
     * physical id is appended to the URL.
     */
    private void openSubscribe(boolean setDeviceInFinish){
        int status = LoginManager.getCurrentUserStatus();
        if(status == 0||status == -1||status == -2||status == -3){
            Intent intent = new Intent(context, SubscribeLeadActivityNew.class);
            if(BrandConfig.isDeltaBrand()) {
                intent.putExtra("trialurl", UrlConfig.subscribeUrl(status == 0 ? 1 : 0, setDeviceInFinish ? 0 : 1) + "&add_device=1");
            }else {
                intent.putExtra("trialurl", UrlConfig.subscribeUrl(status == 0 ? 1 : 0, setDeviceInFinish ? 0 : 1));
            }
            context.startActivity(intent);
        }else {

            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("extra_fragment", BrowserFragment.class);
            if(BrandConfig.isDeltaBrand()) {
                intent.putExtra("load_url", UrlConfig.orderListUrl() + "&physical_id=" + addDevInfo.device_id);
            }else {
                intent.putExtra("load_url", UrlConfig.orderListUrl());
            }
            getContext().startActivity(intent);
        }
    }

    /**
     * Registers the keyboard listener that sets isOnline, starts the asynchronous time-zone sync,
     * and fills in the device views. The sync result is kept only if the fragment is still active
     * when it arrives.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.txt_home_add_device);
        if(barHelper!= null){
            barHelper.keyboardEnable(true, 16).setOnKeyboardListener(new OnKeyboardListener() {
                @Override
                public void onKeyboardChange(boolean isOnLine, int batteryPercent) {
                    isOnline = isOnLine;
                }
            }).init();
        }
        TimeZoneManager.syncTimeZone(new TimeZoneManager.TimeZoneCallback() {
            @Override
            public void onResult(int errCode, List list) {
                if (isActive() && ErrorCodes.isSuccess(errCode) && list != null) {
                    timeZoneItem = TimeZoneManager.findTimeZone(list, TimeZone.getDefault());
                }
            }
        });
        updateDeviceInfo();
    }
    @Override
    public void onClick(View v)
    {
        // The checkbox toggles the free-service opt-in that addDevice reads. The next button is
        // refused with a toast while the name field is empty.
        if (v.getId() == R.id.iv_check_box)
        {
            ivCheckBox.setSelected(!ivCheckBox.isSelected());
        }
        else if (v.getId() == R.id.btn_next)
        {
            if(!TextUtils.isEmpty(etDeviceName.getText().toString())) {
                onNextClicked();
            }else{
                AppUtils.showShortToastRes(R.string.tip_device_name_empty);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The argument must be present, because devType is read without a null check. For devType
        // 36 the scan_ok sound plays with an empty completion listener. For isDeltaBrand the Wi-Fi
        // credentials are saved.
        addDevInfo = parcelableFromArguments("extra_add_dev_info");
        if(addDevInfo.devType== 36){
            playSound("scan_ok", new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
        }
        if(BrandConfig.isDeltaBrand()){
           rememberWifi();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears pending poll messages so goNext cannot run after teardown, then stops and
        // releases any player that is still held.
        handler.removeCallbacksAndMessages(null);
        if (this.mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_name, null);
    }

    /**
     * Binds the views, ticks the opt-in checkbox by default, and builds the website line from a
     * fixed prefix followed by a clickable, underlined "website" span that calls openWebsite.
     */
    @Override
    protected void initViews() {
        ivDeviceIcon = (SimpleDraweeView) findView(R.id.iv_device_icon);
        tvDeviceId = (TextView) findView(R.id.tv_device_id);
        etDeviceName = (EditText) findView(R.id.et_device_name);
        etDevicePassword = (EditText) findView(R.id.et_device_password);
        tvWebsite = (TextView) findView(R.id.tv_website);
        llFreeCloudServiceView = findView(R.id.ll_free_cloud_service_view);
        ivCheckBox = (ImageView) findView(R.id.iv_check_box);
        btnNext = findView(R.id.btn_next);

        ivCheckBox.setSelected(true);

        ivCheckBox.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        tvWebsite.setText("For more information, visit our ");
        SpannableString spanString = new SpannableString("website");
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                openWebsite();
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue_1));
                ds.setUnderlineText(true);
            }
        };

        // The span covers the whole word. The span receives taps only because of
        // LinkMovementMethod, and the transparent highlight hides the press colour.
        spanString.setSpan(clickableSpan, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvWebsite.setHighlightColor(Color.TRANSPARENT);
        tvWebsite.append(spanString);
        tvWebsite.setMovementMethod(LinkMovementMethod.getInstance());
        tvWebsite.setOnClickListener(this);
    }

    /**
     * Calls operateCloudService for the device with fixed arguments. Whatever the status code, it
     * dismisses the shared dialog, fires event 308 again and continues as addDevice's pre-Android
     * 10 branch does, but without any version check.
     */
    private void resetDevice(){
        CloudApi.operateCloudService(addDevInfo.device_id, 0, 1, 1,1, new CloudApi.CloudResponseCallback()
        {
            @Override
            public void onResponse(int statusCode, JSONObject response)
            {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                NavigationHelper.openPlayer(new EventMessage(308));
                if (!isOnline) {
                    goNext();
                }else {
                    hideKeyboard();
                    handler.sendEmptyMessageDelayed(checkMessageWhat, 100);
                }
            }
        });
    }
    /**
     * For isDeltaBrand, fetches the device record and opens the subscription flow, passing true
     * when device_type is 0x24 (36). If the response does not parse, no screen opens, but loading
     * is still hidden. Other brands record the device as done, then either load the next new
     * device into this same screen or, when none is left, open the finish or kit screen.
     */
    private void goNext() {
        if(BrandConfig.isDeltaBrand()) {
            DeviceApi.getDeviceListByIds(addDevInfo.device_id, new HttpRequestManager.OnHttpResultListener() {
                @Override
                public void onHttpResult(int statusCode, JSONObject json) {
                    try {
                        JSONObject object = json.getJSONArray("data").getJSONObject(0);
                        int deviceType = object.getInt("device_type");
                        openSubscribe(deviceType == 0x24);
                    } catch (Exception e) {

                    }
                    hideLoading();
                }
            });
        }else {
            Logger.logDebug();
            saveDeviceInfo();
            AddDevInfo nextDev = getAddDevInfo();
            if (nextDev == null)
            {
                // If neither bit 1 nor bit 2 of kit_type_bit is set, the finish screen follows;
                // otherwise KitSelectFragment opens. For example, kit_type_bit 2 leads to kit
                // selection.
                if ((statusInfo.kit_type_bit & 1) == 0 &&
                        (statusInfo.kit_type_bit & 2) == 0) {
                    if (BrandConfig.isBetaBrand()) {
                        // Joins the physical ids of done devices with trialDuration 6 using "-",
                        // in map order; for example, ids A and B give "A-B-", which is trimmed to
                        // "A-B". If any such id exists, the finish screen opens with finish type 6
                        // along with the cloud plan page for those ids.
                        HashMap<String, AddDevInfo> excludeAddDevInfos = ((AddDeviceActivity)getActivity()).getExcludedDevices();
                        StringBuffer deviceIdsSb = new StringBuffer();
                        for(AddDevInfo addDevInfo1:excludeAddDevInfos.values()){
                            if(addDevInfo1.trialDuration == 6){
                                deviceIdsSb.append(addDevInfo1.physicalId);
                                deviceIdsSb.append("-");
                            }
                        }
                        String deviceIds = deviceIdsSb.toString();
                        if(deviceIds.length() > 0) {
                            deviceIds = deviceIds.substring(0, deviceIds.length() - 1);
                            startFragment(DeviceAddFinishFragment.newInstanceWithFinishType(statusInfo, 6), true);
                            com.cydedex.ui.fragment.WebLauncher.openFormattedCloudPlan(getActivity(), deviceIds);
                        }else{
                            startFragment(DeviceAddFinishFragment.newInstance(statusInfo), true);
                        }
                    }else {
                        startFragment(DeviceAddFinishFragment.newInstance(statusInfo), true);
                    }
                } else {
                    startFragment(KitSelectFragment.newInstance(statusInfo), true);
                }
            }
            else
            {
                // More devices remain, so it shows a tip and reuses this screen for the next
                // device, with an empty and focused name field. updateDeviceInfo then queries the
                // cloud offer again.
                DialogUtils.showResourceMessageDialog(context, R.string.dlg_add_device_tips, R.string.ok);
                hideKeyboard();
                addDevInfo = nextDev;
                etDeviceName.setText("");
                etDeviceName.requestFocus();
                updateDeviceInfo();
            }
        }
    }

    /**
     * Uses the name field's window token, so it needs the views bound by initViews.
     */
    private void hideKeyboard(){
        ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etDeviceName.getWindowToken(),0);
    }
    /**
     * Shows the id and the picture, using devPicUrl or else the type icon, with a token appended
     * to the URL. It then hides the offer row and queries again; the row stays hidden unless
     * queryCloudService turns it on.
     */
    private void updateDeviceInfo() {
        if (addDevInfo != null)
        {
            tvDeviceId.setText(getString(R.string.txt_home_device_set_id) + ": " + addDevInfo.device_id);
            if (addDevInfo.devPicUrl!=null){
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(addDevInfo.devPicUrl), ivDeviceIcon);
            }else {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(addDevInfo.iconUrl()), ivDeviceIcon);
            }
        }
        llFreeCloudServiceView.setVisibility(View.GONE);
        queryCloudService();
    }

    private void onNextClicked() {
        addDevice();
    }

    /**
     * Plays the raw resource qrcode_v2_<fileName> at 0.8 volume on the music stream, releasing any
     * earlier player first. A missing resource (id 0) is skipped without a sound.
     */
    private void playSound(String fileName, MediaPlayer.OnCompletionListener completionListener)
    {
        int soundResId = getRawResourceId("qrcode_v2_" + fileName);
        if (soundResId > 0)
        {
            if (mediaPlayer != null)
            {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = MediaPlayer.create(context, soundResId);
            mediaPlayer.setVolume(0.8f, 0.8f);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer player) {
                    mediaPlayer.start();
                }
            });
            if (completionListener != null) {
                mediaPlayer.setOnCompletionListener(completionListener);
            }
            mediaPlayer.start();
        }
    }

    /**
     * Adds the current device to the activity's excluded set. goNext reads that set back under
     * isBetaBrand to collect trial ids.
     */
    private void saveDeviceInfo(){
        Logger.logDebug();
        ((AddDeviceActivity)getActivity()).addExcludedDevice(addDevInfo);
    }

    /**
     * Only when the remember option is on, this merges the status's SSID and password into the
     * JSON map stored under key_qrcode_wifi_list, replacing any older entry for the same SSID. If
     * parsing or a put throws, the stored value is left unchanged.
     */
    public void rememberWifi(){
        if(UserPrefs.userPrefs().getUserBoolean("key_qrcode_remember", false)) {

            String ssid = statusInfo.wifi_ssid;
            String password = statusInfo.wifi_pwd;
            String cachePaswdStr = UserPrefs.userPrefs().getUserString("key_qrcode_wifi_list", "");
            JSONObject cachePaswdJson = null;
            try {
                if(TextUtils.isEmpty(cachePaswdStr)) {
                    cachePaswdJson = new JSONObject();
                    cachePaswdJson.put(ssid, password);
                }else{
                    cachePaswdJson = new JSONObject(cachePaswdStr);
                    cachePaswdJson.put(ssid, password);
                }
                UserPrefs.userPrefs().putUserString("key_qrcode_wifi_list", cachePaswdJson.toString());
            } catch (Exception e) {
            }
        }
    }
}
