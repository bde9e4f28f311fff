/*
 * Runs a buzzer test for one accessory through a three-step state: 0 idle, 1 waiting for the hub
 * to confirm a start, 2 sounding. A tap on the test button asks for confirmation, sets state 1,
 * shows a blocking progress dialog and sends command 3 through the engine. The engine reports back
 * through onSetResult, where result 26 moves the state on, swaps the button text and colour and,
 * on entering state 2, arms a timer of 5000 that calls toggleBuzzer to send stop command 5. Back
 * presses and onDestroy send command 5 whenever state is not 0. Event 10 updates the shown
 * duration and accessItem.buzzer_last.
 */
package app.lanravan.trigger;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;

import app.navigation.EventMessage;
import app.util2.AppUtils;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;

public class BuzzerTestFragment extends BaseFragment implements View.OnClickListener, DeviceAccSetEngine.SetResultCallback {

    private LoadingBtn mTestButton;

    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private TextTextItemView triggerDeviceItem;
    private TextTextItemView buzzingLastForItem;

    /**
     * Written by the confirm dialog, onSetResult and onBackPressed; read by toggleBuzzer,
     * onBackPressed and onDestroy to decide whether a stop command is still owed.
     */
    private int state = 0;// 0 初始状态 ， 1 开启击打器中 ，2 已开启击打器，点击后可关闭取消
    private DeviceAccSetEngine accSetEngine;

    /**
     * Holds the automatic stop armed in onSetResult; it is cancelled before every manual stop so
     * it cannot call toggleBuzzer a second time.
     */
    private CountdownTimer timer;
    /**
     * Created only in showProgressDialog and dismissed only in onSetResult.
     */
    private ProgressDialog progressDialog;

    private View rootView;

    public BuzzerTestFragment() {
    }

