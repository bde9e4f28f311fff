/*
 * Shows an alert screen for an incoming emergency alarm push. On start it begins looping vibration
 * and an alarm sound, converts the push payload into an AlarmItem, then loads all devices
 * asynchronously to find the device that raised the alarm and the cameras the user may watch.
 * bindAlarm fills the text, time and icon once that list arrives. Back and swipe-back are
 * disabled. The handlers here that close the screen are the successful urgent-flag clear and event
 * 213, and both reset the stored urgent time to 0. onDestroy stops the sound and vibration.
 */
package com.cydedex.ui.devset;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.doorbell.CallingController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import account.DeviceManager;
import account.LoginManager;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.playback2.CameraPlayLauncher;
import app.prefs.UserPrefs;
import app.util2.AppUtils;
import app.util2.DateUtils;

/**
 * 紧急事件
 */
public class EmergencyFragment extends BaseFragment implements View.OnClickListener
{

    private ImageView           iconView;               // 紧急事件图标
    private TextView            descText, targetText, timeAndHomeText; // 紧急事件描述、目标、时间与家庭名明文本
    private View                dividerLine;            // 分割线
    private TextView            viewVideoButton;        // “查看视频”按钮
    private LoadingBtn          releaseStateButton;     // “取消紧急状态”按钮
    private ProgressBar         loadingProgress;        // 图标区域的加载进度条

    private DeviceManager       deviceManager;          // 设备管理类
    private List<DeviceItem>    videoDevices;           // 可以观看视频的设备列表
    private DeviceItem          device;                 // 报警所涉及的设备
    private AlarmItem           alarmItem;              // 报警信息
    private long                urgentTime;
    /**
     * Push payload from the arguments; only its alarm type, device id and create time are copied
     * into alarmItem.
     */
    private PushAlarmInfo       pushAlarmInfo;

    @Override
    protected void initArguments(Bundle savedInstanceState)
    {
        Logger.logDebug();

        urgentTime = longFromArguments("extra_urgent_time", 0L);


        pushAlarmInfo = (PushAlarmInfo) serializeFromArguments("extra_alarm_info");
        // Feedback starts before the device list is requested, so sound and vibration run even if
        // the list never arrives; they stop only through stopAlarmFeedback in onDestroy.
        startAlarmFeedback();
        //转换为AlarmItem对象
        alarmItem = new AlarmItem();
        alarmItem.type = pushAlarmInfo.alarm_type;
        // The push time is in seconds while alarmItem holds milliseconds, e.g. 90 becomes 90000;
        // bindAlarm formats this value.
        alarmItem.create_time = pushAlarmInfo.create_time * 1000; // the push gives seconds
        alarmItem.from_id = pushAlarmInfo.dev_id;

        deviceManager = DeviceManager.getInstance();
        // The callback fills videoDevices and device and then binds the alarm; if the list is null
        // or empty, bindAlarm is not called and no text, icon or visibility is changed.
        deviceManager.loadAllDevices(new DeviceManager.DeviceListCallback()
        {
            @Override
            public void onResult(List deviceList)
            {
                if (deviceList != null && deviceList.size() > 0)
                {
                    // Reusing and clearing the list keeps a repeated callback from stacking
                    // duplicate devices.
                    if (videoDevices == null)
                    {
                        videoDevices = new ArrayList<DeviceItem>();
                    }
                    else
                    {
                        videoDevices.clear();
                    }

                    // 筛选可以观看视频的设备，并找出报警所涉及的设备
                    for (DeviceItem deviceItem : (List<DeviceItem>) deviceList)
                    {
                        // A device counts as watchable only when isFuncCapacityValid(0) holds and
                        // the user either owns it or its shared video is not off; ownership alone
                        // does not skip the capability check.
                        if (deviceItem.isFuncCapacityValid(0) && (deviceItem.isOwned() || !deviceItem.isSharedVideoOff()))
                        {
                            videoDevices.add(deviceItem);
                        }
                        // Matches physical_id against the push's dev_id. If several match, the
                        // last wins. If none match, device stays null and bindAlarm leaves the
                        // description and target text unset.
                        if (deviceItem.physical_id.equals(alarmItem.from_id))
                        {
                            device = deviceItem;
                        }
                    }
                    bindAlarm(alarmItem);
                }
            }
        });
    }


    @Override
    public void onClick(View view)
    {
        Logger.logDebug();

        int id = view.getId();
        if (id == R.id.emergency_view_video)
        {
            // 查看视频
            if (videoDevices != null && videoDevices.size() > 0)
            {
                // With several watchable cameras the user picks one in DeviceSelectFragment; with
                // exactly one, playback starts on it directly; with none, the tap does nothing.
                if (videoDevices.size() > 1)
                {
                    // 支持视频观看的设备数量大于1，跳入设备选择列表界面；
                    startFragment(DeviceSelectFragment.class);
                }
                else
                {
                    if (videoDevices.get(0) != null)
                    {
                        CameraPlayLauncher.launch(activity, videoDevices.get(0), 0, 0, 0L);
                    }
                }
            }
        }
        else if (id == R.id.release_emergency_state)
        {
            // 取消紧急状态,首也要向服务器请求一下，返回成功再界面更新
            clearUrgentState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.logDebug();

        // With back and swipe-back disabled, the screen is left through finish() in
        // clearUrgentState or handleMessage.
        setBackEnabled(false);
        ((StandardActivity) getActivity()).setSwipeBackEnable(false);
    }

    @Override
    public void onDestroy()
    {
        Logger.logDebug();

        super.onDestroy();

        // Without this the looping vibration and sound would keep running after the screen is
        // gone.
        stopAlarmFeedback();
    }

    /* 初始化视图*/
    @Override
    protected void initViews()
    {
        iconView = (ImageView) findView(R.id.emergency_icon);
        descText = (TextView) findView(R.id.emergency_desc);
        targetText = (TextView) findView(R.id.emergency_target);
        timeAndHomeText = (TextView) findView(R.id.emergency_time_and_home);
        dividerLine = findView(R.id.emergency_divider_line);
        viewVideoButton = (TextView) findView(R.id.emergency_view_video);
        releaseStateButton = (LoadingBtn) findView(R.id.release_emergency_state);
        loadingProgress = (ProgressBar) findView(R.id.emergency_icon_loading);

        viewVideoButton.setOnClickListener(this);
        releaseStateButton.setOnClickListener(this);

    }

    @Override
    protected boolean shouldShowTitle()
    {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_emergency, null);
    }

