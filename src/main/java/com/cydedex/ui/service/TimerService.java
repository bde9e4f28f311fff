package com.cydedex.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cydedex.support.util.IntervalTimer;

/**
 * Bound service that runs the live chat's message poll: while bound, the listener given to
 * startMessageTimer is called on the main thread after the delay and then every period.
 */
public class TimerService extends Service {

    private final IntervalTimer timer = new IntervalTimer();
    private IntervalTimer.OnTimerListener messageListener;
    private final TimerBinder binder = new TimerBinder();

    public class TimerBinder extends Binder {

        public void startMessageTimer(IntervalTimer.OnTimerListener listener, long delay, long period) {
            stopMessageTimer();
            messageListener = listener;
            timer.addTimer(listener, delay, period);
        }

        public void stopMessageTimer() {
            if (messageListener != null) {
                timer.removeTimer(messageListener);
                messageListener = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        timer.clearTimer();
        super.onDestroy();
    }
}
