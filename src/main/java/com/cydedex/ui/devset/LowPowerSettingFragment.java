/*
 * Edits one device's motion detection options, addressed by the device id in the arguments: a
 * motion switch and sensitivity, a human detection switch and sensitivity, a record time, a record
 * interval and a link to a plan list. initViews wires the listeners and then issues two fetches
 * for the same device. One fills the switches and sensitivities, the other places the record time
 * and interval buttons. Each control sends its change through ScheduleManager and reports with a
 * toast. The switch callbacks then recompute which sections are shown through updateVisibility,
 * the same method the first fetch uses.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.FourButtonsView;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ThreeButtonsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.DeviceManager;
import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.schedule2.ScheduleManager;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

public class LowPowerSettingFragment extends BaseFragment {

    /**
     * Sensitivity loaded from the server; a failed change reverts the motion buttons to it, and
     * successful changes do not update it.
     */
    private int motionSensitivity=0;
    private String deviceId;
    private FourButtonsView recordIntervalButtons;
    private ThreeButtonsView recordTimeButtons;
    private ThreeButtonsView motionButtons,humanButtons;
    private LoadingSwitch motionSwitch,shapeSwitch;
    private View contentA,contentB,contentC,contentD,contentE,blockView;
    /**
     * At most one loading dialog is referenced at a time, because showLoadingDialog dismisses the
     * previous one first.
     */
    private Dialog loadingDialog;


    public static LowPowerSettingFragment newInstance(String deviceId) {
        LowPowerSettingFragment fragment=new LowPowerSettingFragment();
        Bundle bundle=new Bundle();
        bundle.putString("extra_device_id",deviceId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle savedInstanceState) {
        // English locales get a literal title; others use the string resource.
        if (CommonUtils.isEnglishLocale()) {
            setTitle("Motion Detection Settings");
        } else {
            setTitle(getResources().getString(R.string.txt_lowpower_title_setting));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every request in this class and the plan list use this id.
        deviceId=getArguments().getString("extra_device_id");
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog that is still open when the fragment is destroyed.
        dismissLoadingDialog();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_lowpower_setting,null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(menu!=null){
            // Hides the item with id Menu.FIRST + 4 when the menu contains it; otherwise nothing
            // changes.
            MenuItem item=menu.findItem(Menu.FIRST+4);
            if(item!=null){
                item.setVisible(false);
            }
        }
    }

    @Override
    protected void initViews() {
        contentA = findView(R.id.mContentA);
        contentB = findView(R.id.mContentB);
        contentC = findView(R.id.mContentC);
        contentD = findView(R.id.mContentD);
        contentE=findView(R.id.mContentE);
        blockView=findView(R.id.ll_new_block);
        motionButtons=(ThreeButtonsView)findView(R.id.tbv_motion);
        humanButtons=(ThreeButtonsView)findView(R.id.tbv_human);
        motionSwitch = (LoadingSwitch)findView(R.id.mSwitchMotion);
        shapeSwitch = (LoadingSwitch) findView(R.id.mSwitchShape);
        setListeners();
        // This only issues a request; the switches and sensitivity buttons are set when its
        // callback runs.
        loadMotionSettings();

        //设备移动侦测录制模式
        DeviceItem deviceItem = DeviceManager.getInstance().getDevice(deviceId);
        // This second fetch reads alarm_duration and alarm_interval for the record time and
        // interval buttons. errCode is not inspected, and a missing key throws JSONException,
        // which leaves both selectors untouched.
        DeviceApi.getDeviceListByIds(deviceId, (errCode, data) -> {
            try {
                JSONArray array = data.getJSONArray("data");
                JSONObject deviceJson = (JSONObject) array.get(0);
                int mode = deviceJson.getInt("alarm_duration");
                int recordTime = deviceJson.getInt("alarm_interval");

                // alarm_duration 10, 20 and 30 select positions 0, 1 and 2; any other value
                // selects 0.
                switch (mode) {
                    case 10:
                        recordTimeButtons.setPosition(0);
                        break;
                    case 20:
                        recordTimeButtons.setPosition(1);
                        break;
                    case 30:
                        recordTimeButtons.setPosition(2);
                        break;
                    default:
                        recordTimeButtons.setPosition(0);
                        break;
                }

                // alarm_interval 0, 120, 300 and 600 select positions 0 to 3; any other value
                // selects 0.
                switch (recordTime){
                    case 0:
                        recordIntervalButtons.setPosition(0);
                        break;
                    case 120:
                        recordIntervalButtons.setPosition(1);
                        break;
                    case 300:
                        recordIntervalButtons.setPosition(2);
                        break;
                    case 600:
                        recordIntervalButtons.setPosition(3);
                        break;
                    default:
                        recordIntervalButtons.setPosition(0);
                        break;
                }
            } catch (JSONException e1) {

            }
        });

        int alarm_duration;
        alarm_duration = deviceItem.alarm_duration;
        recordIntervalButtons = (FourButtonsView) findView(R.id.tbv_record_interval);
        recordTimeButtons = (ThreeButtonsView) findView(R.id.tbv_record_time);
        recordIntervalButtons.setOnButtonClickListener(new FourButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                // Positions 0 to 3 map to 0, 120, 300 and 600, the values the fetch maps back to
                // positions; any other position sends 0.
                int selInterval = 0;
                switch (position) {
                    case 0:
                        selInterval = 0;
                        break;
                    case 1:
                        selInterval = 120;
                        break;
                    case 2:
                        selInterval = 300;
                        break;
                    case 3:
                        selInterval = 600;
                        break;
                }
                ScheduleManager.getInstance().setAlarmInterval(deviceId, selInterval, new ScheduleManager.StatusCallback() {
                    @Override
                    public void onStatus(int errCode) {
                        // Only a negative errCode counts as failure here, unlike the switch
                        // handlers, which use ErrorCodes.isSuccess.
                        if (errCode<0){
                            Toast.makeText(getContext(), getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getContext(), getResources().getString(R.string.txt_lowpower_tip_success), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        // 超时时长设置
        recordTimeButtons.setOnButtonClickListener(new ThreeButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                Log.e("aaa","选择地址AAA   "+position);
                Log.e("aaa",position+"");
                // Position p sends (p + 1) * 10, e.g. position 2 gives 30, matching the 10, 20, 30
                // mapping used on load.
                int mode = (position + 1) * 10;
                ScheduleManager.getInstance().setAlarmDuration(deviceId, mode, new ScheduleManager.StatusCallback() {
                    @Override
                    public void onStatus(int errCode) {
                        if (errCode<0){
                            Toast.makeText(getContext(), getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getContext(), getResources().getString(R.string.txt_lowpower_tip_success), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    public void dismissLoadingDialog(){
        if(loadingDialog!=null){
            loadingDialog.dismiss();
            loadingDialog=null;
        }
    }

    /**
     * 请求移动侦测设置参数
     */
    public void loadMotionSettings() {
        // Any exception, such as a missing key, is swallowed and leaves the switches,
        // sensitivities and section visibility as they were.
        DeviceApi.getDeviceListByIds(deviceId, (errCode, data) -> {
            try {
                JSONArray array = data.getJSONArray("data");
                JSONObject deviceJson = array.getJSONObject(0);

                int openMotion = deviceJson.getInt("motion_detection");
                int motionSens = deviceJson.getInt("motion_sensitivity");
                motionSwitch.setSwitchState(openMotion);
                motionSensitivity=motionSens;
                // The server's sensitivity value is used directly as the button position.
                motionButtons.setPosition(motionSensitivity);

                int openShape = deviceJson.getInt("human_detection");
                int shapeSens = deviceJson.getInt("human_sensitivity");
                shapeSwitch.setSwitchState(openShape);
                humanButtons.setPosition(shapeSens);

                Log.e("aaa","aaa  "+(openMotion==1)+"   "+(openShape==1));
                // Sections are shown only when motion_detection equals 1; the human section also
                // needs human_detection equal to 1.
                updateVisibility(openMotion == 1, openShape == 1);
            } catch (Exception e) {

            }
        });
    }

    /**
    设置各控件的监听
     */
    public void setListeners() {
        //计划列表
        findView(R.id.mContentE).setOnClickListener(view -> {

            // The plan list screen gets the same device id under the same extra key that
            // newInstance uses.
            Intent intent = new Intent(getContext(), LowPowerPlanListActivity.class);
            intent.putExtra("extra_device_id", deviceId);
            startActivity(intent);
        });

        motionButtons.setOnButtonClickListener(position -> {
            ScheduleManager.getInstance().setMotionSensitivity(deviceId, position, errorCode -> {
                // The callback's value becomes the new position unless it is -1, in which case the
                // buttons revert to motionSensitivity.
                if(errorCode!=-1){
                  motionButtons.setPosition(errorCode);
                }else{
                    motionButtons.setPosition(motionSensitivity);
                }

            });
        });

        humanButtons.setOnButtonClickListener(position -> {
            ScheduleManager.getInstance().setHumanSensitivity(deviceId, position, errorCode -> {
                // Unlike the motion buttons, a -1 result leaves the human buttons as they are,
                // with no revert.
                if(errorCode!=-1){
                    humanButtons.setPosition(errorCode);
                }
            });
        });
        //侦测开关
        motionSwitch.setOnCheckedChangedListener((buttonView, isChecked) -> {
            // The loading dialog stays up until the reply, which dismisses it before the toast.
            showLoadingDialog();
            ScheduleManager.getInstance().setMotionDetection(deviceId, isChecked, (errCode, data) -> {
                dismissLoadingDialog();
                if (!ErrorCodes.isSuccess(errCode)) {
                    Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                } else {
                    // On success the toast differs for turning detection on (isChecked equal to 1)
                    // and off.
                    if (isChecked == 1) {
                        Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_success_detect), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_off_detect), Toast.LENGTH_SHORT).show();
                    }
                }
                Log.e("aaa","aaa  "+(motionSwitch.getSwitchState()==1)+"   "+(shapeSwitch.getSwitchState()!=0));
                // Visibility is recomputed from the switches' current states, not from isChecked,
                // on success and failure alike. Here the motion switch counts as on only at 1, and
                // the shape switch at any non-zero value.
                updateVisibility(motionSwitch.getSwitchState() == 1, shapeSwitch.getSwitchState()==0?false:true);
            });
        });
        //人形侦测
        shapeSwitch.setOnCheckedChangedListener((buttonView, isChecked) -> {
            showLoadingDialog();
            ScheduleManager.getInstance().setHumanDetection(deviceId, isChecked, (errCode, data) -> {
                dismissLoadingDialog();
                Toast.makeText(getContext(), ErrorCodes.isSuccess(errCode) ? getResources().getText(R.string.txt_lowpower_tip_success) : getResources().getText(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                ErrorCodes.isSuccess(errCode);
                Log.e("aaa","bbb  "+(motionSwitch.getSwitchState()==0?false:true)+"   "+(shapeSwitch.getSwitchState()==1));
                // Here the motion switch counts as on at any non-zero state and the shape switch
                // only at 1, the reverse of the motion handler's test.
                updateVisibility(motionSwitch.getSwitchState()==0?false:true, shapeSwitch.getSwitchState() == 1);
            });
        });

    }
    public void showLoadingDialog(){
        // Dismissing first keeps an earlier dialog from staying on screen when a new request
        // starts.
        dismissLoadingDialog();
        loadingDialog= DialogUtils.showLoadingDialogRes(getContext(),R.string.txt_wait_loading);
    }

    public void updateVisibility(boolean motionOn, boolean humanOn) {
        // Example: motion on and human off shows A, B, C, E and the block view but hides D; motion
        // off hides all six, whatever the human state.
        if (motionOn) {
            contentA.setVisibility(View.VISIBLE);
            contentB.setVisibility(View.VISIBLE);
            contentC.setVisibility(View.VISIBLE);
            contentE.setVisibility(View.VISIBLE);
            blockView.setVisibility(View.VISIBLE);
            if (humanOn) {
                contentD.setVisibility(View.VISIBLE);
            } else {
                contentD.setVisibility(View.GONE);
            }
        } else {
            contentA.setVisibility(View.GONE);
            contentB.setVisibility(View.GONE);
            contentC.setVisibility(View.GONE);
            contentD.setVisibility(View.GONE);
            contentE.setVisibility(View.GONE);
            blockView.setVisibility(View.GONE);
        }
    }

}
