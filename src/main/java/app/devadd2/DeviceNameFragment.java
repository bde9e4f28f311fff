/*
 * Lets the user name each device found by a search and optionally set a local password, then
 * registers all of them with the server in one batch call. The device list arrives in the
 * arguments, is wrapped in DeviceItem2 holders in initViews, and each row's EditText writes the
 * typed name back into its holder through a NameWatcher. On next, every holder must have a
 * non-empty name; device IDs, names, MACs, the password and the time zone fetched in initData are
 * built into a JSON array and posted. On success the devices are handed to AddDeviceActivity and
 * the flow moves to kit selection or the finish screen, chosen by statusInfo.kit_type_bit.
 */
package app.devadd2;

import app.ui.preview.InflatingListAdapter;
import app.ui.preview.ViewFinder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.devadd.AddDeviceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import account.DeviceManager;
import account.LoginManager;
import account.TimeZoneManager;

import app.adddevice.qrcode.DeviceAddFinishFragment;
import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.FileNameUtil;
import app.util2.UrlUtils;

import devadd.AddDeviceBaseFragment;
import devadd2.KitSelectFragment;

public class DeviceNameFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    private ScrollableListView deviceListView;
    private EditText         passwordEdit;
    private NameListAdapter  adapter;
    private View             nextButton;

    /**
     * Read from the arguments in onCreate; null or empty gives a list with no rows.
     */
    private ArrayList addDevInfoList = null;

    /**
     * Null until the sync callback sets it; while null, an empty time-zone name is sent for every
     * device.
     */
    private TimeZoneItem timeZone = null;

    /**
     * The list must hold AddDevInfo elements, because initViews casts each one.
     */
    public static DeviceNameFragment newInstance(AddDeviceStatus status, ArrayList list) {
        DeviceNameFragment fragment = new DeviceNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        bundle.putParcelableArrayList("extra_add_info_list", list);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // 获取时区信息
        TimeZoneManager.syncTimeZone(new TimeZoneManager.TimeZoneCallback() {
            @Override
            public void onResult(int command, List records) {
                // An inactive fragment or a failed sync leaves timeZone unchanged.
                if (!isActive() || !ErrorCodes.isSuccess(command))
                    return;

                if (records != null) {
                    // Matched against the phone's default time zone.
                    timeZone = TimeZoneManager.findTimeZone(records, TimeZone.getDefault());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.tv_next) {
            onNextClicked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, which Android runs before the fragment's view is created.
        this.addDevInfoList = parcelableArrayListFromArguments("extra_add_info_list");
    }

    @Override
    protected void initViews() {
        setTitleRes(AppResources.string.txt_home_add_device);
        this.deviceListView = (ScrollableListView)findView(AppResources.id.lv_device_list);
        this.passwordEdit = (EditText)findView(AppResources.id.edit_device_password);
        this.nextButton = findView(AppResources.id.tv_next);
        nextButton.setOnClickListener(this);
        List deviceList = new ArrayList();
        // With no devices the adapter is empty, so allNamesFilled passes and an empty JSON array
        // is submitted.
        if (!CommonUtils.isListEmpty(addDevInfoList)) {
            for (Object addDevInfo : addDevInfoList) {
                deviceList.add(new DeviceItem2((AddDevInfo) addDevInfo));
            }
        }

        this.adapter = new NameListAdapter(context, deviceList);
        deviceListView.setAdapter(adapter);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_lan_name_devices, null);
    }

    private void onNextClicked() {
        // Checked first so submitDevices never meets an empty name.
        if (!allNamesFilled()) {
            AppUtils.showShortToastRes(AppResources.string.txt_adddev_device_name_empty);
            return;
        }

        submitDevices();
    }

    /**
     * add devices to server.
     */
    private void submitDevices() {
        final String devices = buildDevicesJson();
        DeviceManager deviceManager = DeviceManager.getInstance();
        // Without a DeviceManager instance nothing happens: no dialog, no request, no message.
        if (deviceManager != null) {
            final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
            deviceManager.addDevicesBatch(true, devices, new DeviceManager.RecordListCallback() {
                @Override
                public void onRecords(int returnCode, List records, JSONObject response) {
                    // Returns before touching the dialog or navigating once the fragment is no
                    // longer active.
                    if (!isActive()) {
                        return;
                    }

                    dialog.dismiss();
                    // On failure the server error text is toasted and the screen stays, so the
                    // user can press next again.
                    if (ErrorCodes.isSuccess(returnCode)) {
                        gotoNextPage();
                    }
                    else {
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(returnCode));
                    }
                }
            });
        }
    }

    /**
     * Builds one object per row in adapter order, e.g. a row named Door with no time zone found
     * gives {"physical_id":…,"device_name":"Door","time_zone":"","local_pwd":…}; device_mac is
     * added only when non-empty.
     */
    private String buildDevicesJson() {
        JSONArray array = new JSONArray();
        String password = getLocalPassword();
        try {
            for (DeviceItem2 device : (List<DeviceItem2>) adapter.getItems()) {

                // Any unnamed row makes the whole result null, a case onNextClicked has already
                // ruled out.
                if (TextUtils.isEmpty(device.name)) {
                    return null;
                }

                JSONObject item = new JSONObject();
                item.put("physical_id", device.info.device_id);
                item.put("device_name", device.name);
                // Every device gets the same time zone and password.
                item.put("time_zone", getTimeZoneName());
                item.put("local_pwd", password);
                if (!TextUtils.isEmpty(device.info.device_mac))
                    item.put("device_mac", device.info.device_mac);
                array.put(item);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * An empty field falls back to the login password from LoginManager; typed text is passed
     * through FileNameUtil.encode first.
     */
    private String getLocalPassword() {
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            return LoginManager.getPassword();
        }
        return FileNameUtil.encode(password);
    }

    private String getTimeZoneName() {
        return timeZone == null ? "" : timeZone.getTimezone();
    }

    private void gotoNextPage() {
        // Hands the submitted devices to the activity's excluded list before the next screen
        // starts.
        passDevicesToActivity();

        // Either of the two lowest bits picks kit selection: kit_type_bit 2 or 3 goes to
        // KitSelectFragment, while 0 or 4 goes to the finish screen.
        boolean isNvr = (statusInfo.kit_type_bit&1)!=0 || (statusInfo.kit_type_bit&2)!=0;
        if (isNvr) {
            startFragment(KitSelectFragment.newInstance(statusInfo), true);
        }
        else {
            startFragment(DeviceAddFinishFragment.newInstance(statusInfo), true);
        }
    }

    private boolean allNamesFilled() {
        for (DeviceItem2 item : (List<DeviceItem2>) adapter.getItems()) {
            if (TextUtils.isEmpty(item.name)) {
                return false;
            }
        }
        return true;
    }

    private void passDevicesToActivity() {
        // Assumes the host is AddDeviceActivity; any other host throws ClassCastException.
        AddDeviceActivity addDeviceActivity = (AddDeviceActivity)getActivity();
        addDeviceActivity.addExcludedDevices(addDevInfoList);
    }

    private class NameListAdapter extends InflatingListAdapter
    {
        /**
         * One watcher per DeviceItem2, keyed by identity since DeviceItem2 keeps Object's equals
         * and hashCode, so a recycled row reuses its item's watcher.
         */
        final HashMap<DeviceItem2, NameWatcher> watcherMap = new HashMap<DeviceItem2, NameWatcher>();

        public NameListAdapter(Context context, List<DeviceItem2> itemList) {
            super(context, itemList, AppResources.layout.devadd_item_name_lan_ipc);
        }

        /**
         * Creates a watcher on first request and caches it; a null key gives null.
         */
        private NameWatcher getWatcher(DeviceItem2 key) {
            if (key != null) {
                if (watcherMap.containsKey(key)) {
                    return watcherMap.get(key);
                }
                else {
                    NameWatcher watcher = new NameWatcher(key);
                    watcherMap.put(key, watcher);
                    return watcher;
                }
            }
            return null;
        }

        private void loadIcon(SimpleDraweeView imageView, AddDevInfo item) {
            // A placeholder matching the device type is set first, then the view is given a remote
            // image from devPicUrl, or from iconUrl() when devPicUrl is null.
            if (item.isNvr()) {
                imageView.setActualImageResource(AppResources.drawable.dev_icon_nvr);
            }
            else if (item.isDvr()) {
                imageView.setActualImageResource(AppResources.drawable.dev_icon_dvr);
            }
            else {
                imageView.setActualImageResource(AppResources.drawable.dev_icon_ipc);
            }
            if (item.devPicUrl != null) {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.devPicUrl), imageView);
            }
            else {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.iconUrl()), imageView);
            }
        }

        @Override
        public void bindView(ViewFinder holder, Object data, Object oldData) {
            DeviceItem2 item = (DeviceItem2) data;
            DeviceItem2 previousItem = (DeviceItem2) oldData;
            // Skips rebinding when the row already shows this same item, leaving the user's text
            // and listener as they are.
            if (item != previousItem) {
                SimpleDraweeView imageView = (SimpleDraweeView)holder.findView(AppResources.id.iv_dev_icon);
                EditText editText = (EditText)holder.findView(AppResources.id.edit_name);
                loadIcon(imageView, item.info);
                editText.setHint(getString(AppResources.string.txt_adddev_devid_prefix, item.info.device_id));

                NameWatcher watcher = getWatcher(item);
                // The current watcher lives in the view tag so it can be detached; otherwise a
                // reused EditText would also keep writing into the previous item.
                NameWatcher tagWatcher = (NameWatcher)editText.getTag();
                if (tagWatcher != null) {
                    editText.removeTextChangedListener(tagWatcher);
                }
                editText.setTag(watcher);
                // Text is set before the new watcher is attached so filling the field does not
                // fire it; a null name shows an empty field with the hint.
                editText.setText(item.name);
                editText.addTextChangedListener(watcher);
            }
        }
    }

    public static class DeviceItem2
    {
        /**
         * Null until the user types in this row.
         */
        public String name = null;
        public AddDevInfo info;

        public DeviceItem2(AddDevInfo deviceInfo) {
            this.info = deviceInfo;
        }
    }

    static class NameWatcher implements TextWatcher
    {
        private DeviceItem2 item;

        public NameWatcher(DeviceItem2 deviceItem) {
            this.item = deviceItem;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed, so a name of only spaces counts as empty in allNamesFilled.
            item.name = s.toString().trim();
        }
    }
}
