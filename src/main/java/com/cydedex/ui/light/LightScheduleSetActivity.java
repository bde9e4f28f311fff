/*
 * Edits a street light's on and off times in a LightScheduleFragment seeded from the intent
 * extras. Save checks the fragment and converts its list to JSON with toOnceJson. The JSON is
 * uploaded as schedule type 16, and only on success is the same list returned under "result" with
 * RESULT_OK. Cancel closes with no result.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.CustomToolbarActivity;

import java.io.Serializable;
import java.util.List;

import app.api.DeviceApi;
import app.api.MomentCallbacks;

import app.http.ErrorCodes;

import app.light.fragment.LightScheduleFragment;

import app.util2.DialogUtils;
import app.util2.ScheduleUtil;
import app.util2.ToastUtils;

/**
 * 路灯定时设置
 */
public class LightScheduleSetActivity extends CustomToolbarActivity {

    protected DeviceItem deviceItem;
    /**
     * Must match the type that LightScheduleActivity reads, or saved times would not show there.
     */
    protected int scheduleType = 16;
    protected Fragment contentFragment;
    private int turnOnTime;
    private int turnOffTime;

    private void showFragment() {
        // Each call replaces the container with a new fragment seeded from the stored device and
        // times.
        contentFragment = LightScheduleFragment.newInstance(scheduleType, deviceItem, turnOnTime, turnOffTime);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(AppResources.id.fragment_content, contentFragment);
        fragmentTransaction.commit();
    }

    private void saveSchedule(final List schedules) {
        final Dialog loadingDlg = DialogUtils.showDefaultLoadingDialog(this);
        final String scheduleJson = ScheduleUtil.toOnceJson(schedules);
        DeviceApi.setUserScheduleList(deviceItem, null, scheduleType, scheduleJson, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int error) {
                loadingDlg.dismiss();
                if (ErrorCodes.isSuccess(error)) {
                    Intent intent = new Intent();
                    // The list must be Serializable at runtime for this cast and the extra to
                    // work; the caller reads it back as a List.
                    intent.putExtra("result", (Serializable)schedules);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    ToastUtils.showShortToast(ErrorCodes.getErrorMessage(error));
                }
            }
        });
    }

    @Override
    protected void onRightClick() {
        LightScheduleFragment fragment = (LightScheduleFragment) contentFragment;
        // An unset or invalid time shows a tip and sends nothing.
        if (fragment.isTimeSet()) {
            List dataList = fragment.getScheduleList();
            saveSchedule(dataList);
        } else {
            ToastUtils.showShortToastRes(AppResources.string.tip_device_set_notify_schedule_valid_unequal_tip);
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_container_save_cancel);
        setRightTitle(AppResources.string.save);
        // Missing time extras default to 0.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        turnOnTime = getIntFromExtra("turn_on_time", 0);
        turnOffTime = getIntFromExtra("turn_off_time", 0);
        showFragment();
        showToolbar();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }
}
