/*
 * Hosts the street-light colour screen for one device, loaded by the id in the launching intent.
 * The device is fetched asynchronously, then refreshed from the server; the two tabs are built
 * only after that refresh succeeds. A LAN lookup runs alongside and decides whether a successful
 * server update is also pushed to the device over the local network. The colour fragment reports
 * changes through onSendRequested. That call funnels into sendOption, which uploads the settings,
 * shows the outcome and caches the updated device.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceLanSetEngine;
import com.cydedex.library.base.TabPagerAdapter;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import account.DeviceManager;

import app.api.DeviceApi;
import app.api.MomentCallbacks;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;

import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.LanDeviceSearch;
import app.util2.ToastUtils;

/**
 * function:路灯配色设置
 */
public class LightOptionActivity extends BaseActivity2 implements DeviceLanSetEngine.LanSetResultCallback, LightColorFragment2.ColorChangeListener {

    /**
     * Static and shared by every instance; the send callback clears it when a request completes.
     */
    public static boolean isOperating = false;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private DeviceItem deviceItem = null;
    private DeviceLanSetEngine hubLanSetEngine = null;
    private LanDeviceSearch lanSearch = null;
    /**
     * Set only when the LAN check reports the device online; when true, a successful upload is
     * also sent over the LAN engine.
     */
    private boolean isChanged = false;
    private Dialog mDialog = null;
    /**
     * Timestamp of the last accepted send, used by both onSendRequested and sendOption to drop
     * taps that come less than 500 ms apart.
     */
    private long lastClickTime = 0;
    private LightColorFragment2 mColorFragment;
    private LightThemesFragment mThemesFragment;
    private TabPagerAdapter mTabPagerAdapter;
    private Dialog mTipDialog;
    /**
     * Raw map from template id (Integer) to a comma-separated string of three numbers; sendOption
     * copies the matching string into deviceItem.rgb.
     */
    public HashMap colorTemplates = new HashMap();