    public boolean isAutoRefresh()
    {
        return true;
    }

    /*消息处理*/
    @Override
    protected void handleMessage(EventMessage msg)
    {
        int what = msg.what;
        switch (what)
        {
            // Event 213 resets the stored urgent time to 0 and closes the screen without a server
            // request, the same local steps a successful clear takes.
            case 213:
                UserPrefs.putUserLong("key_urgent_time", 0L);
                finish();
                break;

            default:
                break;
        }
    }

    /* 解除紧急状态*/
    private void clearUrgentState()
    {
        Logger.logDebug();

        // The stored urgent time is reset only after the urgent-flag clear request succeeds; on failure
        // the screen stays open and a toast is shown.
        LoginManager.clearUrgentFlag(new HttpRequestManager.OnHttpResultListener()
        {
            @Override
            public void onHttpResult(int errCode, JSONObject data) {
                if (ErrorCodes.isSuccess(errCode))
                {
                    UserPrefs.putUserLong("key_urgent_time", 0L);
                    finish();
                }
                else
                {
                    AppUtils.showShortToastRes(R.string.emergency_clear_urgent_failure);
                }
            }
        });

    }


    /* 显示不同的水量状态图标*/
    private void showWaterLevelIcon(int level)
    {
        // Levels 1 to 5 pick graded icons and -1 picks the overflow icon; any other level leaves
        // the icon unchanged.
        switch(level)
        {
            case 1:
                iconView.setImageResource(R.drawable.icon_emer_water_level_1);
                break;

            case 2:
                iconView.setImageResource(R.drawable.icon_emer_water_level_2);
                break;

            case 3:
                iconView.setImageResource(R.drawable.icon_emer_water_level_3);
                break;

            case 4:
                iconView.setImageResource(R.drawable.icon_emer_water_level_4);
                break;

            case 5:
                iconView.setImageResource(R.drawable.icon_emer_water_level_5);
                break;

            case -1:
                iconView.setImageResource(R.drawable.icon_emer_water_overflow);
                break;

            default:
                break;
        }
    }

    /* 显示报警的具体信息*/
    private void bindAlarm(AlarmItem alarm)
    {
        if (device != null)
        {
            descText.setText(alarm.getDescribe(device));
            targetText.setText(alarm.getAccessoryName(device));
        }

        // 显示报警时间
        String timeString = DateUtils.formatInGmtZone("hh:mm:ss a", alarm.create_time);
        timeAndHomeText.setText(timeString);

        // The divider and the view-video button are shown only when at least one watchable camera
        // was found.
        if (videoDevices != null && videoDevices.size() > 0)
        {
            dividerLine.setVisibility(View.VISIBLE);
            viewVideoButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // 此家庭中没有可以观看视频的摄像机
            dividerLine.setVisibility(View.GONE);
            viewVideoButton.setVisibility(View.GONE);
        }

        // 切换图标显示
        switch (alarm.type)
        {
            case 27: // 遥控器
                iconView.setImageResource(R.drawable.icon_emer_remoter);
                break;
            case 24: // 声光警号
                iconView.setImageResource(R.drawable.icon_emer_sound_light);
                break;
            case 18: // 气体浓度
                iconView.setImageResource(R.drawable.icon_emer_gas);
                break;
            case 17: // 智能烟雾
                iconView.setImageResource(R.drawable.icon_emer_smoke);
                break;
            case 26: // 人体红外
                iconView.setImageResource(R.drawable.icon_emer_pir);
                break;
            case 13: // 门窗感应: 门关闭
                iconView.setImageResource(R.drawable.icon_emer_door_closed);
                break;
            case 12: // 门窗感应: 门打开
                iconView.setImageResource(R.drawable.icon_emer_door_opened);
                break;
            case 19: // 一键报警
                iconView.setImageResource(R.drawable.icon_emer_emergency_button);
                break;
            case 28: // 漏水感应
                showWaterLevelIcon(alarm.water_level);
                break;
        }

        // The icon is made visible and the progress hidden only here, at the end of binding.
        iconView.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.INVISIBLE);
    }


    /**
     * Kept so stopAlarmFeedback can cancel the vibration and release the player; both are null
     * when no feedback is running.
     */
    private Vibrator vibrator = null;
    private MediaPlayer mediaPlayer = null;

    public boolean startAlarmFeedback()
    {
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index 0 makes the pattern loop from its start until cancel() is called.
        vibrator.vibrate(CallingController.VIBRATE_PATTERN, 0);

        // Only IllegalStateException is caught; then false is returned while the vibration already
        // started keeps running.
        try
        {
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.sound_alarm);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            return true;
        }
        catch (IllegalStateException e1)
        {
            e1.printStackTrace();
            return false;
        }
    }

    public void stopAlarmFeedback()
    {
        // The null checks and the reset to null make a second call do nothing.
        if (vibrator != null)
        {
            vibrator.cancel();
            vibrator = null;
        }

        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
