/*
 * A long-running CountDownTimer that counts its ticks and posts a StatusWatchTask to the
 * activity's UI thread on each one; the task reads tickCount to act on the second tick.
 */
package com.cydedex.smartlock;

import android.os.CountDownTimer;

class StatusWatchTimer extends CountDownTimer {
    final SmartLockEntryActivity activity;
    int tickCount = 0;

    StatusWatchTimer(SmartLockEntryActivity activity, long totalTimeRemaining, long tickInterval)
    {
        super(totalTimeRemaining, tickInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onTick(long arg0) {
        tickCount = tickCount + 1;
        activity.runOnUiThread(new StatusWatchTask(this));
    }
}
