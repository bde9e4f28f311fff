/*
 * Lets the user pick how many devices to add, from 1 up to the channel count of the device named
 * by statusInfo.devId, then either closes the activity or goes on to Wi-Fi configuration. onCreate
 * starts an asynchronous device lookup that fills maxCount, initViews wires the four buttons to
 * one shared click listener, and that listener keeps count and its label in step. The chosen count
 * travels forward on statusInfo.
 */
package devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import account.DeviceManager;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

@SuppressLint("ValidFragment")
public class ContinueIpcFragment extends AddDeviceBaseFragment {

    /**
     * Starts at 1, and the listener never lets it drop below 1, so initViews first shows 1.
     */
    private int count = 1;
    // upper bound for the count, taken from the device's channel count
    private int maxCount;
    private View finishButton;
    private View continueButton;

    private View plusButton;
    private View minusButton;
    private TextView countText;

    public ContinueIpcFragment() {
    }

    /**
     * Packs the status object into the arguments under the key status_info; the public no-argument
     * constructor lets the framework recreate the fragment from these arguments.
     */
    public static ContinueIpcFragment newInstance(AddDeviceStatus deviceInfo) {
        Logger.logDebug();
        ContinueIpcFragment fragment = new ContinueIpcFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", deviceInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup is asynchronous, so maxCount stays 0 until onDevice runs with a non-null
        // item; until then, or if the item is null, plus changes nothing because count 1 is not
        // below 0.
        DeviceManager.getInstance().getDeviceAsync(statusInfo.devId, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDevice(DeviceItem item) {
                if (item != null) {
                    maxCount = item.channelCount();
                }
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.devadd_fragment_continue_ipc, null);
    }

    @Override
    protected void initViews() {
        finishButton = findView(R.id.btn_finish);
        continueButton = findView(R.id.btn_continue);

        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);

        countText = (TextView) findView(R.id.tv_count);
        countText.setText("" + count);

        finishButton.setOnClickListener(clickListener);
        continueButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
    }

    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Minus stops at 1 and plus stops at maxCount; e.g. with maxCount 4 and count 4, a
            // plus tap leaves count and label unchanged.
            if (id == R.id.iv_minus) {
                if (1 < count) {
                    --count;
                    countText.setText("" + count);
                }
            } else if (id == R.id.iv_plus) {
                if (count < maxCount) {
                    ++count;
                    countText.setText("" + count);
                }
            } else if (id == R.id.btn_finish) {
                // Finish ends the flow without writing count to statusInfo.
                closeActivity();
            } else if (id == R.id.btn_continue) {
                // The chosen count is stored on the shared status object before that object is
                // handed to WifiConfigFragment.
                statusInfo.totalDeviceCount = count;
                startFragment(WifiConfigFragment.newInstance(statusInfo), true);
            }
        }
    };
}
