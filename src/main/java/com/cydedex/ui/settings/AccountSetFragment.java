/*
 * Settings hub that opens child screens for account info, security, push messages, image loading,
 * about and, for hack users only, server configuration. Cache work goes through mHandler:
 * MSG_CALCULATE_SIZE runs CalculateTask, both when the views are set up and after each clear.
 * MSG_CLEAR_CACHE runs ClearTask once the user confirms. The update row checks the server with the
 * installed version code and shows either an upgrade dialog, a you-are-up-to-date dialog or an
 * error toast.
 */
package com.cydedex.ui.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.database.MediaTable;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.request.AppRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.SecurityFragment;
import com.cydedex.ui.fragment.ServerConfigFragment;
import com.cydedex.ui.fragment.StandardFragment;
import com.cydedex.ui.service.UpgradeService;

/**
 * 系统设置
 */
public class AccountSetFragment extends StandardFragment implements View.OnClickListener {

    /**
     * Message codes handled by mHandler; each one starts a new AsyncTask.
     */
    public static final int MSG_CLEAR_CACHE = 1;
    public static final int MSG_CALCULATE_SIZE = 2;

    //账户信息
    private TextTextItemView mItemAccountInfo;
    //安全设置
    private TextTextItemView mItemSecurity;
    //消息推送
    private TextTextItemView mItemNotification;
    //推送消息图片加载
    private TextTextItemView mItemImageLoad;
    //清楚缓存
    private TextTextItemView mItemClearCache;
    //检查更新
    private TextTextItemView mItemUpdate;
    //关于
    private TextTextItemView mItemAbout;
    //服务器
    private View mBtnSetSrv;

    //计算本地缓存的Handler
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLEAR_CACHE:
                    new ClearTask().execute();
                    break;
                case MSG_CALCULATE_SIZE:
                    new CalculateTask().execute();
                    break;
            }
        }
    };

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_user_setting,null);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        mItemAccountInfo = findViewById(R.id.item_account_info);
        mItemSecurity = findViewById(R.id.item_security);
        mItemNotification = findViewById(R.id.item_msg_push);
        mItemImageLoad = findViewById(R.id.item_image_load);
        mItemClearCache = findViewById(R.id.item_clear_cache);
        mItemUpdate = findViewById(R.id.item_update);
        mItemAbout = findViewById(R.id.item_about);
        mBtnSetSrv = findViewById(R.id.btn_set_websrv);

        mItemAccountInfo.setOnClickListener(this);
        mItemSecurity.setOnClickListener(this);
        mItemNotification.setOnClickListener(this);
        mItemImageLoad.setOnClickListener(this);
        mItemClearCache.setOnClickListener(this);
        mItemUpdate.setOnClickListener(this);
        mItemAbout.setOnClickListener(this);

        // The server config button is visible and clickable only when IsHackUser is true;
        // otherwise it is hidden and gets no listener.
        if(UserManager.IsHackUser()){
            mBtnSetSrv.setVisibility(View.VISIBLE);
            mBtnSetSrv.setOnClickListener(this);
        }else {
            mBtnSetSrv.setVisibility(View.GONE);
        }

        // The cache size is computed as soon as the views exist, so the clear-cache row shows a
        // value from the start.
        mHandler.sendEmptyMessage(MSG_CALCULATE_SIZE);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.title_more_system_settings);
        // The update row's value shows the installed version name.
        mItemUpdate.setValueText(CydedexApp.getVersionName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_account_info:
                startFragment(AccountInfoFragment.class);
                break;
            case R.id.item_security:
                //安全设置
                startFragment(SecurityFragment.class);
                break;
            case R.id.item_msg_push:
                //推送消息管理
                startFragment(MsgPushManagerFragment.class);
                break;
            case R.id.item_image_load:
                startFragment(ImageLoadManagerFragment.class);
                break;
            case R.id.item_clear_cache:
                showClearCacheDialog();
                break;
            case R.id.item_update:
                checkUpdate();
                break;
            case R.id.item_about:
                //跳转软件说明页面
                startFragment(AboutFragment.class);
                break;
            case R.id.btn_set_websrv:
                startFragment(ServerConfigFragment.class);
                break;
        }
    }

    private void checkUpdate() {
        final Dialog dlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_check_update);
        // Sends the installed version code. The callback dismisses the loading dialog first in
        // every case. Success with bupgrade true offers the upgrade, success with false reports
        // the current version as newest, and any failed retcode shows NetUtil's error text.
        AppRequest.getAppUpgradeInfo(CydedexApp.getVersionCode(), new AppRequest.OnAppVersionListener() {
            @Override
            public void onResult(int retcode, boolean bupgrade, final String version) {
                dlg.dismiss();
                if (NetUtil.IsSuccess(retcode) && bupgrade) {
                    showAppUpgradeDlg(version);
                } else if (NetUtil.IsSuccess(retcode) && !bupgrade) {
                    showCurrVersionIsNewest();
                } else {
                    UIHelper.showToast(mContext, NetUtil.errorDetail(retcode));
                }
            }
        });
    }

    private void showAppUpgradeDlg(String newVersion) {
        // The dialog title is filled with the app name and the new version, for example "App 2.0".
        String title = String.format(getString(R.string.title_dlg_app_upgrade),
                getString(R.string.app_name) + " " + newVersion);
        DlgHelper.show(getActivity(), title, R.string.cancel, R.string.txt_update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击下载app
                if (which == Dialog.BUTTON_POSITIVE) {
                    Intent upgradeService = new Intent(getActivity(), UpgradeService.class);
                    getActivity().startService(upgradeService);
                }
            }
        });
    }

    private void showCurrVersionIsNewest() {
        DlgHelper.show(getActivity(), getString(R.string.txt_current_new_version), R.string.ok);
    }

    private void showClearCacheDialog() {
        DlgHelper.show(getContext(), R.string.setting_clear_cache_content, R.string.cancel, R.string.ok, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        // Only confirmation clears the cache, and it is routed through mHandler
                        // rather than started here.
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                            mHandler.sendEmptyMessage(MSG_CLEAR_CACHE);
                        }
                    }
                });
    }

    /**
     * Deletes cache files on a background thread. The follow-up work in onPostExecute runs on the
     * main thread once deletion has finished.
     */
    private class ClearTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            FileUtils.clearCache();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Recalculation is queued only after deletion, so the row shows the size left behind.
            mHandler.sendEmptyMessage(MSG_CALCULATE_SIZE);
            //删除数据库中的图片信息
            MediaTable.getCurrInstance().clearAllData();
            ImageLoader imageLoader = new ImageLoader();
            imageLoader.clearCache();
        }
    }

    private class CalculateTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a calculating placeholder until the background result arrives.
            mItemClearCache.setValueText(R.string.setting_clear_cache_calculate);
        }

        @Override
        protected String doInBackground(String... params) {
            return FileUtils.calculateCacheSize();
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty size string is shown as "0B".
            if (!TextUtils.isEmpty(result)) {
                mItemClearCache.setValueText(result);
            } else {
                mItemClearCache.setValueText("0B");
            }
        }
    }


}
