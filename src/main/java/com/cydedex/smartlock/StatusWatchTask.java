/*
 * Runs on the UI thread for each status tick: the second tick hides the loading mask, and any tick
 * redraws state 10 while lockState is -1.
 */
package com.cydedex.smartlock;

import android.view.View;

class StatusWatchTask implements Runnable {
    final StatusWatchTimer timer;
    StatusWatchTask(StatusWatchTimer timer){
        this.timer = timer;
    }

    @Override
    public void run()
    {
        if(timer.tickCount == 2)
            timer.activity.maskLayout.setVisibility(View.GONE);
        if(timer.activity.lockState == -1){
            timer.activity.setViewState(10);
        }
    }
}
