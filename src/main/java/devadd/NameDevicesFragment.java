/*
 * Shows one name field per device being added, with an optional time zone and a local password,
 * and sends the names through an add path chosen by statusInfo. Wireless and ezlink devices, and a
 * smart kit with no devId yet, use DeviceManager.addDevicesBatch. A smart kit with a devId calls
 * DeviceApi.addDevices and then addAccessoryDevices, and accessories go straight to
 * DeviceApi.addHubDevices. Every path reads names from nameAdapter, whose NameTextWatcher objects
 * store edits in DeviceEntry.deviceName, and builds its JSON in buildDeviceJson. Successful adds
 * reach returnAddedDevices, which continues the smart kit flow or, for two or more new cameras,
 * checks for and creates a default group through GroupCheckCallback.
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
import com.cydedex.BrandConfig;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivityNew;

import account.DeviceManager;
import account.LoginManager;
import account.TimeZoneManager;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.ui.preview.InflatingListAdapter;
import app.ui.preview.ViewFinder;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.PasswordUtils;
import app.util2.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 填写设备名称
 */
@SuppressLint("ValidFragment")
public class NameDevicesFragment extends AddDeviceBaseFragment implements View.OnClickListener {

    /**
     * handleAddResult maps any code in this array to failType 1, which shows the
     * registered-failure dialog and closes the activity on OK. isRetryCode matches codes by exact
     * equality.
     */
    public static final int[] retryErrorCodes = new int[]{
            100100057
    };

    /**
     * Package-visible so GroupCheckCallback can read and fill it. Each user fetches
     * DeviceManager.getInstance() while it is null, then skips its call when that still returns
     * null.
     */
    DeviceManager deviceManager;
    private View timeZoneItemView;
    private TextView timeZoneText;
    private EditText passwordEdit;
    private ScrollableListView deviceListView;
    private View submitButton;

    /**
     * Created in initViews. areNamesFilled and buildDeviceJson read its items, so initViews must
     * have run before any submit path.
     */
    private DeviceNameAdapter nameAdapter = null;

    //待添加的设备列表
    private List deviceList = null;
    //接入设备列表
    private List accessList = null;
    //当前选中的时区
    private TimeZoneItem selectedTimeZone = null;

