/*
 * Waits for the repeater to report the requested number of new devices after AP mode has started.
 * A poll timer, scheduled with 1000 and 3000 ms, keeps fetching the repeater's device record by
 * physical id. Each result updates the found-count tip and is checked against
 * statusInfo.totalDeviceCount. Once enough devices are found, both timers are cancelled and the
 * flow moves on to RepeaterResultFragment. A five-minute timeout stops polling instead; it either
 * offers a retry back at DeviceCountFragment or, on the second timeout, opens
 * WifiConnectFailedFragment. onDestroy cancels both timers.
 */
package devadd3;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.common.AnimationFrames;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.widget.AnimateImage;

import org.json.JSONException;
import org.json.JSONObject;

import devadd.AddDeviceBaseFragment;
import devadd.WifiConnectFailedFragment;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.api.DeviceApi;
import app.util2.CountdownTimer;
import app.util2.DialogUtils;

/**
 * Polls the repeater until the requested number of devices has been found.
 */
@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDeviceBaseFragment {

    /**
     * Holds the repeater record parsed on the latest successful poll.
     */
    private DeviceItem foundDevice;

    private CountdownTimer pollTimer, timeoutTimer;

    private TextView foundTipView;

    private AnimateImage animationView;

    private CountdownTimer.TimerCallback pollListener = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int id) {
            queryDeviceInfo();
        }
    };

    private CountdownTimer.TimerCallback timeoutListener = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int id) {
            // Returns early when the fragment is no longer active, so a late timer does not
            // navigate or show a dialog.
            if (!isActive()) {
                return;
            }
            if (pollTimer != null) {
                // Polling stops before the retry or failure screen is chosen.
                pollTimer.cancelAll();
            }
            // 达到2次则展示失败页面
            ++statusInfo.wifiTryTimes;
            // wifiTryTimes lives in statusInfo, so it survives the trip back through
            // DeviceCountFragment. The first timeout makes it 1 and shows the retry dialog; the
            // second makes it 2, resets it to 0 and shows the failure screen.
            if (statusInfo.wifiTryTimes >= 2) {
                statusInfo.wifiTryTimes = 0;
                startFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
            } else {
                DialogUtils.showIntMessageDialog(getActivity(),
                        AppResources.string.dlg_repeater_wifi_connect_again_detail,
                        AppResources.string.try_again, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 重选个数
                                startFragment(DeviceCountFragment.newInstance(statusInfo), true);
                            }
                        });
            }
        }
    };

    private void queryDeviceInfo() {
        // Only the first repeater is queried, which is the one kept at index 0.
        DeviceApi.getDeviceListByIds(statusInfo.repeaterList.get(0).physical_id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject data) {
                // Guards against results that arrive after the fragment is no longer active; a
                // non-success result is ignored and the next poll tries again.
                if (!isActive()) {
                    return;
                }
                if (ErrorCodes.isSuccess(result)) {
                    try {
                        // Only the first element of the data array is read. A missing key or an
                        // empty array throws JSONException, which the catch below handles.
                        JSONObject deviceJson = data.getJSONArray("data").getJSONObject(0);
                        foundDevice = DeviceItem.createFromJson(deviceJson);
                        foundTipView.setText(getString(AppResources.string.txt_adddev_device_found_tip,
                                foundDevice.device_channel - statusInfo.oldDeviceChannel));
                        // Example: with oldDeviceChannel 2 and totalDeviceCount 3, a reported
                        // device_channel of 4 shows 2 and keeps polling, while 5 reaches 3 and
                        // finishes.
                        if (foundDevice.device_channel - statusInfo.oldDeviceChannel >= statusInfo.totalDeviceCount) {
                            if (timeoutTimer != null) {
                                timeoutTimer.cancelAll();
                            }
                            if (pollTimer != null) {
                                pollTimer.cancelAll();
                            }
                            // The fresh record replaces index 0 so that RepeaterResultFragment
                            // computes its count from the new device_channel.
                            statusInfo.repeaterList.set(0, foundDevice);
                            startFragment(RepeaterResultFragment.newInstance(statusInfo), true);
                        }
                    } catch (JSONException e) {
                        // A parse failure is only printed; the timers keep running, so the next
                        // poll tries again.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static WifiConnectFragment newInstance(AddDeviceStatus statusInfo) {
        WifiConnectFragment fragment = new WifiConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onInitData(Bundle bundle) {
        // Both timers start when data is initialised, and the five-minute limit is measured from
        // that point.
        pollTimer = new CountdownTimer();
        pollTimer.scheduleTimer(pollListener, 1000, 3000);

        timeoutTimer = new CountdownTimer();
        timeoutTimer.postTimer(timeoutListener, 5 * 60 * 1000);
    }

    @Override
    public void onDestroy() {
        // Cancelling both timers here stops polls and the timeout from firing after the fragment
        // is destroyed.
        if (timeoutTimer != null) {
            timeoutTimer.cancelAll();
        }
        if (pollTimer != null) {
            pollTimer.cancelAll();
        }
        animationView.stopAnimation();
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.title_add_device_mode_one_key);
        foundTipView = (TextView) findView(AppResources.id.tv_device_found);
        animationView = (AnimateImage) findView(AppResources.id.piv_content);

        // The frame animation plays while the fragment waits, and onDestroy stops it.
        animationView.setImageResources(AnimationFrames.WAITING_WIFI_FRAMES);
        animationView.startAnimation(750);
        // The tip stays empty until the first successful poll fills it in.
        foundTipView.setText("");
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_wifi_connect_zink, null);
    }
}
