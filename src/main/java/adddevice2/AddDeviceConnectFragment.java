/*
 * Waits for the device passed in as "device_item" to report at least one more channel than it had,
 * while a waiting animation loops. initLogic starts two timers: each tick of pollTimer calls
 * checkDeviceAdded, which fetches the device by physical_id and compares channel counts, and
 * timeoutTimer ends the wait. On a match both timers are cancelled, originalDevice becomes the
 * fetched device, and navigateToResult refreshes the device list before opening
 * AddDeviceResultFragment. On timeout or a failed refresh the fragment finishes with RESULT_OK.
 * onDestroy cancels both timers and stops the animation.
 */
package adddevice2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cydedex.AppResources;
import com.cydedex.common.AnimationFrames;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.AnimateImage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import account.DeviceManager;
import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.CountdownTimer;

public class AddDeviceConnectFragment extends BaseFragment {

    /**
     * Baseline device whose channelCount the polls compare against; replaced by the fetched device
     * once the count rises.
     */
    private DeviceItem originalDevice;

    /**
     * Latest device parsed from a successful poll, overwritten on every such response; it is the
     * object sent in event 8.
     */
    private DeviceItem device;

    private final long animDuration = 750L;

    private CountdownTimer pollTimer;

    private CountdownTimer timeoutTimer;

    private AnimateImage animateImage;

    /**
     * Ignores nRestSecond; every tick issues one more list request for the device.
     */
    private CountdownTimer.TimerCallback pollListener = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int nRestSecond) {
            checkDeviceAdded();
        }
    };

    // Gives up waiting and returns to the caller with RESULT_OK
    private CountdownTimer.TimerCallback timeoutListener = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int nRestSecond) {
            // Timers can fire after the fragment has gone, so nothing is done then.
            if(!isFragmentAlive())
                return;

            // Stops further polls before finishing; when reached from navigateToResult both timers
            // are already cancelled.
            if (pollTimer != null)
                pollTimer.cancel();

            // The intent carries no extras; AddDeviceDescribeFragment.onActivityResult only looks
            // at the result code and request code 1.
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // The device counts as added once it reports at least one more channel than before
    private void checkDeviceAdded() {

        DeviceApi.getDeviceListByIds(originalDevice.physical_id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int rspCode, JSONObject rspObj) {
                if(!isFragmentAlive())
                    return;
                if(ErrorCodes.isSuccess(rspCode)){
                    try {
                        // Only the first entry of "data" is used; an empty array makes
                        // getJSONObject(0) throw JSONException, which is caught, so the fragment
                        // simply waits for the next tick.
                        JSONObject data = rspObj.getJSONArray("data").getJSONObject(0);
                        device = DeviceItem.createFromJson(data);

                        // Example: an original with 2 channels needs the fetched device to report
                        // 3 or more; an equal or lower count keeps polling.
                        if((originalDevice.channelCount() + 1) <= device.channelCount()){
                            if(timeoutTimer != null){
                                timeoutTimer.cancel();
                            }
                            if(pollTimer != null){
                                pollTimer.cancel();
                            }
                            if (originalDevice.passive_device != null)
                                originalDevice.passive_device.clear();
                            originalDevice = device;
                            navigateToResult();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The "device_item" key here is the one onCreate reads back.
     */
    public static Fragment newInstance(DeviceItem deviceItem) {
        Fragment fragment = new AddDeviceConnectFragment();
        Bundle bundle= new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void navigateToResult() {
        // onPage does nothing; only the final onSaved outcome decides where to go.
        DeviceManager.getInstance().refreshDevices(new DeviceManager.PagedLoadCallback() {
            @Override
            public void onPage(int pageIndex, boolean hasMorePages, List pageDevices) {

            }

            @Override
            public void onSaved(boolean success, List pageDevices) {
                if(!isFragmentAlive())
                    return;
                // A failed refresh gives up the same way as the timeout does.
                if(success){
                    // Builds an EventMessage with what 8 carrying the new device, the code
                    // AddedDeviceFragment.onEvent reacts to by rebuilding its list.
                    NavigationHelper.openPlayer(new EventMessage(8, device));
                    openFragment(AddDeviceResultFragment.newInstance());
                } else {
                    // Reuses the timeout path, passing 0 for the seconds argument it ignores.
                    timeoutListener.onTimer(0);
                }
            }
        });
    }

    @Override
    protected void initLogic(Bundle savedInstanceState) {
        pollTimer = new CountdownTimer();
        // Each tick of this timer runs pollListener; 1000 and 3000 are its timing arguments.
        pollTimer.start(pollListener,1000, 3000);

        timeoutTimer = new CountdownTimer();
        // 5 * 60 * 1000 gives 300000, five minutes when read as milliseconds.
        timeoutTimer.start(timeoutListener, 5 * 60 * 1000);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate so originalDevice is set before the base class's own setup
        // runs.
        originalDevice = (DeviceItem) serializeFromArguments("device_item");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();

        if (pollTimer != null)
            pollTimer.cancel();

        // animateImage is assigned in initView, and this call stops its frame loop.
        animateImage.stopAnimation();

        super.onDestroy();
    }

    @Override
    protected void initView() {

        setTitle(AppResources.string.add_product);

        animateImage = (AnimateImage) findView(AppResources.id.piv_content);
        animateImage.setImageResources(AnimationFrames.WAITING_WIFI_FRAMES);
        // Cycles WAITING_WIFI_FRAMES using the 750 duration held in animDuration.
        animateImage.startAnimation(animDuration);
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_add_device_connect,null);
    }
}
