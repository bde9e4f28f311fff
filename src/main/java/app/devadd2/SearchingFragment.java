/*
 * Runs the device search screen: during data setup it asks the host AddDeviceActivity to start
 * scanning, spins an icon while waiting, and listens on the event bus for the outcome. A
 * search-finished event opens DeviceNameFragment with the activity's newly found devices, and a
 * timeout event opens SearchTimeoutFragment; both carry the same statusInfo.
 */
package app.devadd2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.cydedex.AppResources;
import com.cydedex.ui.devadd.AddDeviceActivity;

import app.navigation.EventMessage;

import devadd.AddDeviceBaseFragment;

public class SearchingFragment extends AddDeviceBaseFragment {

    private ImageView spinnerIcon;

    public static SearchingFragment newInstance(AddDeviceStatus status) {
        SearchingFragment fragment = new SearchingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Assumes the host is AddDeviceActivity; any other host throws ClassCastException.
        AddDeviceActivity addDeviceActivity = (AddDeviceActivity)getActivity();
        addDeviceActivity.startScan();

        this.spinnerIcon = (ImageView)findView(AppResources.id.iv_power_up_anim);
    }

    @Override
    public void onResume() {
        super.onResume();
        // One full turn about the view's centre every 2000 ms, repeated forever at constant speed
        // and built anew on each resume.
        Animation rotateAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(2000L);  // ms
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setStartOffset(10L);
        spinnerIcon.setAnimation(rotateAnimation);
    }

    @Override
    protected void initViews() {
        setTitleRes(AppResources.string.txt_home_add_device);
    }

    protected boolean keepScreenOn() {
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.devadd_lan_search_devices, null);
    }

    /** The add flow's events (search finished, timed out...) come on the default EventBus. */
    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEvent(EventMessage event) {
        // Codes other than 337 and 336 match no case and are ignored.
        switch (event.what) {
            case 337: // search finished
                AddDeviceActivity addDeviceActivity = (AddDeviceActivity)getActivity();
                // getNewDevices() is read when the event arrives, so it holds whatever the scan
                // found up to then.
                startFragment(DeviceNameFragment.newInstance(statusInfo, addDeviceActivity.getNewDevices()), true);
                break;
            case 336: // search timed out
                startFragment(SearchTimeoutFragment.newInstance(statusInfo), true);
                break;
        }
    }
}
