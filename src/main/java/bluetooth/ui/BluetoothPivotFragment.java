/*
 * Shows a hint animation of a hand tapping a tip image and, on request, readies the device from
 * the arguments and opens the system Bluetooth settings. A single-thread scheduler posts message 1
 * to the handler after 1 s and then 2 s after each post. Each message plays four hand moves in
 * sequence, and onAnimationEnd swaps the tip image between pressed and normal. Tapping the setting
 * text, or double-tapping near the centre top of the tip image, runs searchDevice. It checks that
 * the device is online on the local network, and startPivot then asks the device to start LAN
 * setting. Both network callbacks return early once the fragment is no longer valid.
 */
package bluetooth.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;
import app.util2.LanDeviceSearch;

@SuppressLint("ValidFragment")
public class BluetoothPivotFragment extends BaseFragment implements Animator.AnimatorListener {
    private TextView settingText;
    private ImageView tipImage,handImage;
    private ObjectAnimator slideDownAnimator,slideUpAnimator,tipDownAnimator,tipUpAnimator;
    /**
     * Milliseconds: the first hint waits 1000, and 2000 separate the end of one post from the
     * start of the next.
     */
    private final long hintInitialDelay = 1000,hintPeriod = 2000;

    /**
     * Hand travel along Y in pixels: it slides from 70 down to 100 and taps down to 90.
     */
    private int startY = 70,endY = 100;
    private DeviceItem deviceItem = null;
    private LanDeviceSearch api = null;
    /**
     * Blocks a second search while a device check is pending; it is cleared when the callback runs
     * on a valid fragment.
     */
    private boolean requesting = false;
    private Dialog loadingDialog;
    /**
     * Time of the last touch-down on the tip image, used for the 1000 ms double-tap window.
     */
    private long lastTipClickTime = 0;

    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Runs on the scheduler thread, so it only posts message 1 and leaves the view work to the
     * handler.
     */
    private TimerTask hintTask = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    /**
     * Passes the item through the arguments bundle under device_item, which onCreate reads back.
     */
    public static BluetoothPivotFragment newInstance(DeviceItem item) {
        BluetoothPivotFragment f = new BluetoothPivotFragment();
        Bundle b = new Bundle();
        b.putSerializable("device_item", item);
        f.setArguments(b);
        return f;
    }

    /**
     * Cancels the loading dialog before leaving for the system Bluetooth settings screen.
     */
    private void openBluetoothSettings() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * The four moves take 900 ms in all: down 400 ms from 70 to 100, tap 50 ms to 90, back 50 ms
     * to 100, then up 400 ms to 70. Each move reports to this fragment, so onAnimationEnd can swap
     * the tip image.
     */
    private void initAnimators(){
        slideDownAnimator = ObjectAnimator.ofFloat(handImage, "translationY",startY,endY).setDuration(400);
        tipDownAnimator = ObjectAnimator.ofFloat(handImage, "translationY",endY,endY-10).setDuration(50);
        tipUpAnimator = ObjectAnimator.ofFloat(handImage, "translationY",endY-10,endY).setDuration(50);
        slideUpAnimator = ObjectAnimator.ofFloat(handImage, "translationY",endY,startY).setDuration(400);

        slideDownAnimator.addListener(this);
        tipDownAnimator.addListener(this);
        tipUpAnimator.addListener(this);
        slideUpAnimator.addListener(this);
    }

