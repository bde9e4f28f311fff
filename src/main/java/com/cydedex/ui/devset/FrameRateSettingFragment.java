/*
 * Lets the user pick a device's frame rate of 10, 20 or 25 on a three-button selector. The device
 * from the arguments gives the first value shown. A server fetch then refreshes the device's
 * fields and the selector. A tap on a rate other than the current one shows a loading dialog and
 * sends the new value, and the reply dismisses the dialog. The frameRate field holds the last rate
 * drawn by setFrameRateUi, and both the tap check and the rollback after a failed update rely on
 * it.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.ThreeButtonsView;
import com.nine.nson.Nson;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.util2.AppUtils;
import app.util2.DialogUtils;

public class FrameRateSettingFragment extends BaseFragment implements ThreeButtonsView.OnButtonClickListener {
    private Dialog loadingDialog = null;
    /**
     * Last rate passed to setFrameRateUi, which may lie outside 10, 20 and 25; taps are compared
     * against it.
     */
    private int frameRate=0;
    private DeviceItem deviceItem;
    private ThreeButtonsView soundSensitivityButtons;
    /**
     * Clearing the reference makes a second call do nothing.
     */
    private void dismissLoadingDialog()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    public static FrameRateSettingFragment newInstance(DeviceItem deviceItem){
        FrameRateSettingFragment fragment=new FrameRateSettingFragment();
        Bundle bundle=new Bundle();
        bundle.putSerializable("device_item",deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle savedInstanceState) {

    }

    private void initButtons() {
        setTitleRes(R.string.txt_setting_item_frame_rate);
        soundSensitivityButtons = (ThreeButtonsView)findView(R.id.tbv_sound_detection_sensitivity);
        soundSensitivityButtons.setOnButtonClickListener(this);
    }
    /**
     * 更新布局显示
     *
     * @param position
     */
    public void setButtonPosition(int position) {
        soundSensitivityButtons.setPosition(position);
    }

    @Override
    public void onClick(int position) {
        // Positions 0, 1 and 2 map to 10, 20 and 25; any other position falls back to 10.
        int selItem = 10;
        switch (position) {
            case 0:
                selItem = 10;
                break;
            case 1:
                selItem = 20;
                break;
            case 2:
                selItem = 25;
                break;
        }

        // Tapping the active rate sends nothing. Example: if the server reports 15, button 1 is
        // shown, yet tapping it sends 20 because 20 differs from 15.
        if (selItem != frameRate) {
            loadingDialog=DialogUtils.showDefaultLoadingDialog(activity);
            updateFrameRate(selItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // deviceItem is read here and later used by initData and updateFrameRate.
        deviceItem= (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected void initViews() {
        initButtons();
        initData();
    }

    private void initData() {
        // The value from the arguments is shown at once, before the server reply replaces it.
        setFrameRateUi(deviceItem.frame_rate);
        loadingDialog=DialogUtils.showDefaultLoadingDialog(activity);
        DeviceApi.getDeviceListByIds(deviceItem.physical_id, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int errCode, JSONObject data) {

                dismissLoadingDialog();

                if (ErrorCodes.isSuccess(errCode)) {
                    try {
                        JSONArray array = data.getJSONArray("data");
                        JSONObject deviceJson = array.getJSONObject(0);
                        // Nson copies the first returned device's fields onto deviceItem; on a
                        // parse error the old fields stay and the selector is redrawn from them.
                        Nson.fromJson(deviceItem, deviceJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                          setFrameRateUi(deviceItem.frame_rate);
                } else {
                    // A failed fetch keeps the value from the arguments and shows the same toast
                    // as a failed update.
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    private void setFrameRateUi(int frameRate) {
        this.frameRate=frameRate;
        // Unknown rates highlight the middle button while frameRate keeps the raw value.
        switch (frameRate){
            case 10:
                setButtonPosition(0);
                break;
            case 20:
               setButtonPosition(1);
              break;
            case 25:
                setButtonPosition(2);
                break;
            default:
                setButtonPosition(1);
                break;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_frame_rate_setting,container,false);
    }

    /**
     * 更改帧率
     * @param rate
     */
    public void updateFrameRate(final int rate){
        DeviceApi.setDeviceOptionItem(deviceItem,"frame_rate", rate, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int errCode) {

                dismissLoadingDialog();

                if(ErrorCodes.isSuccess(errCode)){
                    if(rate==10||rate==20||rate==25){
                        setFrameRateUi(rate);
                    }
                    AppUtils.showShortToastRes(R.string.errcode_100100074);
                }else{
                    // Redraws the selector from the rate held before the tap.
                    setFrameRateUi(frameRate);
                    AppUtils.showShortToastRes(R.string.errcode_100100107);
                }

            }
        });
    }
}
