/*
 * Waits for the user to press a new accessory's button, polling the server until one appears or a
 * deadline passes. initData starts two CountdownTimers: accessPollTimer repeatedly calls
 * pollAccessDevices, and devicePollTimer fires once after 60 * 1000 as a deadline. Each poll sends
 * every reported entry with a physical_id to checkAndAdd, which asks for the hub's current
 * accesses and treats an id not already on the hub as the new device. The shared accessFound flag
 * lets only the first such device stop both timers and open NameDevicesFragment. If the deadline
 * fires first, polling stops and AddDeviceFailedFragment is shown. The timers are stopped and
 * cleared in onDestroyView, the animation in onDestroy.
 */
package devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.common.AnimationFrames;

import java.util.ArrayList;
import java.util.List;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.CountdownTimer;

@SuppressLint("ValidFragment")
public class AddWaitStartFragment extends AddDeviceBaseFragment {

    private AnimateImage animateImage;

    /**
     * Drives the repeated new-access polling; it is stopped by the deadline, by a found device or
     * when the view is destroyed.
     */
    private CountdownTimer accessPollTimer;
    /**
     * Fires after 60 * 1000 as the give-up deadline for the whole wait.
     */
    private CountdownTimer devicePollTimer;

    /**
     * Set once by the first accepted device; polls and hub checks still in flight read it to do
     * nothing afterwards.
     */
    private boolean accessFound = false;

    public static AddWaitStartFragment newInstance(AddDeviceStatus status) {
        Logger.logDebug();

        AddWaitStartFragment frag = new AddWaitStartFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", status);
        frag.setArguments(args);

        return frag;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_fragment_wait_start, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(AppResources.string.title_adddev_add_accessory);
        animateImage = (AnimateImage) findView(AppResources.id.piv_content);
        animateImage.setImageResources(AnimationFrames.PUSH_BUTTON_ICONS);
        // Starts the push-button frame animation with 500 passed to startAnimation.
        animateImage.startAnimation(500);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        accessPollTimer = new CountdownTimer();
        // The callback runs pollAccessDevices; 1000 and 3000 are passed to CountdownTimer.start.
        accessPollTimer.start(accessTimerCallback, 1000, 3000);

        devicePollTimer = new CountdownTimer();
        devicePollTimer.startDelayed(deviceTimerCallback, 60 * 1000);
    }

    @Override
    public void onDestroy() {
        // Both steps run on the view that initViews found, so initViews must have run before
        // onDestroy.
        animateImage.stopAnimation();
        animateImage.setOnAnimationListener(null);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each timer is null-checked because it is set to null after stopping, so running this
        // teardown again is harmless.
        if(devicePollTimer != null) {
            devicePollTimer.stop();
            devicePollTimer = null;
        }

        if(accessPollTimer != null) {
            accessPollTimer.stop();
            accessPollTimer = null;
        }
    }

    private CountdownTimer.TimerCallback accessTimerCallback = new CountdownTimer.TimerCallback() {
        
        @Override
        public void onTimer(int data) {
            pollAccessDevices();
        }
    };

    private void pollAccessDevices() {

        DeviceApi.getNewAccessList(true, statusInfo.devId, statusInfo.devType, new MomentCallbacks.ListIntListener() {

            @Override
            public void onResultWithInt(int result, List list, int mask) {
                if (!isActive()) {
                    return;
                }
                if (ErrorCodes.isSuccess(result)) {
                    // Entries without a physical_id cannot be compared with the hub list and are
                    // skipped.
                    for (Object o : list) {
                        NewAccessInfo status = (NewAccessInfo) o;
                        if (TextUtils.isEmpty(status.physical_id))
                            continue;
                        // Once a device has been accepted, the rest of this poll is ignored.
                        if (accessFound)
                            continue;
                        // Every hub check runs asynchronously, so one poll can start several
                        // checks that finish in any order.
                        checkAndAdd(status);
                    }
                }
            }
        });
    }

    final CountdownTimer.TimerCallback deviceTimerCallback = new CountdownTimer.TimerCallback() {

        @Override
        public void onTimer(int data) {
            if (!isActive()) {
                return;
            }
            // Polling is stopped before leaving so no more requests start after the failure page
            // opens.
            accessPollTimer.stop();
            // The failure page gets errorCode 3 when the deadline passes.
            statusInfo.errorCode = 3;
            startFragment(AddDeviceFailedFragment.newInstance(statusInfo), true);
        }
    };

    private void checkAndAdd(final NewAccessInfo status) {
        DeviceApi.getAccessByHub(statusInfo.devId, statusInfo.devType, new MomentCallbacks.ListResultListener() {

            @Override
            public void onResult(int result, List list) {
                // accessFound is checked again here because several checks can be in flight; only
                // the first one that finds a new id goes on.
                if (!isActive() || accessFound) {
                    return;
                }
                boolean contains = false;
                // If the hub query fails or returns no items, contains stays false and the
                // candidate counts as new. Example: the hub lists ids A and B; candidate C is not
                // matched and is accepted, while candidate A returns here.
                if (ErrorCodes.isSuccess(result) && list != null && list.size() > 0) {
                    for (Object o : list) {
                        AccessItem access = (AccessItem) o;
                        if (access.physical_id.equals(status.physical_id)) {
                            contains = true;
                            break;
                        }
                    }
                }
                if (contains) {
                    return;
                }

                accessFound = true; /* ignore further poll results */
                List newAccessList = new ArrayList();
                newAccessList.add(status);

                if (isActive()) {
                    // Both timers stop before navigating, so neither another poll nor the deadline
                    // can run after the naming page opens.
                    devicePollTimer.stop();
                    accessPollTimer.stop();
                    // The naming page is given a one-element list holding just the accepted
                    // device.
                    startFragment(NameDevicesFragment.newInstance(statusInfo, null).setAccessList(newAccessList), true);
                }
            }
        });
    }
}
