/*
 * Lets the user pick a buzzer duration in steps of 10, from 10 to 120, and save it as the device
 * setting "buzzer_last". It also opens the trigger-device screen and runs a buzzer test. Tapping
 * the duration row swaps the test area for a number picker. Confirm parses the picked label and
 * saves it, and cancel restores the last confirmed value. The test is coordinated through
 * testState by testBuzzer, onSetResult, onBackPressed and onDestroy, where operateDoorLock(1, "")
 * starts the buzzer and operateDoorLock(2, "") stops it.
 */
package app.trigger;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;

import account.DeviceManager;
import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;

/**
 * Screen for the buzzer duration and a live buzzer test. The test runs through accSetEngine, whose
 * results come back in onSetResult.
 */
@SuppressLint("ValidFragment")
public class BuzzerSettingFragment extends BaseFragment implements View.OnClickListener, DeviceAccSetEngine.SetResultCallback {
    /**
     * Set only by saveBuzzingLastFor and never reset to null, so later dismiss calls target the
     * same dialog again.
     */
    private Dialog loadingDialog = null;//进度加载条
    /**
     * Test state: 0 is idle, 1 means a start request was sent and no result has come back, 2 means
     * the buzzer is running. Only testBuzzer, onSetResult and the back-press dialog change it.
     */
    private int testState;
    //UI
    private ScrollView scrollView;
    /**
     * Its height is derived from the screen width in initView.
     */
    private ImageView bgImage;
    private TextTextItemView triggerDeviceItem, buzzingLastForItem;
    private View testBuzzerContainer;
    private LoadingBtn testBuzzerButton;
    private TextView activateTips;
    private LinearLayout numberPickerContainer;
    private NumberPicker durationPicker;
    /**
     * Picker labels: index i holds (i + 1) * 10, so index 0 is "10" and index 11 is "120".
     */
    private String[] displayValues = new String[12];
    private View confirmView, cancelView;

    /**
     * Last confirmed duration; cancel restores the row text to it, and confirm overwrites it
     * before saving.
     */
    private int buzzingLastFor = 0;

    private DeviceItem deviceItem;
    /**
     * Shown while a start request is pending, and dismissed when onSetResult answers it.
     */
    private Dialog buzzerDialog;
    /**
     * Created in onCreate with the device's physical id and this fragment as its callback;
     * destroyed and set to null in onDestroy.
     */
    private DeviceAccSetEngine accSetEngine;//用于控制蜂鸣器开关
    private DeviceManager deviceManager;

