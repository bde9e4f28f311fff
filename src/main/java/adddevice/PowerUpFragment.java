/*
 * Shows the wireless power-up picture and tip, and its next button opens AddIpcCountFragment with
 * the same statusInfo. WifiConnectFragment also comes back here when the user chooses to try the
 * Wi-Fi connection again.
 */
package adddevice;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

import devadd.AddDeviceBaseFragment;

/**
 * Power on 无线设备
 */
@SuppressLint("ValidFragment")
public class PowerUpFragment extends AddDeviceBaseFragment {
    protected View nextButton;
    protected TextView tipText;
    protected ImageView powerImage;

    /**
     * Passes the shared add-device status in under the "status_info" argument key, like the other
     * steps.
     */
    public static PowerUpFragment newInstance(AddDeviceStatus status) {
        Logger.logDebug();

        PowerUpFragment fragment = new PowerUpFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", status);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void initData(Bundle extras) {
    }


    @Override
    protected void initView() {
        setTitle(R.string.title_add_device_mode_one_key);

        nextButton = findView(R.id.btn_submit);
        tipText = (TextView) findView(R.id.tv_content);
        powerImage = (ImageView) findView(R.id.iv_power_up);
        powerImage.setImageResource(R.drawable.adddev_wireless_power);
        tipText.setText(R.string.txt_adddev_wireless_power_up);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves on to choosing the device count, carrying the status object forward.
                startFragment(AddIpcCountFragment.newInstance(statusInfo), true);
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_power_up, null);
    }
}
