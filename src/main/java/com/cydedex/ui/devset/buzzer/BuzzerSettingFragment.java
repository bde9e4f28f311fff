/*
 * Screen for a buzzer device that lets the user pick how long buzzing lasts, saves it through
 * DeviceMgr, opens the trigger-device list, and test-fires the buzzer. A BuzzerClientController
 * created in onCreate sends open and stop commands, and its results come back through
 * onEventCallback. buzzer_state tracks the test run: idle, waiting for the open result, then
 * running until a stop succeeds. Leaving the screen stops a running buzzer first, through the back
 * dialog or onDestroy, and onDestroy also releases the channel handle.
 */
package com.cydedex.ui.devset.buzzer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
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

import com.libcore.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.RepeaterItem;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.StandardFragment;

@SuppressLint("ValidFragment")
public class BuzzerSettingFragment extends StandardFragment implements View.OnClickListener, BuzzerClientController.BuzzerClientCallback {
    protected RepeaterItem mDeviceItem;
    private DeviceMgr mDeviceMgr;
    private Dialog mLoadingDlg = null;
    private ImageView mIvBg;
    private TextTextItemView mItemTriggerDevice;
    private TextTextItemView mItemBuzzingLastFor;
    private LoadingBtn mBtnTestBuzzer;
    private View mBtnTestBuzzerContainer;
    private NumberPicker mNumberPicker;
    private LinearLayout mNumberPickerContainer;
    private ScrollView mScrollView;
    private View cancel, confirm;
    /**
     * Last confirmed duration; cancel restores the label from it while the picker shows a
     * candidate.
     */
    private int mBuzzerLast = 0;
    /**
     * Picker labels "10" to "120"; index i shows (i + 1) * 10.
     */
    private String[] numberPickerValues = new String[12];

    private TextView mActivateTips;
    private BuzzerClientController mClientController;

    private static final int BUZZER_STATE_NOT_ACTICATED = 0;
    private static final int BUZZER_STATE_ACTICATING = 1;
    private static final int BUZZER_STATE_ACTIVATED = 2;
    /**
     * Open and stop both report Z_OPRATE_BUZZER_OK, so this state tells the two results apart.
     */
    private int buzzer_state = BUZZER_STATE_NOT_ACTICATED;
    private ProgressDialog progressDialog;

    public static BuzzerSettingFragment getInstance(DeviceItem deviceItem) {
        BuzzerSettingFragment fragment = new BuzzerSettingFragment();
        Bundle data = new Bundle();
        data.putSerializable("device_item", deviceItem);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceItem = (RepeaterItem) getArguments().getSerializable("device_item");
        // The controller gets this fragment as its callback, so channel results arrive in
        // onEventCallback.
        mClientController = new BuzzerClientController(mDeviceItem.physical_id,this);
        mClientController.initClientHandle();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_buzzer_setting, null);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        mDeviceMgr = DeviceMgr.getCurrInstance();
        // Rounds the stored duration up to a multiple of 10 so it matches a picker step, e.g. 35
        // -> (3 + 1) * 10 = 40, while 40 stays 40.
        if (mDeviceItem.buzzer_last % 10 != 0) {
            mDeviceItem.buzzer_last = (mDeviceItem.buzzer_last / 10 + 1) * 10;
        }

        mScrollView = root.findViewById(R.id.scroll_view);
        mIvBg = root.findViewById(R.id.iv_bg);

        mItemTriggerDevice = root.findViewById(R.id.ittav_trigger_device);
        mItemBuzzingLastFor = root.findViewById(R.id.ittv_buzzing_last_for);

        mBtnTestBuzzerContainer = root.findViewById(R.id.ctv_test_buzzer_container);
        mBtnTestBuzzer = root.findViewById(R.id.ctv_test_buzzer);

        mNumberPickerContainer = root.findViewById(R.id.number_picker_container);
        mNumberPicker = root.findViewById(R.id.number_picker);
        cancel = root.findViewById(R.id.cancel);
        confirm = root.findViewById(R.id.confirm);
        mActivateTips = root.findViewById(R.id.buzzer_activate_tips);

