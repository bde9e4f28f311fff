/*
 * Shows a counter from 1 to 255 and passes the chosen value to Wi-Fi configuration. initViews
 * titles the screen by the kind of device in statusInfo, then hooks the plus, minus and submit
 * views to one listener. That listener edits count, mirrors it in the label, and on submit stores
 * it on statusInfo and opens WifiConfigFragment.
 */
package devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

@SuppressLint("ValidFragment")
public class IpcCountFragment extends AddDeviceBaseFragment {

    protected View submitButton;
    protected View plusButton;
    protected View minusButton;
    protected TextView countText;
    private int count = 1;

    public IpcCountFragment() {
    }

    /**
     * Stores the status object under the key status_info for the framework to hand back when the
     * fragment is created.
     */
    public static IpcCountFragment newInstance(AddDeviceStatus deviceInfo) {
        Logger.logDebug();
        IpcCountFragment fragment = new IpcCountFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", deviceInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }

    @Override
    protected void initViews() {

        // Checks run in the order wireless, smart kit, accessory, so the first match sets the
        // title; if none matches, setTitle is not called here.
        if (statusInfo.isWireless()) {
            setTitle(R.string.title_adddev_add_wireless);
        } else if (statusInfo.isSmartKit()) {
            setTitle(R.string.title_adddev_add_smart_kit);
        } else if (statusInfo.isAccessory()) {
            setTitle(R.string.title_adddev_add_accessory);
        }

        submitButton = findView(R.id.btn_submit);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);

        countText = (TextView) findView(R.id.tv_count);
        countText.setText("" + count);

        submitButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
    }

    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Count stays within 1 to 255: minus at 1 and plus at 255 are ignored, so e.g. three
            // plus taps from 1 show 4.
            if (id == R.id.iv_minus) {
                if (1 < count) {
                    --count;
                    countText.setText("" + count);
                }
            } else if (id == R.id.iv_plus) {
                if (count < 255) {
                    ++count;
                    countText.setText("" + count);
                }
            } else if (id == R.id.btn_submit) {
                // The count is written into statusInfo before the next step so that WifiConfigFragment
                // receives it.
                statusInfo.totalDeviceCount = count;
                startFragment(WifiConfigFragment.newInstance(statusInfo), true);
            }
        }
    };
}
