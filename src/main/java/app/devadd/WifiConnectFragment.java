/*
 * Waits for devices that have joined Wi-Fi by running an Ezlink search next to a countdown timer
 * started with 100000 ms, while showing an animation and a found-device count. The search result
 * and the timer callback both end in onSearchFinished. Found devices lead to the naming step once
 * the expected count is met or the wait is treated as over. No devices lead to a retry dialog, and
 * repeated failure leads to the failure screen. onDestroy stops the timer, the search and the
 * animation.
 */
package app.devadd;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.common.AnimationFrames;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AnimateImage;
import com.evdavel.wifi.Ezlink;

import java.util.ArrayList;
import java.util.List;

import app.http.ErrorCodes;
import app.util2.CommonUtils;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;
import devadd.AddDeviceBaseFragment;
import devadd.NameDevicesFragment;
import devadd.WifiConnectFailedFragment;

@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDeviceBaseFragment {
    private ArrayList foundDevices;
    private AnimateImage animateImage;
    private TextView foundCountText;
    private CountdownTimer countdownTimer;

    public static WifiConnectFragment newInstance(AddDeviceStatus status) {
        Logger.logDebug();
        WifiConnectFragment frag = new WifiConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Counts attempts in the shared status. On the first call wifiTryTimes goes from 0 to 1 and
     * the dialog appears; once it reaches 2, errorCode is set to 1 and the failure screen replaces
     * the dialog.
     */
    protected void showRetryDialog() {
        AddDeviceStatus status = statusInfo;
        status.wifiTryTimes++;
        if (2 <= status.wifiTryTimes) {
            status.errorCode = 1;
            startFragment(WifiConnectFailedFragment.newInstance(status), true);
        } else {
            DialogUtils.showResourceDialog(context, AppResources.string.dlg_adddev_wifi_config_failed, AppResources.string.cancel, AppResources.string.try_again, false, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Try again returns to Wi-Fi configuration with a count of 1, and cancel
                        // closes the whole activity.
                        startFragment(WifiConfigFragment.newInstance(statusInfo, 1), true);
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        getActivity().finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onInitData(Bundle bundle) {
        // The timer and the search start together. Both are stopped in onSearchFinished when the
        // step ends, and again in onDestroy.
        countdownTimer = new CountdownTimer();
        countdownTimer.start(timerListener, 100000L);
        Ezlink.start(respondListener);
    }

    final CountdownTimer.TimerCallback timerListener = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int seconds) {
            // Callbacks can arrive after the fragment is gone, and are ignored then.
            if (!isFragmentAlive())
                return;
            onSearchFinished(true);
        }

    };

    /**
     * A successful result replaces the found list and is not final, so waiting continues unless
     * enough devices were found. A failed result ends the search with whatever list was kept
     * before.
     */
    final Ezlink.OnRespondListener respondListener = new Ezlink.OnRespondListener() {

        @Override
        public void onResult(int code, List devices) {
            if (!isFragmentAlive())
                return;
            if (ErrorCodes.isSuccess(code)) {
                foundDevices = (ArrayList) devices;
                onSearchFinished(false);
            } else {
                onSearchFinished(true);
            }
        }
    };

    protected void onSearchFinished(boolean finished) {
        // With an empty list nothing happens until the search is final; then the search and timer
        // stop and the retry flow begins.
        if (CommonUtils.isListEmpty(foundDevices)) {
            if (finished) {
                Ezlink.stop();
                countdownTimer.cancel(timerListener);
                showRetryDialog();
            }
        } else {
            String tip = getString(AppResources.string.txt_adddev_device_found_tip, foundDevices.size());
            if (foundDevices.size() <= 1) {
                // For a single device the plural phrase "devices are" in the formatted tip becomes
                // "device is" where it occurs.
                tip = tip.replace("devices are", "device is");
            }
            foundCountText.setText(tip);
            // Moves on early once at least totalDeviceCount devices are found; for example,
            // expecting 2 and finding 2 stops without waiting for the timer.
            if (finished || statusInfo.totalDeviceCount <= foundDevices.size()) {
                Ezlink.stop();
                countdownTimer.cancel(timerListener);
                startFragment(NameDevicesFragment.newInstance(statusInfo, foundDevices), true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        // The timer is cancelled and cleared, and the search is stopped even if onSearchFinished
        // already stopped it.
        if (countdownTimer != null)
            countdownTimer.cancel(timerListener);
        countdownTimer = null;
        Ezlink.stop();
        animateImage.stopAnimation();
        super.onDestroy();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_wifi_connect, null);
    }

    @Override
    protected void initViews() {
        foundCountText = findViewById(AppResources.id.tv_device_found);
        animateImage = findViewById(AppResources.id.piv_content);
        animateImage.setImageResources(AnimationFrames.WAITING_WIFI_FRAMES);
        // The frame animation starts here with 750 ms and is stopped in onDestroy.
        animateImage.startAnimation(750L);
    }
}
