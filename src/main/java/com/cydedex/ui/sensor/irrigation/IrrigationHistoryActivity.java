/*
 * Opened from a push alarm, this activity resolves the alarm's device through DeviceManager, picks
 * the passive access item whose name matches the alarm, and shows a HistoryFragment for that pair.
 * If the intent lacks the alarm extra, the device is unknown, or it has no passive items, the
 * layout stays empty.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import account.DeviceManager;
import com.cydedex.library.base.BaseActivity;

import java.util.ArrayList;

/**
 * 农场灌溉(ACT)
 * Description 历史
 */
public class IrrigationHistoryActivity extends BaseActivity {

    private DeviceItem device;
    private AccessItem accessItem;

    private PushAlarmInfo alarmInfo;
    /**
     * Intent extra key under which the PushAlarmInfo arrives.
     */
    public String alarmInfoKey = "alarm_info";

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        setContentView(R.layout.activity_irrigation_history);

        setTitle(getResources().getString(R.string.title_irrigation_history));

        Intent intent = getIntent();

        if(intent != null && intent.hasExtra(alarmInfoKey)) {

            alarmInfo = (PushAlarmInfo) intent.getSerializableExtra(alarmInfoKey);
            device = DeviceManager.getInstance().getDevice(alarmInfo.dev_id);
            if(device == null) {
                return;
            }

            ArrayList<AccessItem> aciList = device.passive_device;
            if(aciList == null) {

                return;
            }

            if(aciList.isEmpty()) {
                return;
            }

            // There is no break, so when several names match the last one wins; when none match,
            // accessItem stays null and is still passed to the fragment.
            for(AccessItem item : aciList) {

                if(item.device_name.contentEquals(alarmInfo.device_name)) {

                    accessItem = item;
                }
            }

            // runOnUiThread runs the body at once when already on the UI thread and otherwise
            // posts it to the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    showHistoryFragment(device, accessItem);
                }
            });

        }
    }

    public void showHistoryFragment(DeviceItem deviceItem, AccessItem accessItem) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // If the container already holds a HistoryFragment, for example one restored by the
        // FragmentManager, nothing is added, so two are never stacked.
        if (fragmentManager.findFragmentById(R.id.container) instanceof HistoryFragment) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        HistoryFragment fragment = HistoryFragment.newInstance(deviceItem, accessItem);

        transaction.add(R.id.container, fragment);
        transaction.commit();
    }
}
