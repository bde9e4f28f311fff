/*
 * Hosts the share list fragment in edit mode behind a save/cancel bar, so entries can be marked
 * for deletion and then removed on the server in one request. It reads the device and the current
 * share list from the launching intent and passes them to the fragment. On save it joins the ids
 * of the marked entries, calls the batch delete and, on success, returns the remaining list to the
 * caller under REQUEST_RESULT.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.SharingInfo;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.library.base.BaseSwipeSaveCancelActivity;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;

import java.io.Serializable;
import java.util.List;

public class ShareEditActivity extends BaseSwipeSaveCancelActivity
{
    public static final String EXTRA_DEVICE_ITEM = "device_item"; //传递设备对象
    public static final String EXTRA_SHARED_LIST = "shared_list"; //传递分享列表
    /**
     * ShareMgrFragment.onActivityResult reads the remaining list back under this key.
     */
    public static final String REQUEST_RESULT = "result"; //返回分享结构
    private DeviceItem mDeviceItem; //设备对象
    protected ShareMgrFragment mFragment;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_save_cancel);
        setTitle(R.string.title_devset_share_manager);
        //加载默认分享对象
        mDeviceItem = (DeviceItem) getSerializeFromExtra(EXTRA_DEVICE_ITEM);
        // The list is handed to the fragment before the fragment is attached.
        List<SharingInfo> lst = (List<SharingInfo>) getIntent().getSerializableExtra(EXTRA_SHARED_LIST);
        initFragment(lst);
        startActionMode();
    }

    @Override
    protected void onClickLeftItem() {
        // Cancel sets no result, so the caller's onActivityResult ignores it and keeps its own
        // list.
        finish();
    }

    @Override
    protected void onClickRightItem() {
        //执行删除以及网络操作
        final List<SharingInfo> delLst = mFragment.getShareList(true);
        // If nothing was marked, the page closes without a result, so the caller's list stays as
        // it was.
        if (!Utils.isEmpty(delLst)) {
            StringBuilder sb = new StringBuilder();
            for (SharingInfo info : delLst)
                sb.append(info.id + "-"); //多个用-链接
            // This drops the trailing dash. For ids 5 and 9 the builder holds "5-9-", which
            // becomes "5-9".
            sb.deleteCharAt(sb.length()-1);
            final Dialog dlg = DlgHelper.showLoadingDlg(this);
            //批量删除分享好友
            DeviceRequest.deleteShares(sb.toString(), new HttpResult.OnCommonListener() {
                @Override
                public void onResult(int result) {
                    // The loading dialog is closed on both outcomes.
                    dlg.dismiss();
                    if (NetUtil.IsSuccess(result)) {
                        Intent intent = new Intent();
                        // This sends back the fragment's live list, which already has the deleted
                        // entries removed.
                        intent.putExtra(REQUEST_RESULT, (Serializable) mFragment.getShareList(false));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else UIHelper.showToast(ShareEditActivity.this, NetUtil.errorDetail(result));
                }
            });
        } else finish();
    }

    /**
     * 加载编辑分享列表Fragment
     * @param lst 分享列表
     * */
    private void initFragment(List<SharingInfo> lst) {
        // The true flag puts the fragment in edit mode, so it shows delete icons and no add tile.
        mFragment = ShareMgrFragment.getInstance(mDeviceItem, true);
        mFragment.setShareList(lst);
        //开始切换Fragment里面的视图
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

    @Override
    public void setRightItemEnable(boolean enable) {
        super.setRightItemEnable(enable);
    }
}
