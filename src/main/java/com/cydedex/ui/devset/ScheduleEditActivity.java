/*
 * Hosts either the add or the delete schedule fragment, chosen by the EXTRA_EDIT_ISADD flag, and
 * uploads the edited schedule on save. initFragment reads the current schedules and share info
 * from the intent and hands them to the fragment before committing it. The save action asks the
 * fragment for its result: in add mode null means no weekday was picked, and in delete mode it
 * means nothing changed. A non-null result is turned into a string by SetHelper and sent with
 * DeviceRequest.setSchedules. On success the list goes back to the caller under REQUEST_RESULT
 * with RESULT_OK.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.SharingInfo;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.library.base.BaseSwipeSaveCancelActivity;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.io.Serializable;
import java.util.List;

/**
 * 安排增加、删除
 */

public class ScheduleEditActivity extends BaseSwipeSaveCancelActivity {
    public static final String EXTRA_SCHEDULE_DATA = "schedule_data";
    public static final String EXTRA_SCHEDULE_LIMIT = "schedule_limit";
    public static final String EXTRA_SHARE_INFO = "share_info";
    public static final String EXTRA_EDIT_ISADD = "edit_isedit";
    public static final String EXTRA_SCHEDULE_TYPE = "schedule_type";
    /**
     * Either a ScheAddFragment or a ScheDelFragment, matching mIsAdd; onClickRightItem casts it
     * the same way.
     */
    protected Fragment mFragment;

    protected int mType;
    protected boolean mIsAdd;
    protected DeviceItem mDeviceItem;

    public static final String REQUEST_RESULT = "result";

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_save_cancel);

        mType = getIntent().getIntExtra(EXTRA_SCHEDULE_TYPE, -1);
        // A missing flag defaults to add mode.
        mIsAdd = getIntent().getBooleanExtra(EXTRA_EDIT_ISADD, true);
        mDeviceItem = DeviceMgr.getInstanceDevice(getIntentExtraId());

        initFragment();
        startActionMode();
    }

    @Override
    protected void onClickLeftItem() {
        // Cancel finishes without setting a result.
        finish();
    }

    @Override
    protected void onClickRightItem() {
        List<List<TimeSliceItem>> result;
        SharingInfo info;
        if (mIsAdd) {
            ScheAddFragment f = (ScheAddFragment) mFragment;
            result = f.getSchesResult();
            info = f.getShareInfo();

            // In add mode null means no weekday was selected, so a tip is shown and the screen
            // stays open.
            if (result == null) {
                UIHelper.showToast(ScheduleEditActivity.this, R.string.tip_device_set_notify_schedule_seldate_tip);
                return;
            }
        } else {
            ScheDelFragment f = (ScheDelFragment) mFragment;
            result = f.getSchesResult();
            info = f.getShareInfo();
        }

        // Null gets here only in delete mode, when nothing was removed, so the screen closes
        // without a request.
        if (result == null) {
            finish();
        } else {
            saveSchedules(info, result);
        }
    }

    private void initFragment() {
        // The caller must put a serializable List<List<TimeSliceItem>> under EXTRA_SCHEDULE_DATA
        // for this cast to hold.
        List<List<TimeSliceItem>> sches = (List<List<TimeSliceItem>>) getIntent().getSerializableExtra(EXTRA_SCHEDULE_DATA);
        SharingInfo shareInfo = (SharingInfo) getIntent().getSerializableExtra(EXTRA_SHARE_INFO);
        if (mIsAdd) {
            ScheAddFragment f = ScheAddFragment.getInstance(mType, mDeviceItem);
            f.setSchedules(sches);
            f.setShareInfo(shareInfo);
            mFragment = f;
        } else {
            // Delete mode also reads a limit list and passes it to the fragment's two-argument
            // setSchedules.
            List<List<TimeSliceItem>> lmt = (List<List<TimeSliceItem>>) getIntent().getSerializableExtra(EXTRA_SCHEDULE_LIMIT);
            ScheDelFragment f = ScheDelFragment.getInstance(mType, mDeviceItem);
            f.setSchedules(sches, lmt);
            f.setShareInfo(shareInfo);
            mFragment = f;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragment_content, mFragment);
        ft.commit();
    }

    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }

    /*save data*/
    private void saveSchedules(SharingInfo info, final List<List<TimeSliceItem>> sches) {
        // The callback closes the dialog on both success and failure.
        final Dialog dlg = DlgHelper.showLoadingDlg(this);
        String strList = SetHelper.slicesToString(this, sches);
        // The share info's user id is sent when present, otherwise null.
        DeviceRequest.setSchedules(mDeviceItem, info != null ? info.user_id : null, mType, strList, new HttpResult.OnCommonListener() {
            @Override
            public void onResult(int result) {
                dlg.dismiss();
                if (NetUtil.IsSuccess(result)) {
                    Intent intent = new Intent();
                    // Returns the same list object that was sent, cast to Serializable so it can
                    // be put in the extra.
                    intent.putExtra(REQUEST_RESULT, (Serializable) sches);
                    ScheduleEditActivity.this.setResult(RESULT_OK, intent);
                    ScheduleEditActivity.this.finish();
                } else {
                    // On failure the screen stays open with an error toast, so the user can save
                    // again or cancel.
                    UIHelper.showToast(ScheduleEditActivity.this, NetUtil.errorDetail(result));
                }
            }
        });


    }
}
