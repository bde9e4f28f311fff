package com.cydedex.ui.devset;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import account.DeviceManager;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.FourButtonsView;

import app.api.MomentCallbacks;
import app.http.ErrorCodes;

/**
 * Fragment for selecting motion clip (recording) length.
 * <p>
 * Allows the user to choose between unlimited recording and custom fixed durations
 * (15s, 30s, 60s, or 90s). Changes update the device's alarm_record_duration setting.
 * </p>
 */
public class MotionClipLengthFragment extends BaseFragment implements FourButtonsView.OnButtonClickListener, View.OnClickListener {

    private FourButtonsView lengthButtons;
    private TextView unlimitedView;
    private TextView customView;
    private TextView tipsView;
    private LinearLayout lenLayout;

    private DeviceItem deviceItem;
    private Dialog progressDialog = null;

    /**
     * Compared against each tapped option so a request is sent only when the length actually
     * changes; it is overwritten from the device in initData.
     */
    private int currentLength = 15; // Default value

    /**
     * Updates the length selection buttons to reflect the given length.
     *
     * @param length The length in seconds (15, 30, 60 or 90)
     * @return The selected button position
     */
    private int selectLengthButton(int length) {
        // Maps seconds to button position 0..3. Any value other than 30, 60 or 90, including 15,
        // selects position 0, so an unexpected stored duration shows as 15s.
        switch (length) {
            case 30:
                lengthButtons.setPosition(1);
                return 1;
            case 60:
                lengthButtons.setPosition(2);
                return 2;
            case 90:
                lengthButtons.setPosition(3);
                return 3;
            case 15:
            default:
                lengthButtons.setPosition(0);
                return 0;
        }
    }

    /**
     * Factory method to create a new instance of MotionClipLengthFragment.
     *
     * @param deviceItem The device item to configure
     * @return A new instance of MotionClipLengthFragment
     */
    public static MotionClipLengthFragment newInstance(DeviceItem deviceItem) {
        MotionClipLengthFragment fragment = new MotionClipLengthFragment();
        Bundle args = new Bundle();
        // Stored under "device_item"; onCreate reads it back with the same key.
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initializes the view components and sets up the UI.
     */
    private void initPageViews() {
        setTitle(R.string.txt_setting_item_new_motion_clip_length);
        lengthButtons = (FourButtonsView) view(R.id.tbv_sound_detection_sensitivity);
        lengthButtons.setOnButtonClickListener(this);
        unlimitedView = (TextView) view(R.id.tv_unlimited);
        unlimitedView.setOnClickListener(this);
        customView = (TextView) view(R.id.tv_custom);
        customView.setOnClickListener(this);
        tipsView = (TextView) view(R.id.tv_tips);
        lenLayout = (LinearLayout) view(R.id.ll_len);

    }

    /**
     * Updates the UI based on the selected recording mode (Unlimited, Custom, or Cloudless).
     *
     * @param mode The recording mode (0=No Cloud/Unlimited-OFF, 1=Unlimited-ON, 2=Custom)
     */
    private void updateModeUi(int mode){
        // Reset both views first so only the view for the new mode stays highlighted.
        resetButtonColors();
        switch (mode){
            // Cloudless - Unlimited OFF
            case 0:
                unlimitedView.setBackgroundColor(getColor(R.color.gray));
                unlimitedView.setTextColor(Color.WHITE);
                lenLayout.setVisibility(View.GONE);
                tipsView.setText(R.string.txt_motion_clip_len_unlimited_tips_cloudless);
                break;
            // Cloud on - Unlimited ON
            case 1:
                unlimitedView.setBackgroundColor(getColor(R.color.color_accent));
                unlimitedView.setTextColor(Color.WHITE);
                lenLayout.setVisibility(View.GONE);
                tipsView.setText(R.string.txt_motion_clip_len_unlimited_tips);
                break;
            // Cloud on - Custom ON
            case 2:
                customView.setBackgroundColor(getColor(R.color.color_accent));
                customView.setTextColor(Color.WHITE);
                lenLayout.setVisibility(View.VISIBLE);
                tipsView.setText(R.string.txt_motion_clip_len_custom_tips);
                tipsView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void resetButtonColors(){
        unlimitedView.setBackgroundColor(Color.WHITE);
        customView.setBackgroundColor(Color.WHITE);
        unlimitedView.setTextColor(Color.BLACK);
        customView.setTextColor(Color.BLACK);

    }
    /**
     * Initializes the screen from the device's recording duration and cloud status.
     */
    private void initData() {
        currentLength = deviceItem.alarm_record_duration;
        // With if_cvr 0 the cloudless layout is shown and the length buttons stay hidden.
        // Otherwise the screen opens in custom mode with the stored length preselected. Unlimited
        // mode (1) is never chosen here.
        if (deviceItem.if_cvr == 0){
            updateModeUi(0);
        } else {
            updateModeUi(2);
            selectLengthButton(currentLength);
        }
    }

    /**
     * Updates the alarm record duration setting of the device.
     *
     * @param value The duration value in seconds (15/30/60/90)
     */
    public void setAlarmRecordDuration(final int value){
        DeviceManager.getInstance().updateDeviceSetting(deviceItem, "alarm_record_duration", value, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int errCode) {
                // Null when this is called without going through onClick, which is what creates
                // the dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // currentLength changes only on success, so after a failure the same option can be
                // tapped again and will resend.
                if (ErrorCodes.isSuccess(errCode)) {
                    currentLength = value;
                    AppUtils.showCenteredToast("successful ");
                } else {
                    selectLengthButton(currentLength);
                    AppUtils.showCenteredToast("fail");
                }
            }
        });

    }

    @Override
    protected void onInitPage(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(int position) {
        Logger.logDebugMessage("position:" + position);
        int newLen;
        // Inverse of selectLengthButton: positions 0..3 give 15, 30, 60 and 90 seconds. Any other
        // position falls back to 15.
        switch (position){
            case 0:
                newLen = 15;
                break;
            case 1:
                newLen = 30;
                break;
            case 2:
                newLen = 60;
                break;
            case 3:
                newLen = 90;
                break;
            default:
                newLen = 15;
                break;
        }
        // The dialog must exist before the request starts, because the result callback is what
        // dismisses it.
        if (newLen != currentLength){
            progressDialog = DialogUtils.showDefaultLoadingDialog(context);
            setAlarmRecordDuration(newLen);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // Hides the options menu item with id 5 on this screen. If there is no such item,
            // nothing happens.
            MenuItem menuItem = menu.findItem(5);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    protected void initPageAndData() {
        initPageViews();
        initData();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_new_motion_clip_length, container, false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the view state changes here; no setting is sent to the device.
        if (id == R.id.tv_unlimited) {
            // Cloud On, set Unlimited ON(1).
            if (deviceItem.if_cvr == 1) {
                updateModeUi(1);
            } else { // Cloud Off, show tips
                updateModeUi(0);
            }
        } else if (id == R.id.tv_custom) {
            // Custom set only when cloud exist
            if (deviceItem.if_cvr != 0)
                updateModeUi(2);
        }
    }
}
