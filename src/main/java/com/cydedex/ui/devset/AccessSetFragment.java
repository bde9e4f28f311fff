/*
 * Shows an accessory's general settings: its id, its name, and either its battery level or, for
 * device type 12, its network status. The name and password rows each open an edit screen. The
 * device and accessory are loaded from the fragment arguments in onCreate, the rows are bound in
 * initView, and initFragment fills them, so initFragment needs both of the earlier steps to have
 * run. When a name edit returns RESULT_OK, the name row is refreshed from the same AccessItem.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.AccessItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.StandardFragment;

@SuppressLint("ValidFragment")
public class AccessSetFragment extends StandardFragment implements View.OnClickListener{
    
    /**
     * Request code for the name edit. Only this edit is started for a result, so only it refreshes
     * a row when it returns.
     */
    public static final int REQUEST_ACCESS_NAME = 1;
    
    public static final String ARGUMENTS_ACCITEM = "access_item";

    protected DeviceItem mDeviceItem;
    protected AccessItem mAccessItem;
    
    private TextTextItemView mIttvItemviewDeviceId;
    private TextTextItemView mIttavItemviewDeviceName;
    private TextTextItemView mIttvItemviewBatteryLevel;
    private TextTextItemView mIttavItemviewDevicePassword;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The accessory is deserialized from the arguments, while the device is looked up by id in
        // DeviceMgr.
        mDeviceItem = DeviceMgr.getInstanceDevice(devIdFromArguments());
        mAccessItem = (AccessItem) serializeFromArguments(ARGUMENTS_ACCITEM);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_access, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        mIttvItemviewDeviceId = findViewById(R.id.ittv_itemview_device_id);
        mIttavItemviewDeviceName = findViewById(R.id.ittav_itemview_device_name);
        mIttvItemviewBatteryLevel = findViewById(R.id.ittv_itemview_battery_level);
        mIttavItemviewDevicePassword = findViewById(R.id.ittav_itemview_device_password);
        
        mIttavItemviewDeviceName.setOnClickListener(this);
        mIttavItemviewDevicePassword.setOnClickListener(this);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {

        setTitle(R.string.txt_setting_set_general);
        
        mIttvItemviewDeviceId.getValueView().setText(this.mAccessItem.physical_id);
        mIttavItemviewDeviceName.getValueView().setText(this.mAccessItem.device_name);
        // Battery levels 0, 1 and 2 map to full, high and low. Any other value leaves the row's
        // value text as the layout set it.
        switch (mAccessItem.battery_level) {
        case 0:
            mIttvItemviewBatteryLevel.getValueView().setText(R.string.txt_battery_level_full);
            break;
        case 1:
            mIttvItemviewBatteryLevel.getValueView().setText(R.string.txt_battery_level_high);
            break;
        case 2:
            mIttvItemviewBatteryLevel.getValueView().setText(R.string.txt_battery_level_low);
            break;
        default:
            break;
        }
        
        // Gas sensors show their network status instead of the battery level
        if (mAccessItem.device_type== 12) {
        	// Both the key text and the value text are overwritten. Online is shown only when
        	// device_online equals 1; any other value shows Offline.
        	mIttvItemviewBatteryLevel.getKeyView().setText(R.string.txt_gas_sensor_network_status);
        	mIttvItemviewBatteryLevel.getValueView().setText((mAccessItem.device_online == 1)?"Online":"Offline");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ittav_itemview_device_name:
            // 240: modify the accessory name
            startFragmentForResult(ModifyAttrsFragment.getInstance(240, mDeviceItem, mAccessItem), REQUEST_ACCESS_NAME);
            break;
        case R.id.ittav_itemview_device_password:
            // 241: modify the accessory password
            startFragment(ModifyAttrsFragment.getInstance(241, mDeviceItem, mAccessItem));
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ACCESS_NAME) {
                // Reads device_name again from mAccessItem, the object passed to
                // ModifyAttrsFragment.getInstance. The returned intent is not used.
                mIttavItemviewDeviceName.getValueView().setText(mAccessItem.device_name);
            }
        }
    }
}