        ViewGroup.LayoutParams lp = mIvBg.getLayoutParams();
        // Keeps the background at a 640:478 aspect ratio, e.g. a 1080 px wide screen gives 1080 *
        // 478 / 640.0 = 806.625, truncated to 806.
        lp.height = (int) (ScreenUtil.getScreenWidth(getContext()) * 478 / 640.0);
        mIvBg.setLayoutParams(lp);


        this.initListeners();

        mNumberPickerContainer.setVisibility(View.GONE);
        for(int i = 0; i < 12; i++) {
            numberPickerValues[i] = String.valueOf((i + 1) * 10);
        }
        mNumberPicker.setDisplayedValues(numberPickerValues);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setMaxValue(11);
        // Maps the duration back to a picker index, e.g. 40 -> 3, the slot labelled "40"; this
        // relies on the rounding above.
        mNumberPicker.setValue(mDeviceItem.buzzer_last/10 - 1);
        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only previews the choice in the label; mBuzzerLast and the server keep the old
                // value until confirm.
                mItemBuzzingLastFor.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, numberPickerValues[mNumberPicker.getValue()]));
            }
        });

        mItemBuzzingLastFor.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, mDeviceItem.buzzer_last));
        mBuzzerLast = mDeviceItem.buzzer_last;
    }

    private void initListeners() {
        mItemTriggerDevice.setOnClickListener(this);
        mItemBuzzingLastFor.setOnClickListener(this);
        mBtnTestBuzzer.setOnClickListener(this);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_buzzer_setting_title);
    }

    @Override
    public boolean onBackPressed() {
        boolean ret;
        // Only idle lets back proceed; otherwise the press is consumed and a dialog asks first, so
        // the buzzer is not left running after the screen closes.
        if (buzzer_state == BUZZER_STATE_NOT_ACTICATED) {
            ret = super.onBackPressed();
        } else {
            ret = true;
            DlgHelper.show(getContext(), R.string.confirm_to_exit, R.string.cancel, R.string.ok, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // State is reset before finishing so onDestroy does not send a second
                        // stop.
                        mClientController.stopBuzzer();
                        buzzer_state = BUZZER_STATE_NOT_ACTICATED;
                        BuzzerSettingFragment.this.finishFragment();
                    }
                }
            });
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ittav_trigger_device:
                startFragment(TriggerDevicesListFragment.getInstance(mDeviceItem));
                break;
            case R.id.ittv_buzzing_last_for:
                mItemBuzzingLastFor.getValueView().setTextColor(getResources().getColor(R.color.text_color_accent));
                mBtnTestBuzzerContainer.setVisibility(View.GONE);
                mNumberPickerContainer.setVisibility(View.VISIBLE);
                // Posted so the scroll runs after the newly visible picker has been laid out;
                // scrolling at once would use the old content height.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                break;
            case R.id.cancel:
                mNumberPickerContainer.setVisibility(View.GONE);
                mBtnTestBuzzerContainer.setVisibility(View.VISIBLE);
                mItemBuzzingLastFor.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, mBuzzerLast));
                mItemBuzzingLastFor.getValueView().setTextColor(getResources().getColor(R.color.text_color_gray));
                break;
            case R.id.confirm:
                mNumberPickerContainer.setVisibility(View.GONE);
                mBtnTestBuzzerContainer.setVisibility(View.VISIBLE);
                mItemBuzzingLastFor.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, numberPickerValues[mNumberPicker.getValue()]));
                // The label text is parsed back to seconds, e.g. index 5 -> "60" -> 60, before it
                // is sent to the server.
                mBuzzerLast = Integer.parseInt(numberPickerValues[mNumberPicker.getValue()]);
                modifyBuzzerLastTime();
                break;
            case R.id.ctv_test_buzzer:
                doBuzzerButtonAction();
                break;
            default:
        }
    }

    private void showProgressDlg() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.buzzer_activating));
        // Not cancelable, so the dialog stays until onEventCallback dismisses it on success or
        // failure.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void modifyBuzzerLastTime() {
        mLoadingDlg = DlgHelper.showLoadingDlg(getActivity());
        // Sends the new buzzer_last for this device; the result only picks which toast to show.
        mDeviceMgr.modifyDevice(mDeviceItem.physical_id, "buzzer_last", mBuzzerLast, new HttpResult.OnCommonListener() {
            @Override
            public void onResult(int status) {
                if (mLoadingDlg != null) {
                    mLoadingDlg.dismiss();
                }

                if (NetUtil.IsSuccess(status)) {
                    UIHelper.showToast(getActivity(), R.string.errcode_100100074);
                } else {
                    UIHelper.showToast(getActivity(), R.string.errcode_100100107);
                }

                // Runs on both outcomes, returning the label from the accent colour set when the
                // picker opened.
                mItemBuzzingLastFor.getValueView().setTextColor(getResources().getColor(R.color.text_color_gray));
            }
        });
    }

    @Override
    public void onDestroy() {
        // A buzzer that is running or still opening is stopped before the handle is released,
        // since stopBuzzer needs that handle.
        if (buzzer_state != BUZZER_STATE_NOT_ACTICATED)
            mClientController.stopBuzzer();
        mClientController.destroyHandle();
        super.onDestroy();
    }

    @Override
    public void onEventCallback(ZEventCode nCode, String object) {
        if (mLoadingDlg != null) {
            mLoadingDlg.dismiss();
        }

        switch (nCode) {
            // On ACTIVATING this confirms the open: show the tips, turn the button into a stop
            // control and close the progress dialog. On ACTIVATED it confirms the stop and
            // restores the idle look. In any other state the result is ignored.
            case Z_OPRATE_BUZZER_OK:
                if (buzzer_state == BUZZER_STATE_ACTICATING) {
                    buzzer_state = BUZZER_STATE_ACTIVATED;
                    mActivateTips.setVisibility(View.VISIBLE);
                    mBtnTestBuzzer.setText(R.string.txt_btn_stop_the_buzzer);
                    mBtnTestBuzzer.setBackground(getResources().getDrawable(R.drawable.item_click_selector_orange_gray_with_radius));
                    progressDialog.dismiss();
                } else if (buzzer_state == BUZZER_STATE_ACTIVATED) {    //停止蜂鸣器
                    buzzer_state = BUZZER_STATE_NOT_ACTICATED;
                    mActivateTips.setVisibility(View.INVISIBLE);
                    mBtnTestBuzzer.setText(R.string.txt_setting_test_buzzer);
                    mBtnTestBuzzer.setBackground(getResources().getDrawable(R.drawable.item_click_selector_accent_gray_with_radius));
                }
                break;
            case Z_OPRATE_BUZZER_FAILED:
                // A failed open goes back to NOT_ACTICATED. A failed stop leaves it ACTIVATED.
                if (buzzer_state == BUZZER_STATE_ACTICATING) buzzer_state = BUZZER_STATE_NOT_ACTICATED;
                // Dismissed on any failure, which relies on showProgressDlg having run at least
                // once before a command could fail.
                progressDialog.dismiss();
                UIHelper.showToast(getActivity(), R.string.errcode_100100107);
                break;
        }
    }

    private void doBuzzerButtonAction() {
        // While ACTIVATING the tap matches no case, so a second open cannot be sent before the
        // first answers.
        switch (buzzer_state) {
            case BUZZER_STATE_ACTIVATED:
                mClientController.stopBuzzer();
                break;
            case BUZZER_STATE_NOT_ACTICATED:
                DlgHelper.show(getContext(), R.string.txt_buzzer_dialog_content, R.string.cancel, R.string.ok, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // State is set before the command goes out, so the OK result finds
                            // ACTIVATING and is read as an open.
                            buzzer_state = BUZZER_STATE_ACTICATING;
                            showProgressDlg();
                            mClientController.openBuzzer();
                        }
                    }
                });
                break;
        }
    }

}
