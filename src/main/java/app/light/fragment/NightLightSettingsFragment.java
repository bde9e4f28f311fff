/*
 * Hosts the night-light settings page: three color swatches and three mode tabs, with each tab
 * backed by a child fragment swapped into one container. The device item comes from the arguments.
 * When it is absent, it is loaded asynchronously by the extra_device_id argument, and the page
 * closes if no item is found. Once the item is known, setupModeFragments builds the mode pages and
 * refreshSelection marks the stored color and mode. Color changes and the switch to manual mode go
 * through DeviceManager.updateDeviceSetting and are applied locally only on success. The timer and
 * auto tabs only show their page, and child pages can report an updated item through
 * setDeviceItem.
 */
package app.light.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import account.DeviceManager;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.DialogUtils;

@SuppressLint("ValidFragment")
public class NightLightSettingsFragment extends BaseFragment
        implements View.OnClickListener, NightLightBaseFragment.NightLightListener, NightLightTimerFragment.OnTimerSelectedListener {

    /**
     * Null until onCreate reads the arguments or the asynchronous lookup in initData delivers the
     * item.
     */
    private DeviceItem deviceItem;

    private ScrollView scrollLayout;

    /**
     * Indexed by the light_color code, in the order built in initView.
     */
    private View[] colorViews;
    /**
     * Indexed by the light_mode code, so modeTabs[i] pairs with modeFragments[i].
     */
    private View[] modeTabs;
    /**
     * Stays null until setupModeFragments runs, and until then updateModeSelection returns early.
     */
    private Fragment[] modeFragments;

    private String deviceId;

    public static NightLightSettingsFragment newInstance(DeviceItem deviceItem) {
        NightLightSettingsFragment fragment = new NightLightSettingsFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("device_item", deviceItem);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Selects only the swatch whose index equals color. A code outside 0 to 2 leaves every swatch
     * cleared.
     */
    private void updateColorSelection(int color) {

        if (color < 0 && color >= modeTabs.length) {
            return;
        }

        for (int i = 0; i < colorViews.length; i++) {
            colorViews[i].setSelected(i == color);
        }

    }

    private void updateModeSelection(int mode) {

        // Also covers a tab tap that arrives before the item has loaded and modeFragments exists.
        if (mode < 0 || mode >= modeTabs.length || null == modeFragments) {
            return;
        }

        for (int i = 0; i < modeTabs.length; i++) {
            modeTabs[i].setSelected(i == mode);
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment fragment = modeFragments[mode];
        // commitAllowingStateLoss lets the swap run even after the fragment's state is saved, for
        // example from an asynchronous result, at the cost of the swap not being restored.
        transaction.replace(AppResources.id.fl_light_mode_container, fragment).commitAllowingStateLoss();

        // 1: 定时模式
        if (mode == 1) {
            // The cast depends on index 1 holding the timer page from setupModeFragments. A fresh
            // listener is set each time that page is shown.
            NightLightTimerFragment timerFragment = (NightLightTimerFragment) fragment;
            timerFragment.setOnTimerSelectedListener(new NightLightTimerFragment.OnTimerSelectedListener() {

                @Override
                public void onTimerSelected() {
                    // Posting defers the scroll until the pending layout is done, so fullScroll
                    // reaches the new bottom.
                    scrollLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });

                }
            });
        }

    }

    @Override
    public void setDeviceItem(DeviceItem deviceItem) {
        this.deviceItem = deviceItem;
    }

    /**
     * Intentionally empty. Scrolling is handled by the per-page listener set in
     * updateModeSelection.
     */
    @Override
    public void onTimerSelected() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(AppResources.string.txt_setting_item_night_light_settings);
        // True when the arguments carried no device item.
        if (null == deviceItem) {
            deviceId = stringFromArguments("extra_device_id");
            DeviceManager deviceManager = DeviceManager.getInstance();
            if (null != deviceManager) {
                deviceManager.getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDevice(DeviceItem d) {
                        if (null != d) {
                            deviceItem = d;
                            setupModeFragments();
                        } else {
                            finishPage();
                        }
                    }
                });
            } else {
                finishPage();
            }
        } else {
            // The item is already known from the arguments, so the pages can be built straight
            // away.
            setupModeFragments();
        }
    }

    /**
     * Creates new page instances on each call and registers this fragment as the listener of the
     * two pages that take one.
     */
    private void setupModeFragments() {
        Fragment manualNightLightFragment = new ManualNightLightFragment();

        NightLightBaseFragment timerNightLightFragment = NightLightTimerFragment.newInstance(deviceItem);
        NightLightBaseFragment autoNightLightFragment = AutoNightLightFragment.newInstance(deviceItem);

        timerNightLightFragment.setListener(this);
        autoNightLightFragment.setListener(this);

        // The order must follow the mode codes 0, 1 and 2, because updateModeSelection indexes
        // this array by light_mode and casts index 1.
        modeFragments = new Fragment[]{manualNightLightFragment, timerNightLightFragment, autoNightLightFragment};

        refreshSelection();
    }

    private void refreshSelection() {
        updateColorSelection(deviceItem.light_color);
        updateModeSelection(deviceItem.light_mode);
    }

    /**
     * An unchanged color sends no request. On failure a toast shows and the old swatch stays
     * selected.
     */
    private void setLightColor(final int lightColor) {
        if (lightColor != deviceItem.light_color) {
            final Dialog loadingDialog = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);
            DeviceManager manager = DeviceManager.getInstance();
            manager.updateDeviceSetting(deviceItem, "light_color", lightColor, new MomentCallbacks.ResultListener() {

                @Override
                public void onResult(int errorCode) {
                    if (null != loadingDialog && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (ErrorCodes.isSuccess(errorCode)) {
                        deviceItem.light_color = lightColor;
                        updateColorSelection(deviceItem.light_color);
                    } else {
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorCode));
                    }

                }
            });

        }
    }

    /**
     * Unlike setLightColor, an unchanged mode still shows its page. For example, with light_mode
     * at 0, tapping manual calls updateModeSelection(0) directly.
     */
    private void setLightMode(final int lightMode) {
        if (lightMode != deviceItem.light_mode) {
            final Dialog loadingDialog = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);
            DeviceManager manager = DeviceManager.getInstance();
            manager.updateDeviceSetting(deviceItem, "light_mode", lightMode, new MomentCallbacks.ResultListener() {

                @Override
                public void onResult(int errorCode) {
                    if (null != loadingDialog && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (ErrorCodes.isSuccess(errorCode)) {
                        deviceItem.light_mode = lightMode;
                        updateModeSelection(deviceItem.light_mode);
                    } else {
                        AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorCode));
                    }

                }
            });

        } else {
            updateModeSelection(lightMode);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        // 颜色: 0 暖白, 1 绿, 2 蓝; 模式: 0 手动, 1 定时, 2 自动
        if (id == AppResources.id.ll_light_color_warm_white) {
            setLightColor(0);
        } else if (id == AppResources.id.ll_light_color_green) {
            setLightColor(1);
        } else if (id == AppResources.id.ll_light_color_blue) {
            setLightColor(2);
        } else if (id == AppResources.id.tv_light_mode_manual) {
            setLightMode(0);
        } else if (id == AppResources.id.tv_light_mode_timer) {
            // The timer and auto tabs only show their page without a request. The auto page sends
            // mode 2 itself when its views are bound.
            updateModeSelection(1);
        } else if (id == AppResources.id.tv_light_mode_auto) {
            updateModeSelection(2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null, in which case initData looks the item up by id.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected void initView() {
        View colorWarmWhiteView = findView(AppResources.id.ll_light_color_warm_white);
        View colorGreenView = findView(AppResources.id.ll_light_color_green);
        View colorBlueView = findView(AppResources.id.ll_light_color_blue);
        scrollLayout = (ScrollView) findView(AppResources.id.scroll_layout);
        colorWarmWhiteView.setOnClickListener(this);
        colorGreenView.setOnClickListener(this);
        colorBlueView.setOnClickListener(this);
        // The order warm white, green, blue must match the color codes used in onClick.
        colorViews = new View[]{colorWarmWhiteView, colorGreenView, colorBlueView};

        View manualModeTab = findView(AppResources.id.tv_light_mode_manual);
        View timerModeTab = findView(AppResources.id.tv_light_mode_timer);
        View autoModeTab = findView(AppResources.id.tv_light_mode_auto);

        manualModeTab.setOnClickListener(this);
        timerModeTab.setOnClickListener(this);
        autoModeTab.setOnClickListener(this);
        modeTabs = new View[]{manualModeTab, timerModeTab, autoModeTab};

    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_night_light_set, null);
    }
}
