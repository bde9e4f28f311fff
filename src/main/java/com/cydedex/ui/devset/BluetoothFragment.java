/*
 * Guides the user through turning on Bluetooth on a device: a hand image repeatedly "taps" a tip
 * image, and tapping the text, or double-tapping near the top centre of the image, starts a LAN
 * scan for the device. If the scan finds the device, SearchHelper asks it to start Bluetooth, and
 * on success the animation stops and the system Bluetooth settings open. A single-thread executor
 * posts a message every cycle to mHandler, which plays the four animators in sequence while
 * onAnimationEnd swaps the tip image. isCheckInLan keeps a second scan from starting while one is
 * running.
 */
package com.cydedex.ui.devset;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.SearchHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.fragment.StandardFragment;

import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BluetoothFragment extends StandardFragment implements Animator.AnimatorListener
{
    /**
     * Message code the timer task posts to mHandler to replay the hand animation.
     */
    public static final int REQ_MESSAGE_PLAY_FLASH = 1;

    /**
     * First run 1 s after start, then 2 s between the end of one run and the next, since
     * scheduling uses a fixed delay.
     */
    private final long TIMER_INIT_DELAY = 1000;
    private final long TIMER_WORK_DELAY = 2000;

    /**
     * Time of the previous ACTION_DOWN on the tip image, used for double-tap detection.
     */
    private long            mLastClickTime = 0;
    private TextView        mTvBluetoothSetting;
    private ImageView       mIvHand;
    /**
     * Start and end Y offsets of the hand, used both to place it and as the animators'
     * translationY values.
     */
    private int             mHandStartY = 70;
    private int             mHandEndY = 100;
    private ImageView       mIvPivot;

    private ObjectAnimator  mAnim1;
    private ObjectAnimator  mAnim2;
    private ObjectAnimator  mAnim3;
    private ObjectAnimator  mAnim4;
    private DeviceItem      mDeviceItem = null;
    protected boolean           mIsDevInLan = false;
    private SearchHelper        mSeekHelper = null;

    private ScheduledThreadPoolExecutor mTimer;
    /**
     * The device is stored in the arguments under "device_item" and read back in onCreate.
     */
    public static BluetoothFragment getInstance(DeviceItem item)
    {
        BluetoothFragment fragment = new BluetoothFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without an argument the device comes from the host activity's "device_id" extra; if that
        // is also unknown the fragment finishes.
        mDeviceItem = (DeviceItem) serializeFromArguments("device_item");
        if (mDeviceItem == null)
        {
            final String deviceId = getActivity().getIntent().getStringExtra("device_id");

            mDeviceItem = DeviceMgr.getInstanceDevice(deviceId);

            if (mDeviceItem == null)
            {
                finish();
            }
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_set_bluetooth, null);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
        setTitle(R.string.title_devset_povit_bluetooth);
    }

    @Override
    protected void initView(View root, Bundle savedInstanceState)
    {
        // Screen width is used both to centre the hand and for the double-tap hit test.
        int screenW = ScreenUtil.getScreenWidth(mContext);

        mTvBluetoothSetting = root.findViewById(R.id.tv_bluetooth_setting);
        mTvBluetoothSetting.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkInLan();
            }
        });

        mIvPivot = root.findViewById(R.id.iv_bluetooth_tip);
        mIvPivot.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                int[] location = new int[2];
                v.getLocationInWindow(location);

                int action = e.getAction();
                // x is converted to window coordinates by adding the view's left edge, while y
                // stays relative to the view.
                float x = location[0] + e.getX();
                float y = e.getY();

                // a double tap near the top center of the image starts the check
                switch(action)
                {
                    case MotionEvent.ACTION_DOWN:
                        long currTime = System.currentTimeMillis();
                        if(currTime - mLastClickTime < 1000)
                        {
                            // Hit test: within 250 px of the horizontal centre and within the top
                            // 250 px of the image. Example: width 1080, tap x 700 gives 540 - 700
                            // = -160, inside the range, so with y 100 and a previous down under
                            // 1000 ms ago the check starts.
                            if((screenW / 2 - x > -250 && screenW / 2 - x < 250) && (y > 0 && y < 250))
                            {
                                checkInLan();
                            }
                        }
                        // Updated on every down, so a third quick tap pairs with the second one.
                        mLastClickTime = currTime;
                        break;
                }
                // Returning false lets the event reach the view's other handlers.
                return false;
            }
        });

        mIvHand = root.findViewById(R.id.iv_bluetooth_hand);
        mIvHand.setX(screenW / 2);
        mIvHand.setY(mHandStartY);

        // The animators must exist before the timer starts, because the handler plays them.
        initAnimators();
        startTimer();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        stopTimer();
    }

    private void initAnimators()
    {
        // Down 400 ms, up 10 px in 50 ms, down again in 50 ms, back up 400 ms: 900 ms per run,
        // well inside the 2 s gap.
        mAnim1 = ObjectAnimator.ofFloat(mIvHand, "translationY", new float[]{mHandStartY, mHandEndY}).setDuration(400);
        mAnim2 = ObjectAnimator.ofFloat(mIvHand, "translationY", new float[]{mHandEndY, mHandEndY - 10}).setDuration(50);
        mAnim3 = ObjectAnimator.ofFloat(mIvHand, "translationY", new float[]{mHandEndY - 10, mHandEndY}).setDuration(50);
        mAnim4 = ObjectAnimator.ofFloat(mIvHand, "translationY", new float[]{mHandEndY, mHandStartY}).setDuration(400);

        mAnim1.addListener(this);
        mAnim2.addListener(this);
        mAnim3.addListener(this);
        mAnim4.addListener(this);
    }

    /**
     * Runs on the executor thread and only posts a message, so the animation itself starts on
     * mHandler's thread.
     */
    private TimerTask mTask = new TimerTask()
    {
        @Override
        public void run()
        {
            Message message = new Message();
            message.what = REQ_MESSAGE_PLAY_FLASH;
            mHandler.sendMessage(message);
        }
    };

    /**
     * Created with the thread that constructs the fragment, so messages are handled there.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            switch (msg.what)
            {
            case REQ_MESSAGE_PLAY_FLASH:
                // Each message builds a new AnimatorSet over the same four animators.
                AnimatorSet set = new AnimatorSet();
                set.playSequentially(mAnim1, mAnim2, mAnim3, mAnim4);
                set.start();
                break;
            }
        }
    };

    private void startTimer()
    {
        // A single thread is enough because the task only posts a message.
        if (mTimer == null) mTimer = new ScheduledThreadPoolExecutor(1);

        if (mTimer != null)
        {
            mTimer.scheduleWithFixedDelay(mTask, TIMER_INIT_DELAY, TIMER_WORK_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    private void stopTimer()
    {
        // shutdownNow stops further runs; it is called when the view is destroyed and after
        // Bluetooth has started.
        if (mTimer != null) mTimer.shutdownNow();
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // The image shows the pressed state after each downward move (1 and 3) and the normal
        // state after each upward move (2 and 4).
        if (animation.equals(mAnim1) || animation.equals(mAnim3))
        {
            mIvPivot.setImageResource(R.drawable.devset_bluetooth_tip_clicked);
        }
        else if (animation.equals(mAnim2) || animation.equals(mAnim4))
        {
            mIvPivot.setImageResource(R.drawable.devset_bluetooth_tip_normal);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }

    /**
     * Set when a scan starts and cleared only in the scan callback.
     */
    private boolean isCheckInLan = false;
    protected void checkInLan()
    {
        if (!isCheckInLan)
        {
            isCheckInLan = true;
            // Reset so a result from an earlier scan cannot carry over.
            mIsDevInLan = false;
            ServerEngine.getInstance().scanLanDevices(mOnScanLanObserver);
        }
    }

    protected ServerEngine.ScanCallback mOnScanLanObserver = new ServerEngine.ScanCallback()
    {
        @Override
        public void onScanResult(List<AddDevInfo> devList, String uid)
        {
            // The callback can arrive after the fragment is gone; then it is ignored and the flag
            // stays set.
            if (isFragmentValid())
            {
                if (!Utils.isEmpty(devList))
                {
                    for (Iterator<AddDevInfo> i = devList.iterator(); i.hasNext();)
                    {
                        final AddDevInfo dev_info = i.next();
                        // Device ids are compared case-insensitively with the physical id, and the
                        // loop stops at the first match.
                        if (dev_info.device_id.equalsIgnoreCase(mDeviceItem.physical_id))
                        {
                            mIsDevInLan = true;
                            break;
                        }
                    }
                }

                // Cleared before acting on the result, so the user can try again after a
                // not-in-LAN toast.
                isCheckInLan = false;
                if (mIsDevInLan)
                {
                    // device is in lan, start bluetooth on it.
                    startBluetoothOnPivot();
                }
                else
                {
                    UIHelper.showToast(mContext, R.string.txt_not_in_lan);
                }
            }
        }
    };

    private void startBluetoothOnPivot()
    {
        mSeekHelper = new SearchHelper();
        mSeekHelper.startBluetoothOnPivot(mDeviceItem.physical_id, new SearchHelper.OnStartBluetoothOnPivotListener()
        {
            @Override
            public void onResult(int error, JSONObject msgObj)
            {
                if (isFragmentValid())
                {
                    // On success the animation is stopped and the hand hidden before leaving for
                    // settings; on failure a toast names the device.
                    if (NetUtil.IsSuccess(error))
                    {
                        stopTimer();
                        mIvHand.setVisibility(View.GONE);
                        gotoBluetoothSetting();
                    }
                    else
                    {
                        String text = getString(R.string.txt_start_pivot_bluetooth_failed, mDeviceItem.device_name);
                        UIHelper.showToast(mContext, text);
                    }
                }
            }
        });
    }

    private void gotoBluetoothSetting()
    {
        // Opens the platform's own Bluetooth settings screen.
        Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        mContext.startActivity(intent);
    }
}
