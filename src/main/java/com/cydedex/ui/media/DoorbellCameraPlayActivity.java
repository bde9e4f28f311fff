/*
 * Live doorbell view that can appear over the lock screen and switch the screen on. The
 * "call_state" extra of each launching or re-delivered intent, default 0, is pushed to the
 * CallingController singleton, which is released when the activity is destroyed.
 */
package com.cydedex.ui.media;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.cydedex.ui.doorbell.CallingController;

import app.playback.LivePlayFragment;
import app.playback2.PlayerFragment;

public class DoorbellCameraPlayActivity extends CameraPlayActivity {
    private PlayerFragment mDoorbellFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if (getIntent() != null) {
            int updateCallState = getIntent().getIntExtra("call_state", 0);
            CallingController.getInstance().updateCallState(updateCallState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CallingController.releaseInstance();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            int updateCallState = intent.getIntExtra("call_state", 0);
            CallingController.getInstance().updateCallState(updateCallState);
        }
    }

    @Override
    public void switchPlayType(int type) {
        // Play types 1 and 2 use the parent's handling. Any other type is stored in playType and
        // shows a live fragment with play_type 0, the call state from getIntent() and the current
        // channelIndex.
        if (type == 1 || type == 2) {
            super.switchPlayType(type);
        } else {
            playType = type;
            mDoorbellFragment = (PlayerFragment) getFragment();
            mDoorbellFragment = LivePlayFragment.newInstance(deviceItem);
            mDoorbellFragment.getArguments().putInt("play_type", 0);
            mDoorbellFragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
            mDoorbellFragment.getArguments().putInt("dev_channel", channelIndex);
            showFragment(mDoorbellFragment);
        }
    }
}
