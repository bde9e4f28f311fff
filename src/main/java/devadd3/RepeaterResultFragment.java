/*
 * The last screen of the repeater flow: it reports how many devices were found and then leaves the
 * flow.
 */
package devadd3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppResources;

import devadd.AddDeviceBaseFragment;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

public class RepeaterResultFragment extends AddDeviceBaseFragment implements View.OnClickListener {
    private TextView tipsView;

    private View submitButton;

    public static RepeaterResultFragment newInstance(AddDeviceStatus statusInfo) {
        RepeaterResultFragment fragment = new RepeaterResultFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onInitData(Bundle bundle) {
    }

    @Override
    public void onClick(View v) {
        closeActivity();
    }

    @Override
    protected void closeActivity() {
        NavigationHelper.openPlayer(new EventMessage(308));
        getActivity().finish();
    }

    @Override
    protected void initViews() {
        tipsView = (TextView) findView(AppResources.id.tv_tips);
        submitButton = findView(AppResources.id.btn_submit);

        // The count shown is the repeater's current device_channel minus the channels it had
        // before. WifiConnectFragment puts the freshly polled device at index 0, so with
        // device_channel 6 and oldDeviceChannel 2 the tip shows 4.
        tipsView.setText(getString(AppResources.string.txt_tips_succeed_to_find,
                statusInfo.repeaterList.get(0).device_channel - statusInfo.oldDeviceChannel));

        submitButton.setOnClickListener(this);

    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return View.inflate(context, AppResources.layout.fragment_repeater_ipc_result, null);
    }
}
