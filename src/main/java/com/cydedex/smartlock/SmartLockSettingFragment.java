/*
 * Settings page for one smart lock: it shows the lock's name, picture and either its id or the
 * sharer's email, and routes row taps to other screens. Owners can open the device page, which is
 * found asynchronously through DeviceManager by hub_id, and the sharing manager. Every user can
 * open fingerprint management and the auto-lock screen. onEvent keeps the page current: event 415
 * replaces deviceItem, 8 renames the title view, and 101 closes the page when the lock's id
 * matches.
 */
package com.cydedex.smartlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity2;

import account.DeviceManager;

import app.device.access.DeviceIntentFactory;
import app.devset.ShareManagerFragment;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.util2.UrlUtils;

/**
 * 门锁设置页面
 */
public class SmartLockSettingFragment extends BaseFragment implements View.OnClickListener {
    private DeviceItem deviceItem;
    private LinearLayout smartLockLayout;
    private TextView nameView;
    private TextView idView;
    private TextView shareFromView;

    private TextTextItemView autoLockItem;
    private TextTextItemView fingerPrintItem;
    private TextTextItemView alertItem;
    private TextTextItemView sharingItem;
    private SimpleDraweeView picView;

    /**
     * Ownership is read from the field while the texts come from the parameter; initViews passes
     * the field itself, so both are the same object there. Owners (is_owner == 1) see the sharing
     * row and physical_id, others see the shared-from label and from_email with sharing hidden.
     */
    private void bindDevice(DeviceItem deviceItem) {
        nameView.setText(deviceItem.device_name);
        if (this.deviceItem.is_owner == 1) {
            sharingItem.setVisibility(View.VISIBLE);
            idView.setText(deviceItem.physical_id);
        } else {
            sharingItem.setVisibility(View.GONE);
            shareFromView.setText(R.string.thermostat_setting_tvshare);
            idView.setText(deviceItem.from_email);
        }
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        setTitle(R.string.txt_device_set);
    }

    @Override
    public void onClick(View v) {
        // Built for every click, but only the auto-lock case uses it.
        Intent intent = new Intent(activity, StandardActivity2.class);
        switch (v.getId()) {
            case R.id.ll_smartlock:
                if (deviceItem.is_owner == 1) {
                    // Non-owners get no action. The callback's deviceItem is the hub, and the
                    // lock's own physical_id selects its AccessItem; a null hub opens nothing.
                    DeviceManager.getInstance().getDeviceAsync(deviceItem.hub_id, new DeviceManager.DeviceItemCallback() {
                        @Override
                        public void onDevice(DeviceItem deviceItem) {
                            if (deviceItem != null) {
                                AccessItem accessItem = deviceItem.getAccessItem(SmartLockSettingFragment.this.deviceItem.physical_id);
                                Intent intent = DeviceIntentFactory.createDeviceIntent(deviceItem, accessItem);
                                startActivity(intent);
                            }
                        }
                    });
                }
                break;
            case R.id.item_smartlock_fingerprintmana:
                Intent fingerPrintIntent = new Intent(activity, FingerPrintMgrActivity.class);
                fingerPrintIntent.putExtra("device_item", deviceItem);
                activity.startActivity(fingerPrintIntent);
                break;
            case R.id.item_smartlock_alert:
                // The alert row has a listener but opens nothing.
                break;
            case R.id.item_smartlock_autolock:
                // StandardActivity2 receives the fragment class through "extra_fragment" together
                // with the device.
                intent.putExtra("extra_fragment", AutoLockFragment.class);
                intent.putExtra("device_item", deviceItem);
                activity.startActivity(intent);
                break;
            case R.id.item_smartlock_sharingmana:
                // Opens the sharing manager inside the current page with false as its flag.
                startFragment(ShareManagerFragment.newInstance(deviceItem, false));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected void initViews() {
        smartLockLayout = (LinearLayout) findView(R.id.ll_smartlock);
        nameView = (TextView) findView(R.id.tv_smartlock_name);
        idView = (TextView) findView(R.id.tv_dev_id);
        shareFromView = (TextView) findView(R.id.tv_share_from);
        fingerPrintItem = (TextTextItemView) findView(R.id.item_smartlock_fingerprintmana);
        alertItem = (TextTextItemView) findView(R.id.item_smartlock_alert);
        autoLockItem = (TextTextItemView) findView(R.id.item_smartlock_autolock);
        sharingItem = (TextTextItemView) findView(R.id.item_smartlock_sharingmana);
        picView = (SimpleDraweeView) findView(R.id.iv_smartlock_pic);
        // The picture is set twice, first from getImageUrl and then through ImageLoader with a
        // token-signed icon URL for the device model.
        picView.setImageURI(deviceItem.getImageUrl());
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(deviceItem.device_model)), picView);

        // Called after every view lookup, because bindDevice writes to name, id, share-from and
        // sharing views.
        bindDevice(deviceItem);

        smartLockLayout.setOnClickListener(this);
        fingerPrintItem.setOnClickListener(this);
        alertItem.setOnClickListener(this);
        autoLockItem.setOnClickListener(this);
        sharingItem.setOnClickListener(this);
    }

    @Override
    protected boolean hasTitleBar() {
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_smarklock_setting, container, false);
    }

    @Override
    protected void onEvent(EventMessage eventMessage) {
        super.onEvent(eventMessage);
        // Events without obj are ignored, even for the codes handled below.
        if (eventMessage.obj != null) {
            switch (eventMessage.what) {
                case 415:
                    // Only the field is replaced; the name and id views are not rebound, so the
                    // new value is used by later clicks.
                    deviceItem = (DeviceItem) eventMessage.obj;
                    break;
                case 8:
                    AccessItem item = (AccessItem) eventMessage.obj;
                    nameView.setText(item.device_name);
                    break;
                case 101:
                    String camId = (String) eventMessage.obj;
                    // Closes the page when the id in obj matches this lock's physical_id, ignoring
                    // case.
                    if (deviceItem.physical_id.equalsIgnoreCase(camId)) {
                        finishPage();
                    }
                    break;
            }
        }
    }
}