    /**
     * The two keys must match the ones onCreate reads back with serializeFromArguments.
     */
    public static BuzzerTestFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        BuzzerTestFragment fragment = new BuzzerTestFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");
        // The engine is bound to the hub's physical_id, while every command names
        // accessItem.physical_id. Replies come back through onSetResult.
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        accSetEngine.setCallback(this);
        timer = new CountdownTimer();

    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(AppResources.layout.fragment_sound_light_alarm, null);
        return rootView;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void initView() {
        mTestButton = (LoadingBtn) findView(AppResources.id.ctv_test_buzzer);
        triggerDeviceItem = (TextTextItemView) findView(AppResources.id.ittav_trigger_device);
        buzzingLastForItem = (TextTextItemView) findView(AppResources.id.ittv_buzzing_last_for);

        triggerDeviceItem.setOnClickListener(this);
        buzzingLastForItem.setOnClickListener(this);
        mTestButton.setOnClickListener(this);

        // buzzer_last is turned into a string for the format, e.g. 30 becomes "30".
        String lasttime = getResources().getString(AppResources.string.txt_settting_buzzing_last_for_default_time, accessItem.buzzer_last + "");
        buzzingLastForItem.setValueText(lasttime);

        Button btn_DoorbellBtn = (Button) findView(AppResources.id.btn_test_doorbell);
        btn_DoorbellBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends command 4 to the accessory without touching state; onSetResult handles
                // only result 26, so the button is not changed by this test.
                accSetEngine.operateDoorLock(4, accessItem.physical_id);
            }
        });


    }

    /**
     * Only result 26 is handled. With moved true, state 1 becomes 2 (buzzer on) and state 2
     * becomes 0 (buzzer off); any other state is left as it is. With moved false the fragment
     * returns to state 0, closes the progress dialog and shows an error toast.
     */
    @Override
    public void onSetResult(int result, boolean moved, String event_id) {
        if (result == 26) {
            if (moved) {
                if (state == 1) {
                    state = 2;
                    mTestButton.setText(AppResources.string.sound_light_stop_buzzer);
                    mTestButton.setBackground(getResources().getDrawable(AppResources.drawable.item_click_selector_orange_gray_with_radius));
                    progressDialog.dismiss();
                    // Since state is already 2 when the timer fires, toggleBuzzer takes its stop
                    // branch: timer fires, command 5 is sent, the next reply 26 with moved true
                    // brings state back to 0.
                    timer.addTimer(new CountdownTimer.TimerCallback() {
                        @Override
                        public void onTimer(int timer_id) {
                            toggleBuzzer();
                        }
                    }, 5000);
                } else if (state == 2) {
                    // Stop confirmed; the button offers activation again.
                    state = 0;
                    mTestButton.setText(AppResources.string.sound_light_activate_buzzer);
                    mTestButton.setBackground(getResources().getDrawable(AppResources.drawable.item_click_selector_accent_gray_with_radius));
                }
            } else {
                // Failure in any state resets to idle.
                state = 0;
                mTestButton.setText(AppResources.string.sound_light_activate_buzzer);
                mTestButton.setBackground(getResources().getDrawable(AppResources.drawable.item_click_selector_accent_gray_with_radius));
                progressDialog.dismiss();
                AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
            }
        }
    }

    @Override
    public boolean hasTitleBar() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Routes clicks from the three views wired in initView by their view id.
        int id = view.getId();
        if (id == AppResources.id.ittav_trigger_device) {
            // 跳到触发设备页
            Fragment fragment = TriggerDevicesFragment.newInstance(deviceItem, accessItem);
            startFragment(fragment);
        } else if (id == AppResources.id.ittv_buzzing_last_for) {
            // 跳到选择蜂鸣时长页
            Fragment fragment = BuzzerTimeFragment.newInstance(deviceItem, accessItem);
            startFragment(fragment);
        } else if (id == AppResources.id.ctv_test_buzzer) {
            // 测试蜂鸣
            toggleBuzzer();
        }
    }

    @Override
    protected void initArguments(Bundle args) {

    }

    @Override
    public boolean onBackPressed() {
        // Only the idle state leaves at once; otherwise a confirmation dialog is shown and
        // returning true consumes the back press.
        if (state == 0) {
            return super.onBackPressed();
        } else {
            DialogUtils.showResourceDialog(getContext(), AppResources.string.confirm_to_exit, AppResources.string.cancel, AppResources.string.ok, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // state is set to 0 right after the stop command, so onDestroy will not
                        // send command 5 a second time.
                        accSetEngine.operateDoorLock(5, accessItem.physical_id);
                        state = 0;
                        timer.cancelAll();
                        // Pops this page when other back stack entries exist; with one or none the
                        // whole activity is closed.
                        if (getParentFragmentManager().getBackStackEntryCount() > 1) {
                            popFragment();
                        } else {
                            finishActivity();
                        }
                    }
                }
            });
            return true;
        }
    }

    @Override
    protected void onEvent(EventMessage msgEvent) {
        super.onEvent(msgEvent);
        switch (msgEvent.what) {
            case 10:
                // 获取蜂鸣时长
                String time = (String) msgEvent.obj;
                String lasttime = getResources().getString(AppResources.string.txt_settting_buzzing_last_for_default_time, time);
                buzzingLastForItem.setValueText(lasttime);
                // time must be a decimal string such as "40", the form BuzzerTimeFragment sends
                // with event 10.
                accessItem.buzzer_last = Integer.valueOf(time);
                AppUtils.showShortToastRes(AppResources.string.errcode_100100074);
                break;
            default:
                break;
        }
    }


    @Override
    public void onDestroy() {
        // A buzzer that is starting or sounding is told to stop before the engine is torn down.
        if (state != 0) {
            accSetEngine.operateDoorLock(5, accessItem.physical_id);
        }
        accSetEngine.destroy();
        accSetEngine = null;
        // The timer is cancelled before being cleared so a pending automatic stop cannot reach
        // toggleBuzzer after the engine is gone.
        timer.cancelAll();
        timer = null;
        super.onDestroy();
    }


    // 开启或关闭蜂鸣器
    private void toggleBuzzer() {
        // Case 0 sets state to 1 only when the positive button is pressed, and before the start
        // command is sent; case 2 keeps state at 2 until the stop reply arrives in onSetResult.
        switch (state) {
            case 0:
                DialogUtils.showResourceDialog(getContext(), AppResources.string.sound_light_dialog_activate_buzzer, AppResources.string.cancel, AppResources.string.ok, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            state = 1;
                            showProgressDialog();
                            accSetEngine.operateDoorLock(3, accessItem.physical_id);
                        }
                    }
                });
                break;
            case 2:
                timer.cancelAll();
                accSetEngine.operateDoorLock(5, accessItem.physical_id);
                break;
        }
    }

    /**
     * The dialog cannot be cancelled by the user; onSetResult is the only place that dismisses it.
     */
    private void showProgressDialog() {
        // A new dialog is built on each call and replaces the previous reference.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(AppResources.string.buzzer_activating));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
