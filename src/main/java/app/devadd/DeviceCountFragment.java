/*
 * Lets the user pick how many devices to add, from 1 to 255, with minus and plus buttons. On
 * submit it writes the count into the shared add-device status and moves on to Wi-Fi configuration
 * with that count.
 */
package app.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;

import devadd.AddDeviceBaseFragment;

@SuppressLint("ValidFragment")
public class DeviceCountFragment extends AddDeviceBaseFragment {
    private TextView countText;

    private int count = 1;
    private View submitButton;

    private View plusButton;
    private View minusButton;
    /**
     * One listener serves all three buttons and switches on view id. Minus stops at 1 and plus
     * stops at 255, so pressing plus at 255 changes neither the count nor the text.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int vid = v.getId();
            if (vid == AppResources.id.iv_minus) {
                if (1 < count) {
                    count--;
                    countText.setText("" + count);
                }
            } else if (vid == AppResources.id.iv_plus) {
                if (count < 255) {
                    count++;
                    countText.setText("" + count);
                }
            } else if (vid == AppResources.id.btn_submit) {
                // Stored in the status before navigating, because WifiConnectFragment later
                // compares the number of devices found with totalDeviceCount.
                statusInfo.totalDeviceCount = count;
                startFragment(WifiConfigFragment.newInstance(statusInfo, count), true);
            }
        }
    };

    /**
     * The status travels in the arguments bundle under "status_info", the same key the other
     * add-device factories use.
     */
    public static DeviceCountFragment newInstance(AddDeviceStatus status) {
        Logger.logDebug();
        DeviceCountFragment frag = new DeviceCountFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", status);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    protected void onInitData(Bundle bundle) {
    }

    @Override
    protected void initViews() {
        submitButton = findViewById(AppResources.id.btn_submit);
        plusButton = findViewById(AppResources.id.iv_plus);
        minusButton = findViewById(AppResources.id.iv_minus);
        countText = findViewById(AppResources.id.tv_count);
        // The text is set here because the count starts at 1 before any click.
        countText.setText("" + count);
        submitButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(AppResources.layout.devadd_fragment_ipc_count, null);
    }
}
