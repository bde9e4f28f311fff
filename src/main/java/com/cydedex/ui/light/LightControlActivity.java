/*
 * Shows and changes a light's mode (off, white light, colour or theme) for one device whose id
 * comes from the launching intent. The device is loaded asynchronously, and only then are the
 * views wired, so every click handler can rely on `device` being set. A four-page pager with
 * swiping disabled stands for the four modes. `syncPageWithDevice` picks the page from the
 * device's switch fields. Each change goes through `sendLightSettings`, which updates the local
 * `DeviceItem` and cache only after the server reports success, then moves the pager.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import account.DeviceManager;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.light.fragment.BrightnessFragment;
import app.light.fragment.SwitchFragment;
import app.util2.AppUtils;
import app.util2.DialogUtils;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;

import org.json.JSONException;
import org.json.JSONObject;

/**
  * 关灯开灯 设置
 */
public class LightControlActivity extends BaseActivity2 implements View.OnClickListener {

    /**
     * Invoked by `sendLightSettings` after a successful change, but only when the pager stays on
     * the same page.
     */
    public interface Callback{
        void onDone();
    }

    /**
     * Null until `getDeviceAsync` delivers an item; `initViews`, and so every click listener, is
     * only set up after that.
     */
    private DeviceItem device;
    /**
     * One dialog slot is shared by the initial load and every settings request; each new request
     * cancels and replaces it.
     */
    private Dialog loadingDialog;

    private TextView turnOffView; // 关灯或者开灯
    private TextView sunLightView; // 如果开了灯，那么选择太阳光
    private TextView colorView; // 如果开了灯，那么选择彩色
    private TextView themeView; // 如果开了灯，那么选择主题色
    private TextView titleView;//顶部title
    private FrameLayout containerLayout;// 如果开了灯，那么背景色

    /**
     * Has four pages (0 off, 1 white light, 2 colour, 3 theme); pages only change through
     * `setCurrentItem`.
     */
    private LazyViewPager viewPager;

    //indicate the last touch time
    private long lastClickTime = 0;

    public DeviceItem getDevice() {
        return device;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_light_control);
        setTitle("");
        titleView = mToolbar.findViewById(R.id.common_toolbar_title);
        titleView.setText(R.string.txt_setting_light);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        titleView.setVisibility(View.VISIBLE);

        Logger.logDebugMessage("getIntentExtraId:" + getIntentExtraId());

