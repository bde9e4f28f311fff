/*
 * Edits the night-vision schedule for a device handed over in the intent, together with two second
 * counts. The editing UI lives in `NightVisionScheduleFragment`. The save button reads its
 * `ScheduleData`, rejects equal on and off times, and sends both as formatted strings. On success,
 * the data is returned as the "result" extra with `RESULT_OK`.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.light.fragment.NightVisionScheduleFragment;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.ScheduleUtil;

import com.cydedex.R;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.CustomToolbarActivity;

public class LightNightVisionScheduleSetActivity extends CustomToolbarActivity {
    protected int mode;

    private int sunriseSeconds;
    private int sunsetSeconds;
    protected DeviceItem device;

    protected Fragment contentFragment;

    private void showFragment() {

        // The fragment receives the device and both second counts read in `initViewsAndEvents`.
        contentFragment = NightVisionScheduleFragment.newInstance(mode, device, sunriseSeconds, sunsetSeconds);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragment_content, contentFragment);
        transaction.commit();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }


    @Override
    protected void onRightClick() {
        // The cast holds because `showFragment` always installs a `NightVisionScheduleFragment`
        // before the toolbar is shown.
        final ScheduleData scheduleData = ((NightVisionScheduleFragment) contentFragment).getScheduleData();
        saveSchedule(scheduleData);

    }


    private void saveSchedule(final ScheduleData scheduleData) {
        // Equal times are rejected; for example, on 25200 and off 25200 never reach the server.
        if(scheduleData.getOnSeconds() == scheduleData.getOffSeconds()){
            AppUtils.showShortToast(getString(R.string.tip_device_set_notify_schedule_valid_unequal_tip));
            return;
        }
        // Off seconds become the sunset string, and on seconds become the sunrise string.
        String sunset_time = ScheduleUtil.formatTime(scheduleData.getOffSeconds());
        String sunrise_time = ScheduleUtil.formatTime(scheduleData.getOnSeconds());
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(this);
        MomentCallbacks.ResultListener resultListener = new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int result) {
                dialog.dismiss();
                // The dialog closes in both cases. On failure the screen stays open, so the user
                // can retry.
                if (ErrorCodes.isSuccess(result)) {
                    Intent intent = new Intent();
                    intent.putExtra("result", scheduleData);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                }
            }
        };
        // Only the two time strings are filled; the other slots carry null or -1.
        DeviceApi.setLightColorSettings(device.physical_id,null, null, null, null, -1, -1, sunrise_time,sunset_time, -1,-1,resultListener);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_save_cancel);
        setRightTitle(R.string.save);
        Intent mIntent = getIntent();
        // `getExtras()` must not be null here. A missing time key reads as 0.
        device = (DeviceItem) mIntent.getExtras().get("extra_device_id");
        sunriseSeconds = mIntent.getExtras().getInt("sunrise_time");
        sunsetSeconds = mIntent.getExtras().getInt("sunset_time");

        showFragment();
        showToolbar();
    }
}