    public static BuzzerSettingFragment newInstance(DeviceItem device) {
        BuzzerSettingFragment fragment = new BuzzerSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_buzzer_setting, null);
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_buzzer_setting_title);
    }

    private void testBuzzer() {
        switch (testState) {
            case 0: {//关闭状态点击测试
                //弹出弹窗询问
                DialogUtils.showResourceDialog(getContext(), R.string.txt_buzzer_dialog_content,
                        R.string.cancel, R.string.ok, true, (dialog, which) -> {
                            // Only the positive button starts the test; cancelling leaves
                            // testState at 0.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The state is set before the request goes out, so a second tap
                                // falls into case 1 and is ignored until onSetResult answers.
                                testState = 1;
                                buzzerDialog = DialogUtils.showLoadingDialogWithResource(getContext(), true, R.string.buzzer_activating);
                                // The outcome comes back through onSetResult with command 26.
                                accSetEngine.operateDoorLock(1, "");
                            }
                        });
                return;
            }
            case 1: {//不允许操作
                return;
            }
            case 2://开启状态点击关闭
                // testState stays 2 until a successful result sets it to 0, so each further tap
                // sends another stop request.
                accSetEngine.operateDoorLock(2, "");
                //操作成功前停留开启状态
                break;
            default:
                return;
        }

    }

    @Override
    protected void initView() {
        deviceManager = DeviceManager.getInstance();

        // Rounds buzzer_last up to a multiple of 10 and writes it back into deviceItem. For
        // example, 25 becomes 30, while 40 stays 40.
        if (deviceItem.buzzer_last % 10 != 0)
            deviceItem.buzzer_last = (deviceItem.buzzer_last / 10 + 1) * 10;

        scrollView = (ScrollView) findView(R.id.scroll_view);
        bgImage = (ImageView) findView(R.id.iv_bg);
        triggerDeviceItem = (TextTextItemView) findView(R.id.ittav_trigger_device);
        buzzingLastForItem = (TextTextItemView) findView(R.id.ittv_buzzing_last_for);
        testBuzzerContainer = findView(R.id.ctv_test_buzzer_container);
        testBuzzerButton = (LoadingBtn) findView(R.id.ctv_test_buzzer);
        numberPickerContainer = (LinearLayout) findView(R.id.number_picker_container);
        durationPicker = (NumberPicker) findView(R.id.number_picker);
        cancelView = findView(R.id.cancel);
        confirmView = findView(R.id.confirm);
        activateTips = (TextView) findView(R.id.buzzer_activate_tips);

        //设置正确的图片宽高比
        ViewGroup.LayoutParams layoutParams = bgImage.getLayoutParams();
        // Keeps a 640:478 aspect ratio; for example, a 1080-pixel-wide screen gives 1080 * 478 /
        // 640 = 806.6, which is truncated to 806.
        layoutParams.height = (int) (DisplayUtil.getScreenWidth(getContext()) * 478 / 640.0);
        bgImage.setLayoutParams(layoutParams);

        bindClickListeners();

        // The picker stays hidden until the duration row is tapped.
        numberPickerContainer.setVisibility(View.GONE);
        for (int i = 0; i < 12; i++) {//设置数字选择器
            displayValues[i] = String.valueOf((i + 1) * 10);
        }
        durationPicker.setDisplayedValues(displayValues);
        durationPicker.setMinValue(0);
        durationPicker.setMaxValue(11);
        // Converts the stored duration to a picker index; for example, 30 gives 30 / 10 - 1 = 2,
        // which shows "30".
        durationPicker.setValue(deviceItem.buzzer_last / 10 - 1);
        // Only updates the row text as the wheel moves; buzzingLastFor stays unchanged until
        // confirm is tapped.
        durationPicker.setOnValueChangedListener((picker, oldVal, newVal) -> buzzingLastForItem.setValueText(
                getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, displayValues[durationPicker.getValue()])
        ));

        buzzingLastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, String.valueOf(deviceItem.buzzer_last)));
        buzzingLastFor = deviceItem.buzzer_last;
    }

    private void bindClickListeners() {
        triggerDeviceItem.setOnClickListener(this);
        buzzingLastForItem.setOnClickListener(this);
        testBuzzerButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ittav_trigger_device) {
            startFragment(TriggerDeviceFragment.newInstance(deviceItem));

        } else if (id == R.id.ittv_buzzing_last_for) {
            // While picking, the value is shown in the accent color; cancel or the save callback
            // sets it back to gray.
            buzzingLastForItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_accent));
            testBuzzerContainer.setVisibility(View.GONE);
            numberPickerContainer.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after this click is handled, once the newly visible picker
            // can take part in layout.
            new Handler(Looper.getMainLooper()).post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
        } else if (id == R.id.ctv_test_buzzer) {
            testBuzzer();

        } else if (id == R.id.cancel) {
            numberPickerContainer.setVisibility(View.GONE);
            testBuzzerContainer.setVisibility(View.VISIBLE);
            // The picker keeps its current position; only the text goes back to the confirmed
            // value.
            buzzingLastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, String.valueOf(buzzingLastFor)));
            buzzingLastForItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_gray));
        } else if (id == R.id.confirm) {
            numberPickerContainer.setVisibility(View.GONE);
            testBuzzerContainer.setVisibility(View.VISIBLE);
            buzzingLastForItem.setValueText(
                    getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, displayValues[durationPicker.getValue()]));

            // Parsed from the label, so index 5 gives "60" and then 60.
            buzzingLastFor = Integer.parseInt(displayValues[durationPicker.getValue()]);
            saveBuzzingLastFor();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getArguments().getSerializable("device_item");
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        accSetEngine.setCallback(this);
    }


    @Override
    public void onDestroy() {
        // A test that is pending or running is sent a stop before the engine is destroyed.
        if (testState != 0) {
            accSetEngine.operateDoorLock(2, "");
        }
        accSetEngine.destroy();
        accSetEngine = null;
        super.onDestroy();
    }

    private void saveBuzzingLastFor() {
        // Closed in the update callback, or by any onSetResult call, whichever comes first.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        // Saves buzzingLastFor as "buzzer_last"; the result code chooses which toast to show.
        deviceManager.updateDeviceSetting(deviceItem, "buzzer_last",
                buzzingLastFor, result -> {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    if (ErrorCodes.isSuccess(result)) {
                        AppUtils.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtils.showShortToastRes(R.string.errcode_100100107);
                    }
                    // Runs whatever the result, ending the picker's accent highlight.
                    buzzingLastForItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_gray));
                });
    }

    @Override
    public void onSetResult(int command, boolean isSet, String result) {
        // Dismisses the dialog for any command, including those other than 26.
        if (loadingDialog != null) loadingDialog.dismiss();
        // 26: 蜂鸣器开关命令
        if (command == 26) {
            // A failure on the start request puts the state back to 0. A failed stop leaves it
            // running.
            if (!isSet) {
                if (testState == 1) testState = 0;
                // Dismissed after any failure, whether from a start request or a stop request.
                if (buzzerDialog != null)
                    buzzerDialog.dismiss();
                AppUtils.showShortToastRes(R.string.errcode_100100107);
                return;
            }
            // A success while pending means the buzzer has started: the tip is shown, the button
            // becomes a stop button with an orange background, and the waiting dialog closes.
            if (testState == 1) {
                testState = 2;
                activateTips.setVisibility(View.VISIBLE);
                testBuzzerButton.setText(R.string.txt_btn_stop_the_buzzer);
                testBuzzerButton.setBackground(getResources().getDrawable(R.drawable.item_click_selector_orange_gray_with_radius));
                if (buzzerDialog != null) {
                    buzzerDialog.dismiss();
                }
                return;
            }
            // A success while running means the buzzer has stopped. A success that arrives with
            // testState already 0, such as after the back-press dialog reset it, matches neither
            // case and changes nothing.
            if (testState == 2) {
                testState = 0;
                activateTips.setVisibility(View.INVISIBLE);
                testBuzzerButton.setText(R.string.txt_setting_test_buzzer);
                testBuzzerButton.setBackground(getResources().getDrawable(R.drawable.item_click_selector_accent_gray_with_radius));
                return;
            }
        }
    }

    @Override
    public boolean onBackPressed() {//返回按钮点击，测试中弹窗确认退出
        // Returning true consumes the back press while a test is pending or running, so leaving
        // requires the dialog's confirmation.
        if (testState != 0) {
            DialogUtils.showResourceDialog(getContext(), R.string.confirm_to_exit,
                    R.string.cancel, R.string.ok, true, (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Sends the stop and sets testState to 0 at once, without waiting for
                            // onSetResult.
                            accSetEngine.operateDoorLock(2, "");
                            testState = 0;
                            // Pops this fragment when the back stack holds more than one entry;
                            // otherwise the whole activity is finished.
                            if (getParentFragmentManager().getBackStackEntryCount()
                                    > 1) {
                                popFragment();
                                return;
                            }
                            finishActivity();
                        }
                    });
            return true;
        } else {
            return super.onBackPressed();
        }
    }
}
