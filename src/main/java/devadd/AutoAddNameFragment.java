/*
 * Final naming step for devices found by auto-add, with one editable name per device, an optional
 * local password and a time zone. initViews reads the status and device list from the arguments
 * and, for a smart kit with a devId, puts the hub itself first. It wraps each device in a
 * DeviceNameEntry whose name a per-entry NameTextWatcher keeps up to date. Submitting by button or
 * by the keyboard's done action needs every name to be filled. For a smart kit, submit sends
 * buildDeviceJson(true) to addDevicesBatch; after a successful batch with more than one device,
 * addDevices sends buildDeviceJson(false), meaning every entry after the first with a channel id,
 * to addHubDevices. The time zone comes from TimeZoneManager matched to the default zone, or from
 * the SelectTimeZone result.
 */
package devadd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.activity.SelectTimeZone;

import account.DeviceManager;
import account.LoginManager;
import account.TimeZoneManager;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.ui.preview.InflatingListAdapter;
import app.ui.preview.ViewFinder;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.FileNameUtil;
import app.util2.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class AutoAddNameFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    public final static int[] pageIds = { 100100057 };

    private ScrollableListView deviceListView;
    private TextView timeZoneText;
    private EditText passwordEdit;
    private View timeZoneItem;
    private View submitButton;

    private DeviceNameAdapter adapter = null;

    /**
     * Raw device list from the arguments; initViews may prepend the hub, and submit picks its path
     * from this list's size.
     */
    private List devices = null;

    /**
     * Stays null until the zone sync or the selector sets it; getTimeZoneString then yields an
     * empty string.
     */
    private TimeZoneItem timeZone = null;


    /**
     * One row's data: the device and the name typed for it, which stays null until the user types.
     */
    static class DeviceNameEntry {
        public AddDevInfo devInfo;
        public String deviceName = null;

        public DeviceNameEntry(AddDevInfo dev) {
            this.devInfo = dev;
        }
    }

    /**
     * Keeps the entry's deviceName equal to the field's trimmed text. Example: "  Cam " is stored
     * as "Cam", and a field of only spaces becomes "", which allNamesFilled and buildDeviceJson
     * treat as missing.
     */
    static class NameTextWatcher implements TextWatcher {
        private DeviceNameEntry entry;

        public NameTextWatcher(DeviceNameEntry entry) {
            this.entry = entry;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String name = s.toString().trim();
            entry.deviceName = name;
        }

    }

    /**
     * Rows show a progress bar while loading is true; watcherMap keeps one watcher per entry so a
     * row rebound to an entry reuses its watcher.
     */
    class DeviceNameAdapter extends InflatingListAdapter {

        public boolean loading = false;
        /**
         * DeviceNameEntry does not override equals or hashCode, so entries are keyed by identity.
         */
        final HashMap watcherMap = new HashMap();

        public DeviceNameAdapter(Context context, List list) {
            super(context, list, AppResources.layout.devadd_item_name_ipc);
        }

        /**
         * notifyDataSetChanged is called only when the flag actually changes, which avoids extra
         * rebinding of all rows.
         */
        public void showLoading() {
            if (!loading) {
                loading = true;
                notifyDataSetChanged();
            }
        }

        public void hideLoading() {
            if (loading) {
                loading = false;
                notifyDataSetChanged();
            }
        }

        @Override
        public void bindView(ViewFinder vf, Object entry, Object convertEntry) {
            bindItem(vf, (DeviceNameEntry) entry, (DeviceNameEntry) convertEntry);
        }

        public void bindItem(ViewFinder vf, DeviceNameEntry entry, DeviceNameEntry convertEntry) {
            // The progress bar is updated before the early return, so a loading change reaches
            // rows whose entry did not change.
            vf.setVisibilityAt(AppResources.id.pbar_loading, loading ? View.VISIBLE : View.GONE);
            // When the row view was last bound to this same entry, its icon, hint and text are
            // already right and are left alone.
            if (entry == convertEntry) {
                return;
            }

            SimpleDraweeView icon = (SimpleDraweeView) vf.findView(AppResources.id.iv_dev_icon);
            EditText nameEdit = (EditText) vf.findView(AppResources.id.edit_name);

            loadIcon(icon, entry.devInfo);

            nameEdit.setHint(getString(AppResources.string.txt_adddev_devid_prefix, entry.devInfo.device_id));

            TextWatcher watcher = getWatcher(entry);
            // The watcher of the row's previous entry is removed before setText; otherwise setText
            // would fire it and write this entry's name into that other entry.
            NameTextWatcher oldWatcher = (NameTextWatcher) nameEdit.getTag();
            if (oldWatcher != null) {
                nameEdit.removeTextChangedListener(oldWatcher);
            }
            // The tag records the current watcher so the next rebind of this view can detach it.
            nameEdit.setTag(watcher);
            nameEdit.setText(entry.deviceName);
            // The watcher is attached after setText, so only the user's edits from now on update
            // the entry.
            nameEdit.addTextChangedListener(watcher);
        }

        protected void loadIcon(SimpleDraweeView iconView, AddDevInfo entry) {
            // A built-in icon for the device type is set first, then the network image is
            // requested from devPicUrl or, when that is null, from iconUrl().
            if (entry.isNvr()) {
                iconView.setActualImageResource(AppResources.drawable.dev_icon_nvr);
            } else if (entry.isDvr()) {
                iconView.setActualImageResource(AppResources.drawable.dev_icon_dvr);
            } else {
                iconView.setActualImageResource(AppResources.drawable.dev_icon_ipc);
            }

            if (entry.devPicUrl != null) {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(entry.devPicUrl), iconView);
            } else {
            	ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(entry.iconUrl()), iconView);
            }
        }

        protected NameTextWatcher getWatcher(DeviceNameEntry entry) {
            // A null entry gets no watcher and null is returned.
            if (entry != null) {
                if (watcherMap.containsKey(entry)) {
                    return (NameTextWatcher) watcherMap.get(entry);
                }

                NameTextWatcher watcher = new NameTextWatcher(entry);
                watcherMap.put(entry, watcher);
                return watcher;
            }
            return null;
        }
    }

    /**
     * Second phase for a smart kit: attaches the named devices to the hub with channel 0. Loading
     * is shown and the request sent only when the JSON is not empty; buildDeviceJson returns null
     * when a name is missing.
     */
    private void addDevices(final List addedHubs) {
        submitButton.setEnabled(false);
        final String json = buildDeviceJson(false);
        if (!TextUtils.isEmpty(json)) {
            adapter.showLoading();
            DeviceApi.addHubDevices(statusInfo.is_new_platform_dev, statusInfo.devId, 0, json, new MomentCallbacks.ResultListener() {

                @Override
                public void onResult(int result) {
                    if (!isActive()) {
                        return;
                    }

                    // On success the hub's own DeviceItem is reported as the added device, and
                    // addedHubs is passed on to finishWithCvrNotice.
                    if (ErrorCodes.isSuccess(result)) {
                        DeviceItem dev = DeviceItem.newInstance(statusInfo.devId, statusInfo.devType);
                        List list = new ArrayList();
                        list.add(dev);
                        returnAddedDevices(list);
                        if (!CommonUtils.isListEmpty(list)) {
                            finishWithCvrNotice(addedHubs);
                        } else {
                            closeActivity();
                        }
                    } else {
                        // On failure the button and rows are restored and a retry dialog is shown.
                        submitButton.setEnabled(true);
                        adapter.hideLoading();

                        showRetryDialog(context.getString(AppResources.string.dlg_adddev_retry_name_ipc));
                    }
                }
            });
        }
    }

    /**
     * The device list is stored as a parcelable ArrayList under "device_list", next to the status
     * under "status_info".
     */
    public static AutoAddNameFragment newInstance(AddDeviceStatus status, ArrayList devices) {
        Logger.logDebug();

        AutoAddNameFragment frag = new AutoAddNameFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", status);
        args.putParcelableArrayList("device_list", devices);
        frag.setArguments(args);

        return frag;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_auto_add_name_devices, null);
    }

    @Override
    protected void initViews() {
        // Both values are read back under the keys newInstance wrote.
        statusInfo = (AddDeviceStatus) serializeFromArguments("status_info");
        devices = (List) serializeFromArguments("device_list");

        submitButton = findView(AppResources.id.btn_submit);
        passwordEdit = (EditText) findView(AppResources.id.edit_password);

        deviceListView = (ScrollableListView) findView(AppResources.id.lv_device_list);
        timeZoneItem = findView(AppResources.id.item_time_zone);
        timeZoneText = timeZoneItem.findViewById(AppResources.id.tv_timezone);

        // Masks the password input; the typeface is set afterwards so the field uses sans-serif
        // rather than the monospace font Android applies to password fields.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        passwordEdit.setOnEditorActionListener(editorActionListener);

        List list = new ArrayList();

        // With no device list, the adapter starts with no rows.
        if (devices != null) {
            // The hub goes at index 0, so it is counted in devices.size() and skipped by
            // buildDeviceJson(false), which starts at index 1. Example: a hub and two cameras make
            // a size of 3, which sends submit down the hub-addition path.
            if (statusInfo.isSmartKit() && statusInfo.devId != null) {
                AddDevInfo dev = new AddDevInfo(statusInfo.devId, statusInfo.devType, statusInfo.hub_dev_pic_url);
                devices.add(0, dev);
            }
            for (Object o : devices) {
                DeviceNameEntry ent = new DeviceNameEntry((AddDevInfo) o);
                list.add(ent);
            }
        }
        adapter = new DeviceNameAdapter(getActivity(), list);
        deviceListView.setAdapter(adapter);

        timeZoneItem.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }

    /**
     * An empty field falls back to LoginManager's password; typed text is passed through
     * FileNameUtil.encodePassword.
     */
    protected String getPassword() {
        String pwd = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            pwd = LoginManager.getPassword();
        } else {
            pwd = FileNameUtil.encodePassword(pwd);
        }

        return pwd;
    }

    protected String getTimeZoneString() {
        String tz = "";
        if (timeZone != null) {
            tz = timeZone.getTimezone();
        }
        return tz;
    }

    /**
     * With isHubAddition true, every entry, the hub included, becomes an object for the batch add.
     * With false, entries from index 1 become objects with device_type and a channel_id counting
     * from 0. Example: [hub, camA, camB] gives camA channel 0 and camB channel 1. Any empty name
     * in the range makes it return null. A type other than smart kit produces "[]".
     */
    protected String buildDeviceJson(boolean isHubAddition) {
        JSONArray result = new JSONArray();

        String password = getPassword();
        try {
            if (isHubAddition) {
                for (Object o : adapter.getItems()) {
                    DeviceNameEntry ent = (DeviceNameEntry) o;
                    if (TextUtils.isEmpty(ent.deviceName)) {
                        return null;
                    }

                    if (statusInfo.isSmartKit()) {
                        JSONObject json = new JSONObject();
                        json.put("physical_id", ent.devInfo.device_id);
                        json.put("device_name", ent.deviceName);
                        json.put("time_zone", getTimeZoneString());
                        json.put("local_pwd", password);
                        if (!TextUtils.isEmpty(ent.devInfo.device_mac)) {
                            json.put("device_mac", ent.devInfo.device_mac);
                        }
                        result.put(json);
                    }
                }
            } else {
                int channelId = 0;

                // Starting at 1 skips the first entry, which is the hub when initViews prepended
                // it.
                for (int i = 1; i < adapter.getItems().size(); i++) {
                    DeviceNameEntry ent = (DeviceNameEntry) adapter.getItems().get(i);
                    if (TextUtils.isEmpty(ent.deviceName))
                        return null;

                    if (statusInfo.isSmartKit()) {
                        JSONObject json = new JSONObject();
                        json.put("physical_id", ent.devInfo.device_id);
                        json.put("device_name", ent.deviceName);
                        json.put("device_type", ent.devInfo.devType);
                        // The channel counter advances only for objects actually written, so the
                        // ids stay contiguous.
                        json.put("channel_id", channelId++);
                        json.put("time_zone", getTimeZoneString());
                        json.put("local_pwd", password);
                        if (!TextUtils.isEmpty(ent.devInfo.device_mac)) {
                            json.put("device_mac", ent.devInfo.device_mac);
                        }
                        result.put(json);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one openTimeZoneSelector passes to startActivityForResult.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
            case 1:
                timeZone = (TimeZoneItem) data.getSerializableExtra("time_zone_item");
                updateTimeZoneText();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case AppResources.id.item_time_zone: {
            openTimeZoneSelector();
            break;
        }
        case AppResources.id.btn_submit: {
            onSubmit();
        }
        }
    }

    @Override
    protected void showQuitConfirm() {
        // Quitting uses a different message for a smart kit without a devId.
        int resMsg = AppResources.string.txt_quit_auto_add_ipc_spoe;
        if (statusInfo.isSmartKit() && statusInfo.devId == null) {
            resMsg = AppResources.string.txt_quit_auto_add_nvr;
        }
        DialogUtils.showAlertDialogRes(getContext(), AppResources.string.dlg_adddev_quit_cfm_title, resMsg, AppResources.string.cancel, AppResources.string.quit, false,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button closes the activity; any other button just
                        // dismisses the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                            getActivity().finish();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
    }

    protected void openTimeZoneSelector() {
        Intent intent = new Intent(context, SelectTimeZone.class);
        // The selector is told to return its choice and is given the current zone, which is ""
        // when none is set.
        intent.putExtra("is_callback", true);
        intent.putExtra("time_zone", getTimeZoneString());
        startActivityForResult(intent, 1);
    }

    /**
     * Checks every row, the hub included; an empty adapter counts as all filled.
     */
    protected boolean allNamesFilled() {
        boolean result = true;
        for (Object o : adapter.getItems()) {
            DeviceNameEntry ent = (DeviceNameEntry) o;
            if (TextUtils.isEmpty(ent.deviceName)) {
                result = false;
                break;
            }
        }
        return result;
    }

    protected void onSubmit() {
        if (!allNamesFilled()) {
            AppUtils.showShortToastRes(AppResources.string.txt_adddev_device_name_empty);
            return;
        }
        // Only smart kits go on to submit; for other kinds validation passes but nothing is sent.
        if (statusInfo.isSmartKit()) {
            submit();
        }
    }

    protected void submit() {
        // The button stays disabled until a failure result re-enables it; a null JSON leaves it
        // disabled without a request.
        submitButton.setEnabled(false);
        final String json = buildDeviceJson(true);
        if (!TextUtils.isEmpty(json)) {
            adapter.showLoading();
            DeviceManager.getInstance().addDevicesBatch(statusInfo.is_new_platform_dev, json, new DeviceManager.RecordListCallback() {
                @SuppressWarnings("unchecked")
				@Override
                public void onRecords(int result, List results, JSONObject response) {
                    // If the fragment is no longer active, the result is ignored and the UI is not
                    // touched.
                    if (isActive()) {
                        adapter.hideLoading();
                        if (!ErrorCodes.isSuccess(result)) {
                            submitButton.setEnabled(true);
                            AppUtils.showShortToastRes(AppResources.string.dlg_adddev_retry_name_ipc);
                        } else if (AutoAddNameFragment.this.devices.size() > 1) {
                            // with more than one device, the successfully added ones are then attached to the hub
                            List hubAddition = null;
                            // Only results with a success code are collected; hubAddition stays
                            // null when none succeeded and is only passed on to
                            // finishWithCvrNotice.
                            for (DeviceManager.DeviceResult dev : (List<DeviceManager.DeviceResult>) results) {
                                if (ErrorCodes.isSuccess(dev.resultCode)) {
                                    if (hubAddition == null) {
                                        hubAddition = new ArrayList();
                                    }
                                    hubAddition.add(dev.item);
                                }
                            }
                            addDevices(hubAddition);
                        } else if (AutoAddNameFragment.this.devices.size() == 1) {
                            // a single added device is reported and the page closes
                            DeviceItem dev = DeviceItem.newInstance(statusInfo.devId, statusInfo.devType);
                            List list = new ArrayList();
                            list.add(dev);
                            returnAddedDevices(list);
                            closeActivity();
                        }
                    }
                }
            });
            
        }
    }

    /**
     * A null zone clears the text. Otherwise the text is "(offset)description", with the
     * description in Chinese or English depending on the locale.
     */
    protected void updateTimeZoneText() {
        String text = null;
        if (timeZone == null) {
            timeZoneText.setText(text);
            return;
        }

        if (CommonUtils.isChineseLocale()) {
            text = String.format("(%s)%s", timeZone.getOffset(), timeZone.getDesc_zh());
            timeZoneText.setText(text);
        } else {
            text = String.format("(%s)%s", timeZone.getOffset(), timeZone.getDesc_en());
            timeZoneText.setText(text);
        }
    }
    
    final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the done action on the password field is handled: it hides the keyboard,
            // submits and returns true so the event is used; everything else returns false.
            switch(v.getId()) {
                case AppResources.id.edit_password: {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (im.isActive()) {
                            im.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        onSubmit();
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Try again repeats only the hub-addition phase, with a null list; any other button closes the
     * activity.
     */
    protected void showRetryDialog(String message) {
        DialogUtils.showCustomDialog(context, message, AppResources.string.cancel,  AppResources.string.try_again, false, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (statusInfo.isSmartKit()) {
                        addDevices(null);
                    }
                } else {
                    closeActivity();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The time zone row is shown only for wireless and smart kit; the sync result is matched
        // against the device's default TimeZone and ignored if the fragment is inactive or the
        // list is null.
        if (statusInfo.isWireless() || statusInfo.isSmartKit()) {
            timeZoneItem.setVisibility(View.VISIBLE);
            TimeZoneManager.syncTimeZone(new TimeZoneManager.TimeZoneCallback() {

                @Override
                public void onResult(int result, List retList) {
                    if (isActive() && ErrorCodes.isSuccess(result)) {
                        if (retList != null) {
                            timeZone = TimeZoneManager.findTimeZone(retList, TimeZone.getDefault());
                            updateTimeZoneText();
                        }
                    }
                }
            });
        } else {
            timeZoneItem.setVisibility(View.GONE);
        }
    }

    @Override
    protected void returnAddedDevices(List dev_id_list) {
        super.returnAddedDevices(dev_id_list);
    }
}
