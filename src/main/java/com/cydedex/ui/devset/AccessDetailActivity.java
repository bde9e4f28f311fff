/*
 * Shows the alarm list for one accessory of a device by hosting AlarmFragment, and adds menu
 * actions for the accessory's settings and for bulk editing its alarms. The device is looked up in
 * DeviceMgr by the intent's id, and the accessory comes from the intent extra or from saved state;
 * the screen finishes if either is missing. Both are wrapped in a DeviceInfo that is handed to the
 * fragment, and the edit action later reads the fragment's list.
 */
package com.cydedex.ui.devset;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cydedex.R;
import com.cydedex.data.AccessItem;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.DeviceInfo;
import com.cydedex.data.DeviceItem;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.event.AlarmEditActivity;
import com.cydedex.ui.event.AlarmFragment;

import java.io.Serializable;
import java.util.List;

public class AccessDetailActivity extends BaseSwipeBackActivity {

    /**
     * Key for the AccessItem in the launching intent, in saved state, and in the extras forwarded
     * to the settings screen.
     */
    public static final String EXTRA_ACCESS_ITEM = "access_item";

    private AlarmFragment mCurrFragment;
    
    private AccessItem mAccessItem = null;
    private DeviceItem mDeviceItem = null;
    
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container);
        
        // The intent extra is read only when this device lookup succeeds. Saved state is the
        // fallback, and the screen finishes unless both objects end up non-null.
        mDeviceItem = DeviceMgr.getInstanceDevice(getIntentExtraId());
        
        Intent intent = getIntent();
        if (mDeviceItem != null && intent.hasExtra(EXTRA_ACCESS_ITEM)) {
            mAccessItem = (AccessItem)intent.getSerializableExtra(EXTRA_ACCESS_ITEM);
        }
        if (mAccessItem == null && savedInstanceState != null) {
            mAccessItem = (AccessItem)savedInstanceState.getSerializable(EXTRA_ACCESS_ITEM);
        }
        if (mDeviceItem == null || mAccessItem == null) {
            finish();
        } else {
            setTitle(R.string.txt_home_dev_item_btn_alert);
            startFragment();
        }
    }

    // Persistent state is intentionally not saved for this screen.
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }
    
    private void startFragment() {
        DeviceInfo devInfo = new DeviceInfo(mDeviceItem);
        devInfo.accessItem = mAccessItem;
        // Kept so the edit menu action can read the alarm list this fragment currently holds.
        mCurrFragment = AlarmFragment.getInstance(devInfo);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, mCurrFragment).commit();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_access_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both custom items report the event as handled even when they launch nothing, for example
        // when the alarm list is empty.
        boolean bRet = true;
        if (item.getItemId() == R.id.menu_item_access_setting) {
            if (mAccessItem != null) {
                Intent intent = new Intent(this, StandardActivity.class);
                intent.putExtra("extra_fragment", AccessSetFragment.class);
                intent.putExtra("device_id", mDeviceItem.physical_id);
                // EXTRA_ACCESS_ITEM is the same key string, access_item, as
                // AccessSetFragment.ARGUMENTS_ACCITEM, the key that fragment reads its accessory
                // from.
                intent.putExtra(EXTRA_ACCESS_ITEM, mAccessItem);
                startActivity(intent);
            }

        } else if (item.getItemId() == R.id.menu_item_access_edit) {
            if (mCurrFragment != null) {
                List<AlarmItem> listAlarms = mCurrFragment.getList();
                // The editor opens only for a non-empty list. The list is cast to Serializable so
                // it can be put into the intent.
                if (!Utils.isEmpty(listAlarms)) {
                    Intent intent = new Intent(this, AlarmEditActivity.class);
                    intent.putExtra("alarm_list", (Serializable) listAlarms);
                    intent.putExtra("device_id", mDeviceItem.physical_id);
                    startActivity(intent);
                }
            }

        } else {
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

}