    /**
     * Second step, called only once the device is found online; it reuses the open loading dialog
     * and changes its text.
     */
    private void startPivot() {
        if (loadingDialog != null) {
            TextView txt = loadingDialog.findViewById(R.id.tv_message);
            txt.setText(R.string.txt_bluetooth_starting_device);
        }

        api = new LanDeviceSearch();
        api.startLanSetting(deviceItem.physical_id, new LanDeviceSearch.JsonResultListener() {
            @Override
            public void onJsonResponse(int result, JSONObject jsonObject) {
                if (!isFragmentValid()){
                    return;
                }
                if (ErrorCodes.isSuccess(result)){
                    // On success the hint stops and the hand is hidden before the screen switches
                    // to settings.
                    stopHintTimer();
                    handImage.setVisibility(View.GONE);
                    openBluetoothSettings();
                }else {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }
                    AppUtils.showShortToast(getString(R.string.txt_start_pivot_bluetooth_failed, deviceItem.device_name));
                }
            }
        });
    }

    private void startHintTimer(){

        // Creates one executor per start; stopHintTimer shuts it down and clears the field, so the
        // next call builds a new one.
        if (scheduler == null){
            scheduler = new ScheduledThreadPoolExecutor(1);
        }
        if (scheduler != null){

            scheduler.scheduleWithFixedDelay(hintTask,hintInitialDelay,hintPeriod, TimeUnit.MILLISECONDS);
        }
    }

    private void stopHintTimer(){

        if (scheduler != null){
            // shutdownNow cancels the repeating run, and the field is cleared so startHintTimer
            // creates a fresh executor.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * First step: shows the loading dialog and asks whether the device is online on the local
     * network, allowing only one check at a time.
     */
    protected void searchDevice(){
        if (!requesting){
            requesting = true;

            loadingDialog = DialogUtils.showLoadingDialogRes(getContext(),
                    R.string.txt_bluetooth_finding_device);

            api = new LanDeviceSearch();
            api.checkDeviceInList(deviceItem.physical_id, new LanDeviceSearch.StatusListener() {
                @Override
                public void onStatusChanged(int result, boolean isOnline) {
                    if (!isFragmentValid()){
                        return;
                    }
                    requesting = false;
                    // A failed check and an offline device both lead to the same not-in-LAN
                    // message.
                    if (ErrorCodes.isSuccess(result)&&isOnline){
                        //start
                        startPivot();
                    }else {
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                        DialogUtils.showResourceMessageDialog(getContext(), R.string.txt_not_in_lan, R.string.ok);
                    }
                }
            });
        }
    }

    @Override
    protected void setupTitle(Bundle args) {
        setTitle(R.string.title_devset_povit_bluetooth);
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        // The search steps use this item's physical_id and device_name.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Ends the repeating hint posts together with the views they animate.
        stopHintTimer();
    }

    @Override
    protected void bindViews() {
        // Screen width sets the hand's horizontal position and the centre of the double-tap
        // region.
        final int screenWidth = DisplayUtil.getScreenWidth(activity);
        settingText = (TextView) findView(R.id.tv_bluetooth_setting);
        settingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDevice();
            }
        });

        tipImage = (ImageView) findView(R.id.iv_bluetooth_tip);
        tipImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int[] location = new int[2];
                v.getLocationInWindow(location);

                int eventAction = event.getAction();
                // Only the view's X offset in the window is added, so x is in window coordinates
                // while y stays relative to the view's top.
                float x = location[0] + event.getX();
                float y = event.getY();

                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        long currentTime = System.currentTimeMillis();
                        // A second touch-down within 1000 ms counts as a double tap if it lands
                        // within 250 px either side of the screen centre and in the top 250 px of
                        // the view. For example, with a 1080 px screen and x at 700, 540 - 700 =
                        // -160, which is inside the range.
                        if (currentTime - lastTipClickTime < 1000){
                            if (screenWidth / 2 - x > -250 && screenWidth / 2 - x < 250 && y > 0 && y < 250){

                                // double click
                                searchDevice();
                            }
                        }
                        // Every touch-down updates the time, so three quick taps call searchDevice
                        // twice, and requesting ignores the second call while the first check is
                        // pending.
                        lastTipClickTime = currentTime;
                        break;
                }

                // Returning false lets the view's own touch handling run as well.
                return false;
            }
        });
        handImage = (ImageView) findView(R.id.iv_bluetooth_hand);
        // Places the hand at the horizontal centre; the animators then drive its translationY
        // between 70 and 100.
        handImage.setX(screenWidth/2);
        handImage.setY(startY);

        initAnimators();
        // Starts only after the animators exist, because the first message plays them.
        startHintTimer();
    }

    private final Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Each message builds a new AnimatorSet over the same four animators and plays
                    // them one after another.
                    AnimatorSet animatorSet = new AnimatorSet();

                    animatorSet.playSequentially(slideDownAnimator,tipDownAnimator,tipUpAnimator,slideUpAnimator);
                    animatorSet.start();
                    break;
            }
        }
    };

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The tip shows pressed after the slide down and after the return from the tap, and normal
        // after the tap down and after the slide up.
        if (animation.equals(slideDownAnimator)||animation.equals(tipUpAnimator)){
            tipImage.setImageResource(R.drawable.devset_bluetooth_tip_clicked);
        }else if (animation.equals(tipDownAnimator)||animation.equals(slideUpAnimator)){
            tipImage.setImageResource(R.drawable.devset_bluetooth_tip_normal);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent, so layout parameters from the root element are not applied.
        return inflater.inflate(R.layout.fragment_set_bluetooth_pivot, null);
    }
}