    /**
     * start lan setting if wifi is connected
     */
    private void startLanSetting() {
        if (CommonUtils.isWifiConnected(this)) {
            lanSearch = new LanDeviceSearch();
            String devId = deviceItem.physical_id;
            // Only a successful check that finds the device online flips isChanged. An error, an
            // offline result or no Wi-Fi leaves it false, so sendOption skips the LAN write.
            lanSearch.checkDeviceInList(devId, new LanDeviceSearch.StatusListener() {

                @Override
                public void onStatusChanged(int errorCode, boolean isOnline) {
                    if (ErrorCodes.isSuccess(errorCode)) {
                        if (isOnline) {
                            isChanged = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * 返回修改的设备信息
     */
    private void finishWithResult() {
        // Hands back the launching intent itself with RESULT_OK; no extras are added here.
        setResult(RESULT_OK, getIntent());
        finish();
    }


    private void initTabs() {
        viewPager = findViewById(AppResources.id.view_pager);
        tabStrip = findViewById(AppResources.id.tabs);

        // Both fragments are created once, and the adapter returns these same instances, so the
        // page listener below talks to the fragments actually on screen.
        mColorFragment = LightColorFragment2.newInstance();
        mThemesFragment = LightThemesFragment.newInstance();
        mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager()) {
            @Override
            public CharSequence[] getTitles() {
                return new CharSequence[]{getResources().getString(AppResources.string.light_colors),
                        getResources().getString(AppResources.string.light_themes)};
            }

            @Override
            public Fragment[] getFragments() {
                return new Fragment[]{mColorFragment, mThemesFragment};
            }
        };
        viewPager.setAdapter(mTabPagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Logger.logDebugMessage(position + "===============mDeviceItem.color_template_id=" + deviceItem.color_template_id);
                // Selecting the first tab puts the colour fragment into white mode. The second tab
                // passes the current template id to the themes fragment; other positions do
                // nothing.
                switch (position) {
                    case 0://灯色
                        mColorFragment.switchToWhiteMode();
                        break;
                    case 1://灯效
                        mThemesFragment.onStateChanged(deviceItem.color_template_id);
                        break;
                }
            }
        });


    }


    @Override
    public void onLanSetResult(int _id, boolean resultStatus, String result) {

    }

    public DeviceItem getDeviceItem() {
        return deviceItem;
    }

    /**
     * Filled after the device is loaded and before any send; keys 50 to 56 and 100 are the only
     * template ids with a stored string.
     */
    public void initColorTemplates() {
        colorTemplates.put(50, "255,50,0");
        colorTemplates.put(51, "255,0,7");
        colorTemplates.put(52, "204,30,0");
        colorTemplates.put(53, "255,120,0");
        colorTemplates.put(54, "138,255,0");
        colorTemplates.put(55, "88,0,255");
        colorTemplates.put(56, "200,0,100");
        colorTemplates.put(100, "255,255,255");

    }

    public void sendOption(final int mode) {

        // Debounce: a call 300 ms after the last accepted one returns without sending; one at 600
        // ms goes through and restarts the window.
        if (System.currentTimeMillis() - lastClickTime < 500)
            return;
        lastClickTime = System.currentTimeMillis();
        int lightSwitch = deviceItem.light_switch;
        int white_switch = deviceItem.white_switch;
        int breathe_switch = deviceItem.breathe_switch;
        String flood_rgb = deviceItem.rgb;

        int templateId = deviceItem.color_template_id;
        // For template ids above 6, the rgb sent is taken from colorTemplates and written back
        // into deviceItem. An id above 6 with no entry, such as 7, yields a null string.
        if (templateId > 6) {
            flood_rgb = (String) colorTemplates.get(deviceItem.color_template_id);
            deviceItem.rgb = flood_rgb;
            deviceItem.breathe_switch = breathe_switch;
            deviceItem.white_switch = white_switch;
            deviceItem.rgb = flood_rgb;
        }
        String light_switch = String.valueOf(lightSwitch);
        String white_switch_s = String.valueOf(white_switch);
        String breathe_switch_s = String.valueOf(breathe_switch);
        int color_template_id = templateId;

        // Mode 0 sends only the light switch: the other fields go as null and the template id as
        // -1.
        if (mode == 0) {
            white_switch_s = null;
            breathe_switch_s = null;
            flood_rgb = null;
            color_template_id = -1;
        }


        // The callback runs once per request and resets isOperating whatever the result.
        DeviceApi.setLightColorSettings(deviceItem.physical_id, light_switch, white_switch_s, breathe_switch_s, flood_rgb, color_template_id, 0, null, null, -1, -1, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int error) {
                LightOptionActivity.isOperating = false;
                // mDialog is non-null only when onSendRequested opened it for mode 2, so the
                // toasts and the LAN push happen only on that path.
                if (mDialog != null) {
                    mDialog.cancel();
                    mDialog = null;
                    if (error == 0) {
                        if (isChanged) {
                            hubLanSetEngine.setDoorLight(deviceItem, deviceItem.upnp_ip, deviceItem.upnp_port);
                        }
                        showToast(getString(AppResources.string.tip_operation_success));
                    } else {
                        showToast(getString(AppResources.string.tip_operation_failed));
                    }
                }
                // On success the modified deviceItem is cached even when no dialog was shown, so
                // later screens see the new settings.
                if (error == 0) {

                    DeviceManager.getInstance().cacheDevice(deviceItem, null);
                }

            }
        });

    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_light_option);
        setTitle(AppResources.string.txt_setting_light);
        // This loading dialog stays up until FetchResultHandler answers or the device lookup
        // returns null; if DeviceManager is null, nothing dismisses it.
        mTipDialog = DialogUtils.showLoadingDialogRes(this, AppResources.string.txt_wait_please);

        DeviceManager manager = DeviceManager.getInstance();
        if (manager != null) {
            manager.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        deviceItem = item;
                        initColorTemplates();
                        // The server fetch is fired before the LAN engine is set up; tabs are
                        // built later, inside FetchResultHandler.
                        DeviceApi.getDeviceListByIds(deviceItem.physical_id, new FetchResultHandler());
                        mTipDialog.setCanceledOnTouchOutside(false);
                        hubLanSetEngine = new DeviceLanSetEngine(deviceItem.physical_id);
                        hubLanSetEngine.setCallback(LightOptionActivity.this);
                        startLanSetting();
                    } else {
                        if (mTipDialog != null)
                            mTipDialog.cancel();
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Answers the device-list request. On success it refreshes deviceItem and builds the tabs; on
     * an error code it shows the message and closes the screen.
     */
    class FetchResultHandler implements HttpRequestManager.OnHttpResultListener {
        @Override
        public void onHttpResult(int result, JSONObject jobj) {
            try {
                if (mTipDialog != null)
                    mTipDialog.cancel();
                if (ErrorCodes.isSuccess(result)) {
                    JSONArray array = jobj.getJSONArray("data");
                    // Only the first element of "data" is read. An empty array or a missing key
                    // throws, is printed and swallowed, and leaves the screen without tabs.
                    deviceItem.fromJsonObj(array.getJSONObject(0));

                    //再初始化UI
                    initTabs();
                } else {
                    ToastUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                    finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSendRequested(int mode) {
        // For mode 2 the loading dialog is shown only if the 500 ms window has already passed.
        // sendOption checks the same window with the same lastClickTime, so a shown dialog always
        // has a request behind it.
        if (mode == 2 && System.currentTimeMillis() - lastClickTime >= 500) {
            mDialog = DialogUtils.showDefaultLoadingDialog(this);
            sendOption(mode);
        } else
            sendOption(mode);
    }


    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_OK, even when nothing was changed.
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the engine so a late LAN result is not delivered after
        // destruction.
        if (hubLanSetEngine != null) {
            hubLanSetEngine.clearCallback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes nothing into either bundle and does not call super for this variant.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }
}
