/*
 * Hosts a ShareManagerFragment, created with true, in a save/cancel layout for deleting one
 * device's shares. The device and the starting share list come from the device_item and
 * shared_list extras. The fragment reports changes through notifyListChanged, which enables the
 * save button. Saving deletes the shares that getSharedList(true) returns in one server call, then
 * returns getSharedList(false) as the result.
 */
package com.cydedex.ui.devset.shared;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.CustomToolbarActivity;

import java.io.Serializable;
import java.util.List;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.devset.ShareManagerFragment;
import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

/**
 * 共享设置管理
 */
public class ShareMgrEditActivity extends CustomToolbarActivity {

    private DeviceItem device;
    /**
     * Set in setupFragment during initViewsAndEvents; onRightClick relies on it being present.
     */
    protected ShareManagerFragment shareFragment;

    private void setupFragment(List<SharingInfo> shareList) {
        shareFragment = ShareManagerFragment.newInstance(device, true);
        shareFragment.setSharedList(shareList);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragment_content, shareFragment);
        ft.commit();
    }

    @Override
    protected void onRightClick() {
        List<SharingInfo> sharedList = shareFragment.getSharedList(true);
        // With nothing to delete, the activity simply closes without a server call or a result.
        if (!CommonUtils.isListEmpty(sharedList)) {
            StringBuilder sb = new StringBuilder();
            for (SharingInfo sharingInfo : sharedList) {
                // Ids are joined with '-' and the trailing dash is removed, so ids 12 and 34 give
                // 12-34. The list is known to be non-empty here, so deleteCharAt never sees an
                // empty builder.
                sb.append(sharingInfo.id + "-");
            }
            sb.deleteCharAt(sb.length() - 1);
            final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
            DeviceApi.deviceDeleteShare(sb.toString(), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int code) {
                    loadingDialog.dismiss();
                    if (ErrorCodes.isSuccess(code)) {
                        Intent intent = new Intent();
                        // The result carries the fragment's getSharedList(false) list, cast to
                        // Serializable for the intent.
                        intent.putExtra("result", (Serializable) shareFragment.getSharedList(false));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // On failure the dialog is already gone and the activity stays open, so
                        // the user can try again.
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(code));
                    }
                }
            });
        } else {
            finish();
        }
    }

    /** The fragment's list changed: saving is possible once there is a change. */
    public void notifyListChanged(boolean changed) {
        setRightEnabled(changed);
    }

    @Override
    public void setRightEnabled(boolean enabled) {
        super.setRightEnabled(enabled);
    }

    @Override
    protected BaseActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseActivity.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_save_cancel);
        setTitle(R.string.title_devset_share_manager);
        device = (DeviceItem) getSerializeFromExtra("device_item");
        setupFragment((List) getIntent().getSerializableExtra("shared_list"));
        showToolbar();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }
}
