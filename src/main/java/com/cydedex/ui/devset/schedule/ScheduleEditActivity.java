/*
 * Hosts one schedule fragment in a save/cancel layout and sends the edited schedule to the server.
 * On start it reads schedule_type and edit_isedit from the intent, resolves the device
 * asynchronously, then adds the fragment and shows the toolbar. When edit_isedit is set it uses a
 * ScheduleAddFragment, and otherwise a ScheduleEditFragment; onRightClick casts the stored
 * fragment back using the same flag. A successful save returns the slice list as the result extra
 * and closes the activity.
 */
package com.cydedex.ui.devset.schedule;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.support.util.Logger;

import java.io.Serializable;
import java.util.List;

import account.DeviceManager;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.schedule.ScheduleAddFragment;
import app.schedule.ScheduleEditFragment;
import app.schedule.ScheduleSetFragment;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.ScheduleUtil;

/**
 * 修改定时器
 */
public class ScheduleEditActivity extends CustomToolbarActivity {

    protected DeviceItem device;
    protected int scheduleType;
    /**
     * Chooses which fragment kind is used. It is read once in initViewsAndEvents and must not
     * change afterwards, or the casts in onRightClick fail.
     */
    protected boolean editMode;
    protected Fragment fragment;

    /**
     * Serialises the slices to JSON with ScheduleUtil and sends them with the shared user's id, or
     * with a null user id when sharingInfo is null. A loading dialog covers the call and is
     * dismissed before either outcome is handled.
     */
    private void saveSchedule(SharingInfo sharingInfo, final List scheduleList) {
        final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        String strList = ScheduleUtil.toRepeatJson(this, scheduleList);
        Logger.logDebugMessage("strList:" + strList);
        String userId = sharingInfo != null ? sharingInfo.user_id : null;
        DeviceApi.setUserScheduleList(device, userId, scheduleType, strList, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int code) {
                loadingDialog.dismiss();
                if (ErrorCodes.isSuccess(code)) {
                    Intent intent = new Intent();
                    // The list goes into the intent as Serializable, so the slice list the
                    // fragment returns must implement that interface.
                    intent.putExtra("result", (Serializable) scheduleList);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(code));
                }
            }
        });
    }

    private void addFragment() {
        // schedule_data and share_info may both be absent, in which case the fragment receives
        // null for them.
        List list = (List) getIntent().getSerializableExtra("schedule_data");
        SharingInfo sharingInfo = (SharingInfo) getIntent().getSerializableExtra("share_info");
        if (editMode) {
            ScheduleAddFragment fragment = ScheduleAddFragment.newInstance(scheduleType, device);
            fragment.setSlices(list);
            fragment.setSharingInfo(sharingInfo);
            this.fragment = fragment;
        } else {
            // Only the edit fragment receives schedule_limit along with the slices.
            List limit = (List) getIntent().getSerializableExtra("schedule_limit");
            ScheduleSetFragment fragment = ScheduleEditFragment.newInstance(scheduleType, device);
            fragment.setSlices(list, limit);
            fragment.setShareInfo(sharingInfo);
            this.fragment = fragment;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragment_content, this.fragment);
        ft.commit();
    }

    @Override
    protected void onRightClick() {
        List slices;
        SharingInfo sharingInfo;
        if (editMode) {
            ScheduleAddFragment fragment = (ScheduleAddFragment) this.fragment;
            slices = fragment.getSlices();
            sharingInfo = fragment.getSharingInfo();
            // In this mode a null slice list means nothing was selected, so the user is told to
            // pick a date and the activity stays open.
            if (slices == null) {
                AppUtils.showShortToastRes(R.string.tip_device_set_notify_schedule_seldate_tip);
                return;
            }
        } else {
            ScheduleEditFragment fragment = (ScheduleEditFragment) this.fragment;
            slices = fragment.getModifiedSlices();
            sharingInfo = fragment.getShareInfo();
        }
        // Only the edit fragment can reach this with null, since the other branch returned above;
        // getModifiedSlices returning null closes the activity without a server call.
        if (slices == null) {
            finish();
            return;
        }
        saveSchedule(sharingInfo, slices);
    }

    @Override
    protected BaseActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseActivity.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_save_cancel);
        scheduleType = getIntent().getIntExtra("schedule_type", -1);
        // Defaults to true, so an intent without this extra opens the add fragment.
        editMode = getIntent().getBooleanExtra("edit_isedit", true);
        DeviceManager mgr = DeviceManager.getInstance();
        if (mgr != null) {
            mgr.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        device = item;
                        addFragment();
                        showToolbar();
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onLeftClick() {
        finish();
    }
}