        // This dialog stays up until `DeviceInfoHandler` answers or the device turns out to be
        // missing.
        loadingDialog = DialogUtils.showLoadingDialogRes(this, R.string.txt_wait_please);
        DeviceManager mDeviceManager = DeviceManager.getInstance();
        if (mDeviceManager != null) {
            // The cached item is shown first through `initViews`, then the server copy is fetched
            // and merged, and the page is synced again.
            mDeviceManager.getDeviceAsync(getIntentExtraId(), new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem devitem) {
                    if (devitem != null) {
                        Logger.logDebugMessage("getIntentExtraId id :" + devitem.physical_id);
                        device = devitem;
                        initViews();
                        DeviceApi.getDeviceListByIds(device.physical_id, new DeviceInfoHandler());
                    } else {
                        //设备未找到
                        if (loadingDialog != null) loadingDialog.cancel();
                        finish();
                    }
                }
            });
        }
    }

    private void initViews() {
        containerLayout = findViewById(R.id.fl_container);
        turnOffView = findViewById(R.id.tv_turn_off);
        sunLightView = findViewById(R.id.tv_sun_light);
        colorView = findViewById(R.id.tv_color);
        themeView = findViewById(R.id.tv_theme);
        turnOffView.setOnClickListener(this);
        sunLightView.setOnClickListener(this);
        colorView.setOnClickListener(this);
        themeView.setOnClickListener(this);

        turnOffView.setTextColor(getResources().getColor(R.color.white));
        viewPager = findViewById(R.id.view_pager);
        //禁掉ViewPager左右拖拽手势
        viewPager.setTouchable(false);
        // The styling in `getItem` runs whenever the adapter builds a page's fragment, so tab
        // highlight, title colour and background follow the page being created.
        viewPager.setAdapter(new LazyBaseViewPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Records the last page built; `syncPageWithDevice` and `sendLightSettings`
                // compare target positions against it.
                currentPage = position;
                turnOffView.setTextColor(getResources().getColor(R.color.text_color_gray));
                turnOffView.setText(R.string.light_switch_turn_off);
                // All four tabs are cleared first, so only the case below leaves one selected.
                setTabsSelected(false);
                titleView.setTextColor(getResources().getColor(R.color.black));
                switch (position) {
                    case 0:
                        // With the light off, the three mode tabs are disabled, and the toggle
                        // reads "turn on" in white.
                        setTabsEnabled(false);
                        turnOffView.setSelected(true);
                        titleView.setTextColor(getResources().getColor(R.color.white));
                        containerLayout.setBackgroundColor(getResources().getColor(R.color.gray_14));
                        turnOffView.setText(R.string.light_switch_turn_on);
                        turnOffView.setTextColor(getResources().getColor(R.color.white));
                        return new SwitchFragment();
                    case 1:
                        setTabsEnabled(true);
                        sunLightView.setSelected(true);
                        titleView.setTextColor(getResources().getColor(R.color.white));
                        containerLayout.setBackgroundColor(getResources().getColor(R.color.gray_14));
                        return new BrightnessFragment();
                    case 2:
                        setTabsEnabled(true);
                        colorView.setSelected(true);
                        containerLayout.setBackgroundColor(getResources().getColor(R.color.pink_2));
                        return new LightColorFragment();
                    case 3:
                        setTabsEnabled(true);
                        containerLayout.setBackgroundColor(getResources().getColor(R.color.pink_2));
                        themeView.setSelected(true);
                        return new LightColorThemeFragment();
                }
                // Any position other than 0–3 falls back to the colour fragment without restyling
                // a tab.
                return new LightColorFragment();
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
        syncPageWithDevice();
    }

    private void setTabsEnabled(boolean enabled) {
        sunLightView.setEnabled(enabled);
        colorView.setEnabled(enabled);
        themeView.setEnabled(enabled);
    }

    private void setTabsSelected(boolean selected) {
        // Also clears the on/off tab, which page 0 marks as selected.
        sunLightView.setSelected(selected);
        colorView.setSelected(selected);
        themeView.setSelected(selected);
        turnOffView.setSelected(selected);
    }

    /**
     * Starts at 0 to match the pager's initial page, so a device that is off causes no
     * `setCurrentItem` call.
     */
    private int currentPage = 0;

    @Override
    public void onClick(View view) {
        // Unlike `applyColorSettings`, these clicks are not throttled by `lastClickTime`.
        int viewId = view.getId();
        if (viewId == R.id.tv_turn_off) {
            // Turning off targets page 0 directly. Turning on passes position -1, so after success
            // the page is derived from the saved device state by `syncPageWithDevice`.
            if (device.light_switch == 1) {
                sendLightSettings("2", null, null, null, -1, -1,-1, 0, null);
            } else {
                sendLightSettings("1", null, null, null, -1, -1,-1, -1, null);
            }

        } else if (viewId == R.id.tv_sun_light && device.light_switch == 1 && device.white_switch != 1) {
            // White light is only sent when the light is on and not already in white mode.
            sendLightSettings(null, "1", null,  null,-1, -1, -1,1, null);
        } else if (viewId == R.id.tv_color && device.light_switch == 1) {
            // Colour mode sets `white_switch` to "2", template id 1 and the device's current
            // `color_id`, then targets page 2.
            String rgb = LightColorFragment.getColorString(device);
            sendLightSettings(null, "2", null, rgb, 1, device.color_id,-1, 2, null);
        } else if (viewId == R.id.tv_theme && device.light_switch == 1) {
            String rgb;
            int theme_id = device.theme_id;
            String breathe_switch = null;
            // Theme 49 is sent with breathing on and rgb "0,0,0". Any other theme takes its rgb
            // from `LightColorThemeFragment`.
            if (theme_id == 49) {
                breathe_switch = "1";
                rgb = "0,0,0";
                theme_id = device.theme_id;
            } else {
                rgb = LightColorThemeFragment.getThemeRgb(theme_id);
            }
            // The device's theme id fills both the template-id and theme-id slots, and the target
            // is page 3.
            sendLightSettings(null,"2", breathe_switch, rgb,device.theme_id, -1,theme_id, 3, null);
        }
    }

    /**
     * Maps the device state to a page. When the light is off, the page is 0. When `white_switch`
     * is 1, it is 1. Otherwise a template id above 6 gives 3, so 7 gives page 3 and 6 gives page
     * 2.
     */
    private void syncPageWithDevice() {
        int position = 0;
        if (device.light_switch == 1) {
            if (device.white_switch != 1) {
                if (device.color_template_id > 6) {
                    position = 3;
                } else {
                    position = 2;
                }
            } else {
                position = 1;
            }
        }
        //当此刻的页面与要显示的页面一致
        if (position == currentPage) {
            return;
        }
        // Jumps without animation. The jump makes the adapter build the page, which restyles the
        // tabs.
        viewPager.setCurrentItem(position, false);
    }

    /**
     * Entry point for the fragments to change colour. Calls within 500 ms of the last accepted one
     * are dropped; for example, after a call at 1000 ms, a call at 1300 is ignored and one at 1600
     * proceeds. Both switch arguments are passed as null, so the on/off and white state are left
     * unchanged.
     */
    public void applyColorSettings(String rgb,int color_template_id,String breathe_switch, int color_id,int theme_id,int position, Callback callError) {
        //500毫秒内的重复调用直接忽略
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        Logger.logInfoTagged("aaa","rgb:"+rgb+"   color_template_id:"+color_template_id+"   breathe_switch:"+
                breathe_switch+"   color_id:"+color_id+"   theme_id:"+theme_id+"   position:"+position);
        sendLightSettings(null, null, breathe_switch, rgb, color_template_id, color_id,theme_id, position, callError);
    }



    /**
     * A null string or -1 int means "leave unchanged", both in the request and when copying values
     * into `device` after success.
     */
    public void sendLightSettings(final String light_switch, final String white_switch, final String breathe_switch, final String rgb, final int color_template_id,final int color_id,final int theme_id ,final int position, final Callback callError) {
        if (loadingDialog != null) loadingDialog.cancel();
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        MomentCallbacks.ResultListener resultListener = new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int result) {
                // A response only takes effect while a dialog is held. Once one response has
                // cleared the field, a later one that arrives before the next send is dropped.
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog = null;
                    if (ErrorCodes.isSuccess(result)) {
                        if (light_switch != null) {
                            device.light_switch = Integer.parseInt(light_switch);
                        }
                        if (white_switch != null) {
                            device.white_switch = Integer.parseInt(white_switch);
                        }

                        Logger.logDebugMessage("mColor,breathe_switch="+breathe_switch);
                        if (null != breathe_switch) {
                            device.breathe_switch = Integer.parseInt(breathe_switch);
                            Logger.logDebugMessage("mColor,breathe_switch parseInt="+breathe_switch);
                        }


                        if (rgb != null) {
                            device.rgb = rgb;
                        }

                        if (color_template_id != -1) {
                            device.color_template_id = color_template_id;
                        }

                        if (color_id != -1) {
                            device.color_id = color_id;
                        }

                        if (theme_id != -1) {
                            device.theme_id = theme_id;
                        }

                        // A change aimed at the colour page also stores its rgb under key "1" of
                        // the template list.
                        if (position == 2) {
                            saveColorTemplate(rgb);
                        }
                        DeviceManager mDeviceManager = DeviceManager.getInstance();
                        if (mDeviceManager != null) {
                            mDeviceManager.cacheDevice(device, null);
                        }
                        // When the page does not change, the view is re-synced and the callback
                        // runs. When switching pages, the callback is not called.
                        if (position == -1 || position == currentPage) {
                            syncPageWithDevice();
                            if ( null != callError ) {
                                callError.onDone();
                            }
                        } else {
                            viewPager.setCurrentItem(position, false);
                        }
                    } else {
                        showToast(getString(R.string.tip_operation_failed));
                    }
                }
            }
        };
        // The 0 and the two nulls fill the slots where the schedule screen passes its sunrise and
        // sunset times.
        DeviceApi.setLightColorSettings(device.physical_id, light_switch, white_switch, breathe_switch, rgb, color_template_id, 0, null, null, color_id,theme_id,resultListener);
    }


    /**
     * Only key "1" of the JSON template list is written. For example,
     * {"1":"255,0,0","2":"0,0,255"} keeps "2" and replaces "1". If the stored text is not valid
     * JSON, the exception is printed and the list stays as it was.
     */
    public void saveColorTemplate(String rgb) {
        try {
            if (device.color_template_list == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("1", rgb);
                device.color_template_list = jsonObject.toString();
            } else {
                JSONObject jsonObject = new JSONObject(device.color_template_list);
                jsonObject.put("1", rgb);
                device.color_template_list = jsonObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the server refresh started after the device loads. It merges the first entry of
     * `data` into `device`.
     */
    class DeviceInfoHandler implements HttpRequestManager.OnHttpResultListener {
        @Override
        public void onHttpResult(int result, JSONObject jsonObject) {
            try {
                // The dialog is cancelled whatever the result.
                if (loadingDialog != null)
                    loadingDialog.cancel();
                if (ErrorCodes.isSuccess(result)) {
                    jsonObject = jsonObject.getJSONArray("data").getJSONObject(0);
                    device.fromJsonObj(jsonObject);
                    syncPageWithDevice();
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                    // A failed refresh closes the screen. A response that parses badly is only
                    // printed, and the screen stays open.
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
