/*
 * Shows three turn-off delay options (30, 60 and 120) for the automatic night-light mode and sends
 * the chosen delay to the device. The device item comes from the arguments in onCreate.
 * onCreateView inflates the layout once, binds the option views and marks the one that matches
 * light_off_after. If the item's light_mode is not 2 when the views are bound, the current delay
 * is sent at once with mode 2, so showing the page switches the device to this mode. Each send
 * goes through DeviceApi.setLightSchedule, and only a successful result updates the shared item
 * and passes it back through the listener.
 */
package app.light.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.AppUtils;
import app.util2.DialogUtils;

public class AutoNightLightFragment extends NightLightBaseFragment implements View.OnClickListener {

    /**
     * Set from getActivity in onCreateView and used only to host the loading dialog.
     */
    private Context context = null;
    /**
     * Kept across onCreateView calls so the layout is inflated once, while bindViews still runs
     * every time.
     */
    private View rootView = null;

    private DeviceItem deviceItem;


    /**
     * Index order must match updateSelection: 0 is 30, 1 is 60 and 2 is 120.
     */
    private View[] timeOptionViews;

    public static AutoNightLightFragment newInstance(DeviceItem deviceItem) {
        AutoNightLightFragment fragment = new AutoNightLightFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("device_item", deviceItem);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Produces an object with light_mode and light_off_after keys, for example 2 and 60. On
     * JSONException the trace is printed and whatever was added so far is serialized.
     */
    private String buildParamsJson(int lightMode, int lightOffAfter) {

        JSONObject paramsObject = new JSONObject();
        try {
            paramsObject.put("light_mode", lightMode);
            paramsObject.put("light_off_after", lightOffAfter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paramsObject.toString();
    }

    /**
     * Needs timeOptionViews to be built first, because updateSelection walks that array.
     */
    private void applyCurrentSelection() {
        int lightOffAfter = deviceItem.light_off_after;
        updateSelection(lightOffAfter);
    }

    // 绑定视图
    private void bindViews(View rootView) {

        View turnOff30sView = rootView.findViewById(AppResources.id.tv_turn_off_after_30s);
        View turnOff60sView = rootView.findViewById(AppResources.id.tv_turn_off_after_60s);
        View turnOff120sView = rootView.findViewById(AppResources.id.tv_turn_off_after_120s);

        turnOff30sView.setOnClickListener(this);
        turnOff60sView.setOnClickListener(this);
        turnOff120sView.setOnClickListener(this);

        timeOptionViews = new View[] {turnOff30sView, turnOff60sView, turnOff120sView};

        applyCurrentSelection();

        // 远程设置 (2: 自动模式)
        if (2 != deviceItem.light_mode) {
            // Sends the stored delay unchanged only to switch the mode. On success light_mode
            // becomes 2, so later binds skip this step.
            sendLightOffAfter(deviceItem.light_off_after);
        }

    }

    /**
     * The loading dialog is dismissed before the result is checked. The item and the highlight
     * change only on success, so a failed request leaves the old option selected.
     */
    private void sendLightOffAfter(final int lightOffAfter) {
        final Dialog loadingDialog = DialogUtils.showLoadingDialogRes(context, AppResources.string.txt_wait_loading);

        final String lightOffAfterParams = buildParamsJson(2, lightOffAfter);
        DeviceApi.setLightSchedule(deviceItem, lightOffAfterParams, new MomentCallbacks.ResultListener() {

            @Override
            public void onResult(int errorCode) {
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (ErrorCodes.isSuccess(errorCode)) {
                    deviceItem.light_mode = 2;
                    deviceItem.light_off_after = lightOffAfter;

                    updateSelection(deviceItem.light_off_after);
                    // Relies on setListener having been called, as NightLightSettingsFragment does
                    // for this page.
                    listener.setDeviceItem(deviceItem);

                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorCode));
                }

            }
        });
    }

    /**
     * Any value other than 30, 60 or 120, such as 0, falls through to index 0, so the 30 option
     * shows as selected. For example, 120 gives index 2, which selects the third view and clears
     * the other two.
     */
    private void updateSelection(int lightOffAfter) {

        int selectedIndex = 0;
        switch (lightOffAfter) {
            case 30:
                selectedIndex = 0;
                break;
            case 60:
                selectedIndex = 1;
                break;
            case 120:
                selectedIndex = 2;
                break;
        }
        for (int i = 0; i < timeOptionViews.length; i++) {
            timeOptionViews[i].setSelected(i == selectedIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        if (null == rootView) {
            rootView = inflater.inflate(AppResources.layout.fragment_night_light_set_auto, null);
        }
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the delay that is already stored does nothing. Any other option sends that delay
        // with mode 2.
        if (id == AppResources.id.tv_turn_off_after_30s) {
            if (30 != deviceItem.light_off_after)
                sendLightOffAfter(30);
        } else if (id == AppResources.id.tv_turn_off_after_60s) {
            if (60 != deviceItem.light_off_after)
                sendLightOffAfter(60);
        } else if (id == AppResources.id.tv_turn_off_after_120s) {
            if (120 != deviceItem.light_off_after)
                sendLightOffAfter(120);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the arguments lack the key.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }
}
