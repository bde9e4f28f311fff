/*
 * Pairs two SingleView steppers, a heat-to setpoint on the left and a cool-to setpoint on the
 * right, and reports both values to a listener once taps stop. Each step goes through a SingleView
 * listener here that rejects values outside t_min..t_max and, in mode 0, pushes the other setpoint
 * so the two stay d_temp apart. It then re-enables buttons for the mode and restarts a one-shot
 * Timer that runs MyTask after delayTime ms. Every step also starts a four-second lock, during
 * which setFristTemp ignores incoming values if canLocked is set. The mode is read from Profile
 * key "key_thermostat_mode" on each event.
 */
package com.cydedex.support.widget.thermostat;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.util.Logger;

import app.util2.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DoubleCtrlView extends LinearLayout
{
    public SingleView mLeftView;
    public SingleView mRightView;
    private onTempSelectListener onTempSelecter;
    /**
     * Debounce timer, replaced on every putTask so only the latest MyTask can run.
     */
    private Timer mTimer;
    /**
     * Countdown that clears isLocked four seconds after the last step.
     */
    private CountDownTimer timer_count;
    /**
     * Only when true does isLocked make setFristTemp return early.
     */
    private boolean canLocked = false;
    private boolean isLocked = false;
    /**
     * 华氏度设置
     */
    private int dTemp_Fahrenheit_max = 90;
    private int dTemp_Fahrenheit_min = 50;
    private int dTemp_Celsius_max = 32;
    private int dTemp_Celsius_min = 10;
    /**
     * Active limits and gap used by the listeners; they start with the Fahrenheit values and
     * change only through setUnitMode.
     */
    private int t_max = 90;
    private int t_min = 50;
    /**
     * Minimum gap between cool-to and heat-to that mode 0 enforces.
     */
    private int d_temp = 3;
    Unit unitMode = Unit.Fahrenheit;

    public DoubleCtrlView(Context context)
    {
        this(context, null);
    }

    public DoubleCtrlView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DoubleCtrlView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public enum Unit {
        Fahrenheit,
        Celsius
    }

    /**
     * Copies the chosen unit's limits and gap into the active fields; displayed temperatures are
     * neither converted nor clamped.
     */
    public void setUnitMode(Unit unit)
    {
        this.unitMode = unit;
        if ( unitMode == Unit.Fahrenheit) {
            t_max = dTemp_Fahrenheit_max;
            t_min = dTemp_Fahrenheit_min;
            d_temp = dTemp_Fahrenheit;
        } else if ( unitMode == Unit.Celsius) {
            t_max = dTemp_Celsius_max;
            t_min = dTemp_Celsius_min;
            d_temp = dTemp_Celsius;
        }
    }

    /**
     * Initial values shown by init before any setFristTemp call.
     */
    private int int_left_temp = 24;
    private int int_right_temp = 27;
    private int dTemp_Fahrenheit = 3;
    private int dTemp_Celsius = 2;
    /**
     * Milliseconds of inactivity before MyTask reports the values.
     */
    private int delayTime = 2000;
    public void setCanLocked(boolean canLocked)
    {
        this.canLocked = canLocked;
    }

    public void setDelayTime(int delayTime)
    {
        this.delayTime =delayTime;
    }

    /**
     * Inflates the layout into this view and wires both listeners; the layout must contain
     * mLeftView and mRightView.
     */
    public void init()
    {
        setOrientation( HORIZONTAL );
        View view = LayoutInflater.from(getContext()).inflate(R.layout.thermostat_double_ctrl_view, this);
        mLeftView = view.findViewById(R.id.mLeftView);
        mRightView = view.findViewById(R.id.mRightView);

        mLeftView.setTitle(ToastUtils.getStringRes(R.string.txt_thermostat_heat_to));
        mRightView.setTitle(ToastUtils.getStringRes(R.string.txt_thermostat_cool_to));

        mLeftView.setTemp(int_left_temp);
        mRightView.setTemp(int_right_temp);

        mLeftView.setChangeListener(new SingleView.OnClickListener()
        {
            @Override
            public void onIncrese(int temp)
            {
                // The lock restarts even when the step is rejected below.
                SetLockCount();
                // 多种模式的设置  leftCtrl
                if(temp > t_max  ) {
                    mLeftView.setRightEnable(false);
                    return;
                }
                int mMode = Profile.readInt("key_thermostat_mode", 0);
                if( mMode == 0 ) {
                    // Example with d_temp 3: right shows 75 and left steps to 73, so 75 - 73 = 2 <
                    // 3 and right becomes 76.
                    if(mRightView.getTemp() -  temp < d_temp ) {
                        // The right side cannot be pushed past t_max, so the left increase is
                        // blocked instead.
                        if(mRightView.getTemp() >= t_max ) {
                            mLeftView.setRightEnable(false);
                            return;
                        }
                        mRightView.setTemp(mRightView.getTemp() + 1  );
                    }
                }

                int_left_temp = temp;
                // Re-enables buttons per mode, which also undoes any limit-based disabling from
                // earlier steps.
                EnableAll();
                putTask(new MyTask());
                mLeftView.setTemp(int_left_temp);
                Logger.logDebugTagged("thermostat", " 设置温度002  -------------------------------------------------------------------------------  " +  int_left_temp  + "    " + int_right_temp);
            }

            @Override
            public void onDecrese(int temp)
            {
                SetLockCount();
                // Below t_min the decrease button is disabled and the value is kept.
                if(temp < t_min ) {
                    mLeftView.setLeftEnable(false);
                    return;
                }
                int_left_temp = temp;
                EnableAll();
                putTask(new MyTask());
                mLeftView.setTemp(int_left_temp);
                Logger.logDebugTagged("AAA", " 设置温度00A  -------------------------------------------------------------------------------  " +  int_left_temp  + "    " + int_right_temp);
            }
        });

        mRightView.setChangeListener(new SingleView.OnClickListener()
        {
            @Override
            public void onIncrese(int temp)
            {
                SetLockCount();
                if(temp > t_max ) {
                    mRightView.setRightEnable(false);
                    return;
                }
                int_right_temp = temp;
                EnableAll();
                putTask(new MyTask());
                Logger.logDebugTagged("thermostat", " 设置温度004  -------------------------------------------------------------------------------  " +  int_left_temp  + "    " + int_right_temp );
                mRightView.setTemp(int_right_temp);
            }

            @Override
            public void onDecrese(int temp)
            {
                SetLockCount();
                if(temp < t_min ) {
                    mRightView.setLeftEnable(false);
                    return;
                }
                int mMode = Profile.readInt("key_thermostat_mode", 0);
                if(mMode == 0 ) {
                    // Example with d_temp 3: left shows 70 and right steps to 72, so 72 - 70 = 2 <
                    // 3 and left drops to 69.
                    if(temp - mLeftView.getTemp() < d_temp) {
                        if(mLeftView.getTemp() <= t_min) {
                            mRightView.setLeftEnable(false);
                            return;
                        }
                        mLeftView.setTemp(mLeftView.getTemp() - 1  );
                    }
                }
                int_right_temp = temp;
                EnableAll();
                putTask(new MyTask());
                Logger.logDebugTagged("thermostat", " 设置温度003  -------------------------------------------------------------------------------  " +  int_left_temp  + "    " + int_right_temp );

                mRightView.setTemp(int_right_temp);
            }
        });

    }

    /**
     * Cancels any pending timer first, so rapid steps report only once; the task runs on the
     * Timer's own background thread, so the listener is called off the UI thread.
     */
    public void putTask(TimerTask task)
    {
        if(mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        mTimer.schedule(task,delayTime);
    }


    /**
     * Sentinel for an unavailable side; setFristTemp shows "--" for it.
     */
    public int Unable = -65535;
    /**
     * Arguments come right then left; while locked with canLocked set, the call has no effect.
     */
    public void setFristTemp(int right_temp, int left_temp)
    {
        Logger.logDebugTagged("AAA", "状态是   -------------     " +  isLocked  +  "   ===   " + canLocked);
        if( isLocked && canLocked )return;
        int_left_temp = left_temp;
        int_right_temp = right_temp;
        if(int_left_temp != Unable )
        {
            mLeftView.setTemp(int_left_temp);
        } else {
            mLeftView.setLine();
        }

        if(int_right_temp != Unable ) {
            mRightView.setTemp(int_right_temp);
        } else {
            mRightView.setLine();
        }

    }

    public SingleView getLeftView()
    {
        return mLeftView;
    }

    public SingleView getRightView()
    {
        return mRightView;
    }

    class MyTask extends TimerTask
    {

        @Override
        public void run()
        {
            // Reports what the views display rather than the int fields, so a side showing "--" is
            // reported as 0.
            if(null != onTempSelecter) {
                onTempSelecter.onTimeReturn(mLeftView.getTemp(), mRightView.getTemp());
            }
        }
    }

    public void setOnTemperSelectListener(onTempSelectListener listener)
    {
        this.onTempSelecter = listener;
    }

    public static interface onTempSelectListener
    {
        void onTimeReturn(int left_temp, int right_temp);
    }

    /**
     * Mode 0 enables both sides, 1 only the right, 2 only the left, 3 neither; any other value
     * leaves the buttons as they are.
     */
    public void EnableAll() {

        int mMode = Profile.readInt("key_thermostat_mode", 0);
        /**
         * 为0  默认模式   两者温度差3度（示例）
         */
        switch (mMode) {
            case 0:
                mLeftView.setLeftEnable( true );
                mLeftView.setRightEnable( true );
                mRightView.setLeftEnable( true );
                mRightView.setRightEnable( true );
                break;
            case 1:
                mLeftView.setLeftEnable( false );
                mLeftView.setRightEnable( false );
                mRightView.setLeftEnable( true );
                mRightView.setRightEnable( true );
                break;
            case 2:
                mLeftView.setLeftEnable( true );
                mLeftView.setRightEnable( true );
                mRightView.setLeftEnable( false );
                mRightView.setRightEnable( false );
                break;
            case 3:
                mLeftView.setLeftEnable( false );
                mLeftView.setRightEnable( false );
                mRightView.setLeftEnable( false );
                mRightView.setRightEnable( false );
                break;
        }
    }


    /**
     * Sets the lock and replaces any running countdown, so the four seconds count from the latest
     * step.
     */
    public void SetLockCount()
    {
        isLocked = true;
        if(timer_count!=null )
        {
            timer_count.cancel();
            timer_count = null;
        }
        timer_count = new CountDownTimer(4000, 1000 ) {
            @Override
            public void onTick(long l)
            {
            }
            @Override
            public void onFinish()
            {
                isLocked = false;
            }
        };
        timer_count.start();
    }

    public boolean getLockStatus () {
        return isLocked;
    }

    /**
     * Cancels a pending report so the listener is not called after the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