    /**
     * Stores statusInfo and the device list in the arguments bundle; onCreate reads the list back
     * from device_list. Accessory flows also need setAccessList, because the accessory branch of
     * initViews iterates accessList.
     */
    public static NameDevicesFragment newInstance(AddDeviceStatus statusInfo, ArrayList deviceList) {
        Logger.logDebug();
        NameDevicesFragment fragment = new NameDevicesFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        args.putParcelableArrayList("device_list", deviceList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this so it can be chained after newInstance. The list is kept in a field only and is
     * not put in the arguments bundle.
     */
    public NameDevicesFragment setAccessList(List accessList) {
        this.accessList = accessList;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the list that newInstance stored under device_list.
        deviceList = parcelableArrayListFromArguments("device_list");
    }

    @Override
    protected void initViews() {
        // Only these three kinds set a title here; ezlink and any other kind keep whatever title
        // was set before.
        if (statusInfo.isWireless()) {
            setTitleRes(AppResources.string.title_adddev_add_wireless);
        } else if (statusInfo.isSmartKit()) {
            setTitleRes(AppResources.string.title_adddev_add_smart_kit);
        } else if (statusInfo.isAccessory()) {
            setTitleRes(AppResources.string.title_adddev_add_accessory);
        }

        submitButton = findView(AppResources.id.btn_submit);
        passwordEdit = (EditText) findView(AppResources.id.edit_password);
        deviceListView = (ScrollableListView) findView(AppResources.id.lv_device_list);

        timeZoneItemView = findView(AppResources.id.item_time_zone);
        timeZoneText = timeZoneItemView.findViewById(AppResources.id.tv_timezone);

        // Combining the password variation with TYPE_CLASS_TEXT masks the input. The typeface is
        // reset to sans serif because the password variation otherwise switches the field to a
        // monospace font.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        // Pressing Done on the soft keyboard submits through editorActionListener, the same as
        // tapping the submit button.
        passwordEdit.setOnEditorActionListener(editorActionListener);

        // Builds one DeviceEntry per item. Accessories wrap NewAccessInfo from accessList and
        // every other kind wraps AddDevInfo from deviceList, so each entry has only one of devInfo
        // and accessInfo set.
        List dataList = new ArrayList();
        if (statusInfo.isAccessory()) {
            for (NewAccessInfo o : (List<NewAccessInfo>) accessList) {
                dataList.add(new DeviceEntry(o));
            }
        } else {
            for (AddDevInfo o : (List<AddDevInfo>) deviceList) {
                dataList.add(new DeviceEntry(o));
            }
        }

        nameAdapter = new DeviceNameAdapter(getActivity(), dataList);
        deviceListView.setAdapter(nameAdapter);

        timeZoneItemView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent, so the view is not attached to the container here.
        return inflater.inflate(AppResources.layout.devadd_fragment_name_devices, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        boolean isWirelessDevice = statusInfo.isWireless();
        // Starts true so that the empty if-branch keeps it true for a smart kit without a devId or
        // for ezlink. Every other kind takes the else branch and needs a time zone only when
        // wireless. Example: a smart kit whose devId is set gets false, so the row is hidden.
        boolean needSetTimeZone = true;

        //智能套件未连接或ezlink设备需要设置时区，其余情况仅无线设备需要
        if ((statusInfo.isSmartKit() && statusInfo.devId == null)
                || statusInfo.isEzlink()) {
        } else {
            needSetTimeZone = isWirelessDevice;
        }
        if (!needSetTimeZone) {
            // When the row is hidden, selectedTimeZone stays null and getTimeZoneName gives an
            // empty string for any time_zone field.
            timeZoneItemView.setVisibility(View.GONE);
            return;
        } else {
            timeZoneItemView.setVisibility(View.VISIBLE);
        }

        // Fetches the time zone list asynchronously and preselects the entry matching the phone's
        // default zone. A failed result or a null list leaves the text blank until the user picks
        // a zone. The isActive check stops the update once the fragment is no longer active.
        TimeZoneManager.syncTimeZone(new TimeZoneManager.TimeZoneCallback() {
            @Override
            public void onResult(int result, List list) {
                if (!isActive()) {
                    return;
                }
                if (ErrorCodes.isSuccess(result) && list != null) {
                    selectedTimeZone = TimeZoneManager.findTimeZone(list, TimeZone.getDefault());
                    updateTimeZoneText();
                }
            }
        });
    }

    /**
     * Handles only the Done action of the password field: it hides the soft keyboard if the input
     * method is active, then submits. Any other view or action returns false, so default handling
     * goes on.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (v.getId() == AppResources.id.edit_password && actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                submit();
                return true;
            }
            return false;
        }
    };

    /**
     * Returns the selected item's time zone string, or an empty string when none is selected. It
     * is used both to preselect the picker and for time_zone in the device JSON.
     */
    private String getTimeZoneName() {
        if (selectedTimeZone == null) {
            return "";
        } else {
            return selectedTimeZone.getTimezone();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one openTimeZonePicker uses, and the picker returns the chosen
        // TimeZoneItem in the time_zone_item extra. A cancelled pick or null data keeps the
        // current selection.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1) {
                selectedTimeZone = (TimeZoneItem) data.getSerializableExtra("time_zone_item");
                updateTimeZoneText();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.item_time_zone) {
            openTimeZonePicker();
        } else if (id == AppResources.id.btn_submit) {
            submit();
        }
    }

    /**
     * 打开购买页面
     */
    private void openSubscribePage(boolean isCVR) {
        // Statuses 0, -1, -2 and -3 open the subscription lead page, and any other status opens
        // the order list in a web page. For the lead page, the first subscribeUrl argument is 1
        // only for status 0, and the second is 0 for a CVR device and 1 otherwise. Example: status
        // -1 with isCVR true gives subscribeUrl(0, 0). The smartz brand appends add_device=1.
        int userStatus = LoginManager.getCurrentUserStatus();

        if (userStatus == 0 || userStatus == -1 || userStatus == -2 || userStatus == -3) {

            Intent intent = new Intent(activity, SubscribeLeadActivityNew.class);

            if (BrandConfig.isSmartzBrand()) {
                intent.putExtra("trialurl", UrlConfig.subscribeUrl(userStatus == 0 ? 1 : 0, isCVR ? 0 : 1) + "&add_device=1");
            } else {
                intent.putExtra("trialurl", UrlConfig.subscribeUrl(userStatus == 0 ? 1 : 0, isCVR ? 0 : 1));
            }
            activity.startActivity(intent);

        } else {

            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("extra_fragment", BrowserFragment.class);
            if (BrandConfig.isSmartzBrand()) {
                // Joins the device ids with hyphens and no trailing separator, so ids A and B give
                // A-B, and sends them as physical_id on the order list URL.
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < deviceList.size(); i++) {
                    if (i == deviceList.size() - 1) {
                        stringBuffer.append(((AddDevInfo) deviceList.get(i)).device_id);
                    } else {
                        stringBuffer.append(((AddDevInfo) deviceList.get(i)).device_id);
                        stringBuffer.append("-");
                    }
                }
                intent.putExtra("load_url", UrlConfig.orderListUrl() + "&physical_id=" + stringBuffer.toString());
            } else {
                intent.putExtra("load_url", UrlConfig.orderListUrl());
            }
            getContext().startActivity(intent);
        }
    }

    //打开选择时区的页面
    private void openTimeZonePicker() {
        // is_callback asks the picker to return its choice, and time_zone passes the current zone
        // name, which is empty when none is selected. The choice comes back through
        // onActivityResult with request code 1.
        Intent intent = new Intent(activity, SelectTimeZone.class);
        intent.putExtra("is_callback", true);
        intent.putExtra("time_zone", getTimeZoneName());
        startActivityForResult(intent, 1);
    }

    /**
     * 错误码检查
     */
    private boolean isNotConflictCode(int code) {
        // Returns false only for 100100058, which handleAddResult maps to failType 2.
        return 100100058 != code;
    }

    /**
     * A null or empty name on any entry fails the check. deviceName stays null until the row is
     * edited, and NameTextWatcher trims input, so an untouched row or one holding only spaces
     * fails. An empty list passes.
     */
    private boolean areNamesFilled() {
        List dataList = nameAdapter.getItems();
        for (DeviceEntry deviceInfo : (List<DeviceEntry>) dataList) {
            if (TextUtils.isEmpty(deviceInfo.deviceName)) {
                return false;
            }
        }
        return true;
    }

    private boolean isRetryCode(int resultCode) {
        // Linear scan; the array is small, and a code matches only when it is exactly equal.
        for (int code : retryErrorCodes) {
            if (code == resultCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Interprets the per-device records of a batch add. A null or empty list is treated as a
     * failure: the registered-failure dialog is shown and OK closes the activity.
     */
    private void handleAddResult(List resultList) {
        Logger.logDebug();
        if (CommonUtils.isListEmpty(resultList)) {
            int errMsg = AppResources.string.dlg_adddevs_failed_retry_registered;
            DialogUtils.showMessageDialogRes(activity, errMsg, AppResources.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                closeActivity();
                            }
                        }
                    });
            return;
        }

        // A later failing entry overwrites failType. A retry code after 100100058 gives 1, and the
        // reverse gives 2. A failure with any other code gives 3, which offers a retry.
        int failType = -1;
        // Created on the first success. When failType stays -1, every record succeeded and this
        // list holds all their items.
        List addedList = null;
        for (DeviceManager.DeviceResult result : (List<DeviceManager.DeviceResult>) resultList) {
            if (ErrorCodes.isSuccess(result.resultCode)) {
                if (addedList == null) {
                    addedList = new ArrayList();
                }
                addedList.add(result.item);
            } else {
                if (isRetryCode(result.resultCode)) {
                    failType = 1;
                } else if (!isNotConflictCode(result.resultCode)) {
                    failType = 2;
                } else {
                    failType = 3;
                }
            }
        }
        // If any record failed, the successful items in addedList are not passed on, and only the
        // matching failure dialog runs.
        if (failType == -1) {
            //直接完成添加
            returnAddedDevices(addedList);
            return;
        }

        if (failType == 3) {
            // Re-enables submit and hides the row spinners so the user can change names before
            // choosing Try again.
            submitButton.setEnabled(true);
            nameAdapter.hideLoading();
            showRetryDialog(activity.getString(AppResources.string.dlg_adddev_retry_name_ipc));
        } else if (failType == 1) {
            // failType 1 shows the same message as an empty result list, and OK closes the
            // activity without a retry.
            int msgRes = AppResources.string.dlg_adddevs_failed_retry_registered;
            DialogUtils.showMessageDialogRes(activity, msgRes, AppResources.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                closeActivity();
                            }
                        }
                    });
        } else if (failType == 2) {
            int msgRes = AppResources.string.dlg_adddev_failed_retry_nothisid;
            // Uses the plural message when the batch held more than one record, even if only one
            // of them failed.
            if (resultList.size() > 1) {
                msgRes = AppResources.string.dlg_adddevs_failed_retry_nothisid;
            }
            DialogUtils.showMessageDialogRes(activity, msgRes, AppResources.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                closeActivity();
                            }
                        }
                    });
        }
    }

    /**
     * Checks names first, then chooses the add path from statusInfo. The kinds are tested in this
     * order, so the first flag that matches decides, and nothing happens when none of the four
     * matches.
     */
    private void submit() {
        if (!areNamesFilled()) {
            AppUtils.showShortToastRes(AppResources.string.txt_adddev_device_name_empty);
            return;
        }

        if (statusInfo.isWireless()) {
            addWirelessDevices();
        } else if (statusInfo.isSmartKit()) {
            if (statusInfo.devId == null) {
                //盒子未连接
                addWirelessDevices();
            } else {
                addSmartKitDevices();
            }
        } else if (statusInfo.isAccessory()) {
            addAccessoryDevices();
        } else if (statusInfo.isEzlink()) {
            addWirelessDevices();
        }
    }

    /**
     * 刷新时区Text
     */
    private void updateTimeZoneText() {
        // Clears the text when nothing is selected. Otherwise it shows the offset in parentheses
        // followed by the Chinese or English description, chosen by the phone's locale.
        if (selectedTimeZone == null) {
            timeZoneText.setText(null);
            return;
        }
        if (CommonUtils.isChineseLocale()) {
            String timeZoneStr = String.format("(%s)%s", selectedTimeZone.getOffset(), selectedTimeZone.getDesc_zh());
            timeZoneText.setText(timeZoneStr);
        } else {
            String timeDesStr = String.format("(%s)%s", selectedTimeZone.getOffset(), selectedTimeZone.getDesc_en());
            timeZoneText.setText(timeDesStr);
        }
    }

    private void showRetryDialog(String message) {
        // Any button other than the negative one is treated as Try again, and Cancel closes the
        // whole activity.
        DialogUtils.showCustomDialog(activity, message,
                AppResources.string.cancel, AppResources.string.try_again,
                false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Try again re-sends the batch add for wireless, ezlink and a smart kit
                        // without a hub, and addAccessoryDevices for the other flows.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            closeActivity();
                            return;
                        }
                        if (statusInfo.isWireless() || statusInfo.isEzlink()
                                || (statusInfo.isSmartKit() && statusInfo.devId == null)) {
                            addWirelessDevices();
                        } else if (statusInfo.isSmartKit()) {
                            addAccessoryDevices();
                        } else if (statusInfo.isAccessory()) {
                            addAccessoryDevices();
                        }
                    }
                });
    }

    /**
     * 添加无线设备
     */
    private void addWirelessDevices() {
        // The button stays disabled until a callback fails. buildDeviceJson returns null when a
        // name is empty, and the retry dialog reaches this method without the areNamesFilled
        // check.
        submitButton.setEnabled(false);

        String dataJson = buildDeviceJson(false);
        if (TextUtils.isEmpty(dataJson)) {
            //数据异常 无法添加
            return;
        }
        nameAdapter.showLoading();
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager != null) {
            // A failed result re-enables the form and offers a retry. A successful one goes either
            // to the smartz follow-up or to handleAddResult with the per-device records.
            deviceManager.addDevicesBatch(true, dataJson, new DeviceManager.RecordListCallback() {
                @Override
                public void onRecords(int result, List list, JSONObject data) {
                    if (!isActive()) {
                        return;
                    }

                    if (!ErrorCodes.isSuccess(result)) {
                        submitButton.setEnabled(true);
                        nameAdapter.hideLoading();
                        showRetryDialog(activity.getString(AppResources.string.dlg_adddev_retry_name_ipc));
                    } else {
                        // For the smartz brand, only the first entry of the response's "data"
                        // array decides the follow-up. isCVR is true only for device_type 36. This
                        // path never calls handleAddResult. A parse error in either response
                        // closes the activity.
                        if (BrandConfig.isSmartzBrand()) {
                            try {
                                JSONArray jsonArray = data.getJSONArray("data");
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                // The second request's code is not checked. A missing data,
                                // device_type or index throws into the catch, which closes the
                                // activity without opening the subscription page.
                                DeviceApi.getDeviceListByIds(jsonObject.getString("physical_id"), new HttpRequestManager.OnHttpResultListener() {
                                    @Override
                                    public void onHttpResult(int code, JSONObject data) {
                                        try {
                                            int device_type = data.getJSONArray("data").getJSONObject(0).getInt("device_type");
                                            openSubscribePage(device_type == 36);
                                            closeActivity();
                                        } catch (Exception e) {
                                            closeActivity();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                closeActivity();
                            }
                        } else {
                            handleAddResult(list);
                        }
                    }
                }
            });
        }
    }

    /**
     * 检查是否已有NVR或分组，没有则创建默认分组
     */
    private void checkDefaultGroup(final List addedDevs, JSONArray guids) {
        // Loads the full device list so GroupCheckCallback can look for an existing NVR or group
        // before it creates one. guids holds at least two ids here, because returnAddedDevices
        // calls this only then.
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager != null) {
            deviceManager.loadAllDevices(new GroupCheckCallback(this, addedDevs, guids));
        }
    }

    /**
     * 添加智能套件设备
     */
    private void addSmartKitDevices() {
        // Builds the smart kit JSON, with the selected time zone for every device. The
        // addDevices result code is not checked: any response moves on to addAccessoryDevices,
        // which rebuilds the JSON with isSmartKit false.
        submitButton.setEnabled(false);

        String dataJson = buildDeviceJson(true);
        if (TextUtils.isEmpty(dataJson)) {
            return;
        }

        nameAdapter.showLoading();
        // is_new_platform_dev is passed through as the platform flag of this first request.
        DeviceApi.addDevices(statusInfo.is_new_platform_dev, dataJson, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject data) {
                if (!isActive()) {
                    return;
                }
                // Hides the spinner right before addAccessoryDevices shows it again for the second
                // request.
                nameAdapter.hideLoading();
                addAccessoryDevices();
            }
        });
    }

    /**
     * 添加智能配件
     */
    private void addAccessoryDevices() {
        // Used for accessories and as the second step of a smart kit whose devId is set. The
        // entries are sent under statusInfo.devId.
        submitButton.setEnabled(false);

        String dataJson = buildDeviceJson(false);
        if (TextUtils.isEmpty(dataJson)) {
            //数据异常 无法添加
            return;
        }

        nameAdapter.showLoading();
        DeviceApi.addHubDevices(true, statusInfo.devId, 0, dataJson, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int result) {
                if (!isActive()) {
                    return;
                }

                if (ErrorCodes.isSuccess(result)) {
                    // Only the accessory flow returns a device: it reloads statusInfo.devId and
                    // returns it as a one-element list. A smart kit closes without calling
                    // returnAddedDevices. A null item, or no DeviceManager, still closes the
                    // activity.
                    if (statusInfo.isAccessory()) {
                        if (deviceManager == null) {
                            deviceManager = DeviceManager.getInstance();
                        }
                        if (deviceManager != null) {
                            deviceManager.getDeviceAsync(statusInfo.devId, new DeviceManager.DeviceItemCallback() {
                                @Override
                                public void onDevice(DeviceItem item) {
                                    if (item != null) {
                                        List list = new ArrayList();
                                        list.add(item);
                                        returnAddedDevices(list);
                                    }
                                    closeActivity();
                                }
                            });
                        } else {
                            closeActivity();
                        }
                    } else {
                        closeActivity();
                    }
                } else {
                    // On failure the form is re-enabled and the retry dialog calls this method
                    // again, directly or through addWirelessDevices depending on the kind.
                    submitButton.setEnabled(true);
                    nameAdapter.hideLoading();
                    showRetryDialog(activity.getString(AppResources.string.dlg_adddev_retry_name_ipc));
                }
            }
        });
    }

    /**
     * 根据设备列表构造添加设备所需要的Json字符串
     *
     * @param isSmartKit 是否构造添加智能套件的JsonString
     */
    private String buildDeviceJson(boolean isSmartKit) {
        // Builds a JSON array string with one object per entry, and the fields depend on the kind.
        // Example for a wireless camera: physical_id, device_name, time_zone and local_pwd, plus
        // device_mac when known. It returns null as soon as an entry has an empty name. A JSON
        // error is printed, and the array built so far is returned.
        JSONArray jsonDevices = new JSONArray();

        // Read once, so every entry in the batch is sent with the same password.
        final String password = getLocalPassword();
        // Counts up only for smart kit entries in the pass with isSmartKit false when devId is
        // set, so those entries get channel_id 0, 1, 2 in list order.
        int channel_id = 0;
        try {
            List dataList = nameAdapter.getItems();
            for (DeviceEntry deviceInfo : (List<DeviceEntry>) dataList) {
                if (TextUtils.isEmpty(deviceInfo.deviceName)) {
                    return null;
                }

                if (statusInfo.isWireless() || statusInfo.isEzlink()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("physical_id", deviceInfo.devInfo.device_id);
                    jsonObject.put("device_name", deviceInfo.deviceName);
                    jsonObject.put("time_zone", getTimeZoneName());
                    jsonObject.put("local_pwd", password);
                    if (!TextUtils.isEmpty(deviceInfo.devInfo.device_mac)) {
                        jsonObject.put("device_mac", deviceInfo.devInfo.device_mac);
                    }
                    jsonDevices.put(jsonObject);

                } else if (statusInfo.isSmartKit()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("physical_id", deviceInfo.devInfo.device_id);
                    jsonObject.put("device_name", deviceInfo.deviceName);

                    // A smart kit without a devId sends the selected zone. With a devId, the
                    // addDevices pass (isSmartKit true) also sends the selected zone, while the
                    // addAccessoryDevices pass sends device_type, a channel and the zone saved in
                    // hub_dev_time_zone by returnAddedDevices.
                    if (statusInfo.devId == null) {
                        jsonObject.put("time_zone", getTimeZoneName());
                    } else {
                        if (isSmartKit) {
                            jsonObject.put("time_zone", getTimeZoneName());
                        } else {
                            jsonObject.put("device_type", deviceInfo.devInfo.devType);
                            jsonObject.put("channel_id", channel_id++);
                            jsonObject.put("time_zone", statusInfo.hub_dev_time_zone);
                        }
                    }
                    jsonObject.put("local_pwd", password);
                    if (!TextUtils.isEmpty(deviceInfo.devInfo.device_mac)) {
                        jsonObject.put("device_mac", deviceInfo.devInfo.device_mac);
                    }
                    jsonDevices.put(jsonObject);

                } else if (statusInfo.isAccessory()) {
                    // Accessory objects carry only id, name and type: no password, time zone or
                    // MAC.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("physical_id", deviceInfo.accessInfo.physical_id);
                    jsonObject.put("device_name", deviceInfo.deviceName);
                    jsonObject.put("device_type", deviceInfo.accessInfo.device_type);
                    jsonDevices.put(jsonObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonDevices.toString();
    }

    /**
     * 获取设备的密码，优先获取本地输入的密码，如果没有输入再取登录的密码。
     */
    private String getLocalPassword() {
        // A typed password is encoded with PasswordUtils. An empty field falls back to
        // LoginManager.getPassword, whose value is returned without encoding here.
        String passwordTxt = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(passwordTxt)) {
            //本地密码为空 使用登录密码
            return LoginManager.getPassword();
        } else {
            return PasswordUtils.encode(passwordTxt);
        }
    }

    /**
     * 重写父类的方法，父类处理后按需创建默认组
     */
    @Override
    protected void returnAddedDevices(List addedDevs) {
        // Runs the parent handling first, then either continues a smart kit that had no devId or
        // decides whether a default group is needed.
        super.returnAddedDevices(addedDevs);

        if (statusInfo.isSmartKit() && statusInfo.devId == null) {
            // The first device in deviceList becomes statusInfo.devId, and the zone chosen now is
            // saved for the later accessory pass. ContinueIpcFragment then receives the updated
            // statusInfo, and the method returns without group handling.
            statusInfo.devId = ((AddDevInfo) deviceList.get(0)).device_id;
            statusInfo.hub_dev_time_zone = getTimeZoneName();
            startFragment(ContinueIpcFragment.newInstance(statusInfo), true);
            return;
        }

        // Only wireless and ezlink continue to group handling. Other kinds, or a null addedDevs,
        // stop after the parent call.
        if ((statusInfo.isWireless() || statusInfo.isEzlink()) && addedDevs != null) {
            //检查列表中的ipc数量，如果ipc数不少于2，才创建默认组
            JSONArray guids = new JSONArray();
            try {
                for (DeviceItem deviceItem : (List<DeviceItem>) addedDevs) {
                    // Only items whose type() is 0 are added to guids, each as an object with one
                    // physical_id.
                    if (deviceItem.type() == 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("physical_id", deviceItem.physical_id);
                        guids.put(jsonObject);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so a JSON error still decides with the ids collected so far.
                // Zero or one id finishes at once; two or more, for example three new cameras, go
                // through checkDefaultGroup.
                if (1 >= guids.length()) {
                    finishWithCvrNotice(addedDevs);
                } else {
                    checkDefaultGroup(addedDevs, guids);
                }
            }

        }
    }

    /**
     * Shows one row per DeviceEntry with an icon, an id hint and an editable name. The single
     * loading flag shows or hides a spinner on every row at once.
     */
    private class DeviceNameAdapter extends InflatingListAdapter {

        //编辑框的缓存
        final HashMap watcherCache = new HashMap();

        public boolean loading = false; //是否显示进度条

        public DeviceNameAdapter(Context context, List data) {
            super(context, data, AppResources.layout.devadd_item_name_ipc);
        }

        /**
         * 该函数将会在绑定DeviceEntry对象和Listview的item时被调用
         */
        @Override
        public void bindView(ViewFinder finder, Object object, Object previousObject) {
            DeviceEntry dev = (DeviceEntry) object;
            bindItem(finder, dev, (DeviceEntry) previousObject);
        }

        public void bindItem(ViewFinder finder, DeviceEntry deviceInfo, DeviceEntry previousInfo) {
            //设置进度条
            finder.setVisibilityAt(AppResources.id.pbar_loading, loading ? View.VISIBLE : View.GONE);

            // The spinner is updated on every bind. The rest is skipped when previousObject is the
            // same entry, so notifyDataSetChanged from showLoading does not reset the typed text
            // or the watcher.
            if (deviceInfo == previousInfo) {
                return;
            }
            SimpleDraweeView imgIcon = (SimpleDraweeView) finder.findView(AppResources.id.iv_dev_icon);
            EditText editName = (EditText) finder.findView(AppResources.id.edit_name);

            if (statusInfo.isAccessory()) {
                // Without pic_url, the icon is a local resource chosen by device_type. Otherwise
                // it is loaded from pic_url with a token added to the URL.
                if (TextUtils.isEmpty(deviceInfo.accessInfo.pic_url)) {
                    imgIcon.setActualImageResource(AccessItem.getAccIcon(deviceInfo.accessInfo.device_type));
                } else {
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(deviceInfo.accessInfo.pic_url), imgIcon);
                }
                editName.setHint(getString(AppResources.string.txt_adddev_devid_prefix, deviceInfo.accessInfo.physical_id));
            } else {
                bindIcon(imgIcon, deviceInfo.devInfo);
                editName.setHint(getString(AppResources.string.txt_adddev_devid_prefix, deviceInfo.devInfo.device_id));
            }

            // The old watcher is removed before setText, so restoring this entry's name does not
            // write into the previous entry. The new watcher is added after setText, so the
            // restore does not trigger it either.
            NameTextWatcher watcher = getWatcher(deviceInfo);
            Object old = editName.getTag();
            if (old != null) {
                editName.removeTextChangedListener((NameTextWatcher) old);
            }
            editName.setTag(watcher);
            editName.setText(deviceInfo.deviceName);
            editName.addTextChangedListener(watcher);
        }

        private void bindIcon(SimpleDraweeView imageView, AddDevInfo deviceInfo) {
            // A local icon chosen by device kind is set first. An image from devPicUrl, or from
            // iconUrl() when devPicUrl is null, is then loaded over it.
            if (deviceInfo.isNvr()) {
                imageView.setActualImageResource(AppResources.drawable.dev_icon_nvr);
            } else if (deviceInfo.isDvr()) {
                imageView.setActualImageResource(AppResources.drawable.dev_icon_dvr);
            } else {
                imageView.setActualImageResource(AppResources.drawable.dev_icon_ipc);
            }

            if (deviceInfo.devPicUrl != null) {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(deviceInfo.devPicUrl), imageView);
            } else {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(deviceInfo.iconUrl()), imageView);
            }
        }

        /**
         * Returns null only for a null entry; otherwise it creates a watcher on first use and
         * reuses it afterwards.
         */
        private NameTextWatcher getWatcher(DeviceEntry dev) {
            if (dev != null) {
                if (watcherCache.containsKey(dev)) {
                    return (NameTextWatcher) watcherCache.get(dev);
                } else {
                    NameTextWatcher watcher = new NameTextWatcher(dev);
                    watcherCache.put(dev, watcher);
                    return watcher;
                }
            }
            return null;
        }

        //显示进度条
        public void showLoading() {
            // Only a change of state calls notifyDataSetChanged, so repeated calls do not rebind
            // the rows.
            if (!loading) {
                loading = true;
                notifyDataSetChanged();
            }
        }

        //隐藏进度条
        public void hideLoading() {
            if (loading) {
                loading = false;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Static, so a watcher holds only its entry and not the fragment. It copies the trimmed text
     * after every change.
     */
    static class NameTextWatcher implements TextWatcher {

        private DeviceEntry entry;

        public NameTextWatcher(DeviceEntry entry) {
            this.entry = entry;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming turns a name of only spaces into an empty string, which fails
            // areNamesFilled and makes buildDeviceJson return null.
            entry.deviceName = s.toString().trim();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Each constructor sets only one of devInfo and accessInfo, and which one follows the kind in
     * initViews. deviceName stays null until the user edits the row's field.
     */
    public static class DeviceEntry {
        //待添加的设备
        public AddDevInfo devInfo;
        //接入设备
        public NewAccessInfo accessInfo;
        //设备名 改字段表示修改后设备名称
        public String deviceName = null;

        public DeviceEntry(AddDevInfo addDevInfo) {
            devInfo = addDevInfo;
        }

        public DeviceEntry(NewAccessInfo newAccessInfo) {
            accessInfo = newAccessInfo;
        }
    }
}
