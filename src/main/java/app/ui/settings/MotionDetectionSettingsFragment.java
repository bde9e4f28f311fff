/*
 * Shows and changes a device's motion-detection sensitivity as one of three buttons, each level
 * with its own tip line, and opens the detection-area screen. Arguments from newInstance are read
 * in onCreate. Each onResume fetches the device by id, stores it in deviceItem and applies its
 * motion_sensitivity. Choosing a different button sends the new value and applies it on success.
 * motionSensitivity holds the last applied value, and button clicks compare against it; deviceItem
 * stays null until a fetch succeeds.
 */
package app.ui.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.ThreeButtonsView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.DialogUtils;
import app.util2.ToastUtils;

/**
 * 移动侦测设置
 */
public class MotionDetectionSettingsFragment extends BaseFragment implements View.OnClickListener, ThreeButtonsView.OnButtonClickListener{

    private String deviceId;
    /**
     * This type is passed with every sensitivity update.
     */
    private int detectionType;
    private DeviceItem deviceItem;
    private int channelId;
    // sensitivity values: 0=low, 1=medium, 2=high
    private int motionSensitivity = 0;

    private ThreeButtonsView sensitivityButtons;
    private TextTextItemView detectionAreaItem;
    private TextView tipText;
    private Dialog loadingDialog;

    /**
     * The argument keys here must match the ones read back in onCreate.
     */
    public static MotionDetectionSettingsFragment newInstance(String deviceId, int type, int channelId){
        MotionDetectionSettingsFragment frag = new MotionDetectionSettingsFragment();
        Bundle args = new Bundle();
        args.putString("extra_device_id", deviceId);
        args.putInt("type", type);
        args.putInt("EXTRA_CHANNEL_ID", channelId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // No parent is given, so the root view is inflated without parent layout params.
        return inflater.inflate(R.layout.fragment_motion_detection_settings, null);
    }

    @Override
    protected void onInitView() {
        sensitivityButtons = (ThreeButtonsView) findView(R.id.tbv_motion_detection_setting);
        detectionAreaItem = (TextTextItemView) findView(R.id.item_detection_area);

        tipText = (TextView) findView(R.id.item_tip);
        // For this brand the tip is blanked. updateTipText also returns early for it, so the tip
        // stays blank at every level.
        if (BrandConfig.isAlternateBrand()) {
            // clear the sensitivity description text
            tipText.setText(" ");
        }
        bindListeners();
    }

    @Override
    protected void onInitTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_zone_detection_setting);
    }

    public void loadDeviceInfo(){
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        DeviceApi.getDeviceListByIds(deviceId, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int rc, JSONObject result) {
                // The dialog is dismissed before rc is checked, so it also closes on failure.
                loadingDialog.dismiss();
                if (ErrorCodes.isSuccess(rc)) {
                    try {
                        // Only the first element of "data" is used. If the array is empty,
                        // getJSONObject(0) throws JSONException, which is handled the same as a
                        // parse failure: deviceItem becomes null and an error toast is shown.
                        JSONArray jsonArray = result.getJSONArray("data");
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        deviceItem = DeviceItem.createFromJson(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        deviceItem = null;
                    }
                    if (deviceItem != null) {
                        // The server's value updates the field, the button position and the tip
                        // together.
                        setMotionSensitivity(deviceItem.motion_sensitivity);
                    } else {
                        ToastUtils.showShortToastRes(R.string.errcode_100100107);
                    }
                } else {
                    ToastUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    public void bindListeners(){
        sensitivityButtons.setOnButtonClickListener(this);
        detectionAreaItem.setOnClickListener(this);
    }

    /**
     * Keeps motionSensitivity, the selected button and the tip in step. The expected levels are 0,
     * 1 and 2.
     */
    public void setMotionSensitivity(int sensitivity) {
        motionSensitivity = sensitivity;
        sensitivityButtons.setPosition(sensitivity);
        updateTipText(sensitivity);
    }

    private void updateTipText(int sensitivity) {
        if (BrandConfig.isAlternateBrand()) {
            return;
        }
        // A value outside 0 to 2 matches no case and leaves the previous tip text.
        switch (sensitivity) {
            case 0:
                tipText.setText("Only detect large movements, less notifications.");
                break;
            case 1:
                tipText.setText("All activity means motion detection is more easily triggered..");
                break;
            case 2:
                tipText.setText("Detect all movements, more notifications.");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.item_detection_area){
            // deviceItem is passed as it is, so a tap before the first fetch succeeds passes null.
            ZoneDecPlayActivity.launch(getContext(),deviceItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used without a check, so the fragment must be created through
        // newInstance.
        deviceId = getArguments().getString("extra_device_id");
        detectionType = getArguments().getInt("type");
        channelId = getArguments().getInt("EXTRA_CHANNEL_ID");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device is fetched again on every resume, so returning to this screen reapplies the
        // server's value behind a loading dialog.
        loadDeviceInfo();
    }

    /**
     * This is the ThreeButtonsView callback with the chosen index. Choosing the level already
     * applied sends nothing.
     */
    @Override
    public void onClick(final int position) {
        Logger.logError("mSensitivity="+motionSensitivity);
        if(motionSensitivity != position){
            final int sensitivity = position;
            loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
            DeviceApi.setDeviceParamByKey(deviceId, detectionType, "motion_sensitivity",
                    sensitivity, new MomentCallbacks.ResultListener() {
                        @Override
                        public void onResult(int rc) {
                            loadingDialog.dismiss();
                            if (ErrorCodes.isSuccess(rc)) {
                                // motionSensitivity changes only after the server confirms the new
                                // value.
                                setMotionSensitivity(sensitivity);
                                ToastUtils.showShortToastRes(R.string.errcode_100100074);
                            } else {
                                ToastUtils.showShortToast(ErrorCodes.getErrorMessage(rc));
                                // On failure the old value is re-applied. For example, with 0
                                // applied and 2 tapped, a failure calls setPosition(0) and
                                // restores the level-0 tip.
                                setMotionSensitivity(motionSensitivity);
                            }
                        }
                    });
        }
    }
}
