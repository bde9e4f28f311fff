/*
 * Shows and edits a light's brightness. When its view is created, it reads the device's 0–255
 * brightness from the hosting LightControlActivity and scales it to a 0.01–1 fraction for the
 * BrightnessBar and a percentage label. Every bar change updates the label. Only changes marked as
 * from the user send the new 0–255 value through DeviceApi behind a loading dialog, and the value
 * is written back to the shared device item once the call succeeds.
 */
package app.light.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.lightcolor.BrightnessBar;
import com.cydedex.ui.light.LightControlActivity;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.util2.DialogUtils;

public class BrightnessFragment extends BaseFragment implements BrightnessBar.OnBrightnessChangedListener {
    private View rootView;

    private TextView brightnessText;
    private BrightnessBar brightnessBar;
    private Dialog progressDialog;

    @Override
    protected void loadData() {

    }

    @Override
    protected void initData(Bundle bundle) {

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_white_light, container, false);
        initPageViews();
        updateBrightnessUi();
        return rootView;
    }

    /**
     * 更新亮度信息
     */
    private void updateBrightnessUi() {
        // The cast assumes the host is LightControlActivity. A stored brightness of 128 gives
        // 128/255 ≈ 0.502, shown as 50%; 0 is raised to 0.01, so the label reads 1%.
        float progress = ((LightControlActivity) getActivity()).getDevice().light_brightness / 255f;
        if (progress > 1) progress = 1.0f;
        else if (progress < 0.01) progress = 0.01f;
        brightnessBar.setBrightness(progress);
        brightnessText.setText(String.format("%s%%", getString(R.string.text_color_fragment_brightness,
                "" + (int) (progress * 100))));
    }


    private void initPageViews() {


        // 亮度设置
        brightnessText = rootView.findViewById(R.id.tv_brightness);
        brightnessBar = rootView.findViewById(R.id.bb_brightness);
        bindBrightnessListener();

    }

    private void bindBrightnessListener() {
        brightnessBar.setOnBrightnessChangedListener(this);
    }

    @Override
    public void onBrightnessChanged(float progress, boolean fromUser) {
        Logger.logErrorTagged("aaa", "------------------------     " + progress);
        brightnessText.setText(String.format("%s%%", getString(R.string.text_color_fragment_brightness,
                "" + (int) (progress * 100))));
        if (fromUser) {
            final DeviceItem deviceItem = ((LightControlActivity) getActivity()).getDevice();

            // Scales back to 0–255 and rounds half up by adding 0.5 before truncating: progress
            // 0.5 gives 127.5, which is sent as 128.
            final float value = 255 * progress;
            progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            DeviceApi.setDoorLightOption(deviceItem.physical_id, "light_brightness", (int) (value + 0.5), new MomentCallbacks.ResultListener() {
                @Override
                public void onResult(int ret) {
                    // The field is nulled after dismissal, so a later callback finds null and does
                    // not dismiss the same dialog again.
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // The local device item changes only on success, so a failed request leaves
                    // the stored brightness as it was.
                    if (ErrorCodes.isSuccess(ret)) {
                        deviceItem.light_brightness = (int) (value + 0.5);
                    }
                }
            });
        }
    }
}
