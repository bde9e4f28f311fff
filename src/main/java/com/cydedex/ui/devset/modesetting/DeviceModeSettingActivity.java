/*
 * Builds a tabbed pager of mode-setting pages for the device passed in the "extra_device_item"
 * extra. A loading dialog is shown, then two independent requests run: the device's push alarm
 * items and the user's mode infos. Each callback sets its own received flag, and whichever
 * finishes second calls showPages. Pages pair mode infos and alarm items by index; if no mode info
 * arrived, a failure view replaces the pager.
 */
package com.cydedex.ui.devset.modesetting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppResources;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.TabPagerAdapter;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import account.DeviceManager;
import account.LoginManager;

import app.api.MomentCallbacks;
import app.devicesettings.DeviceModeSettingsFragment;
import app.http.ErrorCodes;
import app.util2.DialogUtils;

/**
 * 模式设置，根据接口提供的数据创建模式设置页面
 */
public class DeviceModeSettingActivity extends BaseActivity2 {
    /**
     * Both flags are reset at the start of each load, and pages are built only once both are true.
     */
    private boolean switchValueReceived;
    private boolean sceneModeReceived;
    private List<ModeInfo> modeInfos;
    private DeviceItem deviceItem;
    /**
     * Starts empty, so a failed alarm request leaves zero pages even when mode infos arrive.
     */
    private List<PushAlarmItem> pushAlarmItems = new ArrayList<PushAlarmItem>();
    private Dialog loadingDialog;

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private View dataFailedView;

    private void setupViewPager(boolean bData) {
        // The dialog from showLoading is closed on both the success path and the failure path.
        loadingDialog.dismiss();
        if(bData) {
            viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()) {

                @Override
                public CharSequence[] getTitles() {
                    CharSequence[] titles = new CharSequence[modeInfos.size()];
                    for (int i = 0; i < modeInfos.size(); i++) {
                        titles[i] = modeInfos.get(i).mode_name;
                    }
                    return titles;
                }

                @Override
                public int getCount() {
                    // Pages are paired by index, so the shorter list sets the count; 5 modes and 3
                    // alarm items give 3 pages.
                    return Math.min(modeInfos.size(), pushAlarmItems.size());
                }

                @Override
                public Fragment[] getFragments() {
                    int size = Math.min(modeInfos.size(), pushAlarmItems.size());
                    Fragment[] fragments = new Fragment[size];
                    for (int i = 0; i < size; i++) {

                        // Mode i is paired with alarm item i, so both lists must share the same
                        // order.
                        fragments[i] = DeviceModeSettingsFragment.newInstance(deviceItem, modeInfos.get(i).mode_type, pushAlarmItems.get(i));
                    }
                    return fragments;
                }
            });
            // Tabs stretch to fill the width only when the pager has at most 4 pages.
            tabStrip.setShouldExpand(viewPager.getAdapter().getCount() <= 4);
            tabStrip.setViewPager(viewPager);
        } else {
            viewPager.setVisibility(View.GONE);
            dataFailedView.setVisibility(View.VISIBLE);
        }
    }


    private void showPages() {
        // Without any mode info there are no pages to show
        setupViewPager(modeInfos != null);
    }

    private void loadModeSettings() {
        Logger.logInfoMessage("getDeviceModeSwitchValue()");
        switchValueReceived = false;
        sceneModeReceived = false;
        DeviceManager.getInstance().getPushAlarms(deviceItem.physical_id, -1, new DeviceManager.AlarmMapCallback() {
            @Override
            public void onAlarms(int result, Map alarms) {
                switchValueReceived = true;

                // The alarm list is replaced only on success with an entry for this device;
                // otherwise the earlier list is kept.
                if (ErrorCodes.isSuccess(result) && alarms != null && alarms.containsKey(deviceItem.physical_id)) {
                    pushAlarmItems = (List<PushAlarmItem>) alarms.get(deviceItem.physical_id);
                }

                if (switchValueReceived && sceneModeReceived) {
                    showPages();
                }
            }
        });

        LoginManager.requestModeInfos(new MomentCallbacks.ListListener() {
            @Override
            public void onResult(int result, List list) {
                sceneModeReceived = true;
                
                // A null or empty result leaves modeInfos as it was, so a first load with no modes
                // ends in the failure view.
                if (list != null && list.size() > 0) {
                    if (modeInfos == null) {
                        modeInfos = new ArrayList<ModeInfo>();
                    } else {
                        // Reuses the existing list object; the pager adapter reads modeInfos, so
                        // it sees the new contents.
                        modeInfos.clear();
                    }
                    modeInfos.addAll(list);
                }
                if (switchValueReceived && sceneModeReceived) {
                    showPages();
                }
            }
        });
    }

    private void showLoading() {
        Logger.logInfoMessage("getUserSceneMode()");
        viewPager.setVisibility(View.VISIBLE);
        dataFailedView.setVisibility(View.GONE);
        // Must run before loadModeSettings, because setupViewPager dismisses this dialog when the
        // data arrives.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.fragment_mode_setting);
        viewPager = findViewById(AppResources.id.view_pager);
        tabStrip = findViewById(AppResources.id.tabs);
        dataFailedView = findViewById(AppResources.id.get_data_failed);

        setTitle(AppResources.string.title_txt_setting_item_mode_setting);
        // The device item must be present, since both requests read its physical_id.
        deviceItem = (DeviceItem) getSerializeFromExtra("extra_device_item");
        showLoading();
        loadModeSettings();
    }
}
