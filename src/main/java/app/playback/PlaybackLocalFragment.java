/*
 * Plays back recordings from a device's local storage: it queries the record list for one day,
 * draws the recorded slices on the portrait and landscape timelines, and seeks the player to the
 * requested or earliest record. A second path talks to the device through a DeviceAccSetEngine.
 * onResume builds the engine and starts a wait timer that sends a heartbeat query every 200 ms.
 * The first reply containing "low_power_ipc" stops that wait, switches to a 1 s heartbeat and
 * starts playing. Replies with result code 21 can open the no-card or format dialogs. Days are
 * picked in PlayBackDateSelectActivity under request code 1, and onActivityResult restarts
 * playback for the chosen day.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.SdCardStorageFragment;
import com.cydedex.ui.media.calendar.PlayBackDateSelectActivity;

import java.io.Serializable;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DialogUtils;
import app.player.PlayStatusCodes;

@SuppressLint("ValidFragment")
public class PlaybackLocalFragment extends BasePlaybackFragment2 {
    /**
     * Day currently shown on the timelines. A record-list reply for any other day is reported as a
     * failed query, and openDateSelect sends this day as the current selection.
     */
    private CalendarDate timeRange;
    /**
     * Dates list returned by the date picker, passed back to it unchanged on the next open.
     */
    private List dateList = null;

    /**
     * Puts the device in the arguments bundle under "device_item", the same key this class uses in
     * its intents.
     */
    public static PlaybackLocalFragment newInstance(DeviceItem item) {
        PlaybackLocalFragment fragment = new PlaybackLocalFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(AppResources.layout.media_fragment_play_local, parent, false);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // The same item mask is hidden in both the portrait and landscape media views so the two
        // layouts match.
        portMediaView.setItemsVisibility(134299648, View.GONE);
        landMediaView.setItemsVisibility(134299648, View.GONE);
        // The first record query is posted one second after view setup rather than run inline.
        new Handler().postDelayed(() -> {
            initPlaybackData();
        }, 1000);
    }

    /**
     * time is an offset in ms from the timeline's begin time. -1 means start at the earliest
     * record of the day. showNoRecord decides whether a missing record reports STATUS_NO_RECORD.
     */
    private void startPlayback(CalendarDate date, boolean showNoRecord, long time) {
        setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);

        timeRange = date;
        DevicePlayer player = (DevicePlayer) getPlayer();
        player.stopRecord();
        // Old sections are cleared first so slices from the previous day are not shown while the
        // new query is pending.
        portTimeView.setSectionByOfftime(null);
        landTimeView.setSectionByOfftime(null);

        portTimeView.setTimeRange(timeRange, timeRange.getEndMillis(), timeRange.getBeginMillis());
        landTimeView.setTimeRange(timeRange, timeRange.getEndMillis(), timeRange.getBeginMillis());

        // The reply is asynchronous; d is the day it answers, which may no longer be timeRange if
        // another day was chosen meanwhile.
        player.queryRecordList(timeRange, new DevicePlayer.RecordListCallback() {
            @Override
            public void onRecordList(CalendarDate d, List list, long offset, String url) {
                long startOffset = time;
                if (timeRange.equals(d) && list != null) {
                    if (!list.isEmpty() && startOffset < 0) {
                        // pick the earliest record start
                        for (LocalRecordSlice item : (List<LocalRecordSlice>) list) {
                            // The first slice always sets startOffset and later slices only
                            // replace it when earlier; negative starts clamp to 0. Slices starting
                            // at 3600000 and 1200000 give 1200000.
                            if (startOffset < 0 || item.getStartTime() < startOffset) {
                                startOffset = Math.max(item.getStartTime(), 0L);
                            }
                        }
                    } else if (showNoRecord) {
                        setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD);
                    }
                } else {
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_GET_RECORD_FAILED);
                }
                // A reply for a stale day yields null, which leaves both timelines empty.
                List<List<TimeSliceItem>> listSection = timeRange.equals(d) ? Convertor.localToTime(list, 0L) : null;
                portTimeView.setSectionByOfftime(listSection);
                landTimeView.setSectionByOfftime(listSection);
                // If no start was found, startOffset stays -1 and the player is not moved.
                // Otherwise a begin of midnight plus 1200000 scrolls both timelines to 00:20:00
                // and plays from there.
                if (0 <= startOffset) {
                    long dstTime = portTimeView.getTimeAxisView().getBeginTime() + startOffset;
                    portTimeView.scrollToTime(dstTime);
                    landTimeView.scrollToTime(dstTime);
                    seekPlayer(dstTime);
                    stopStream();
                    needRestart = false;
                }
            }
        });
    }

    @Override
    protected boolean prepareData(boolean pauseAll) {
        DeviceItem deviceItem = this.deviceItem;
        if (deviceItem.isGroup() || deviceItem.device_type == 0) {
            deviceItem = getCurrentDevice();
            DeviceItem hubDev = getHubDevice(deviceItem);
            int channel = getHubChannel(deviceItem);
            if (hubDev != null && channel != -1) {
                deviceItem = hubDev;
            }
        }
        // Owning the device or holding the "pb" permission is required. Going offline returns
        // false without setting a status here.
        if (!(deviceItem.isOwned() || deviceItem.hasPermission("pb"))) {
            setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
            return false;
        } else if (!deviceItem.isOnline()) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean shouldSkipStatus(PlayStatusCodes.PlayStatus status) {
        // Pause and resume events are ignored while a blocking status is shown, so they cannot
        // replace that status.
        if (status == PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING || status == PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING) {
            if (playStatus != null) {
                switch (playStatus) {
                    case STATUS_NOT_SUB_CLOUD_SERVICE:
                    case STATUS_PERMISSION_LIMITED:
                    case STATUS_NO_RECORD_CLOUD:
                    case STATUS_NO_RECORD_CLOUD_NOW:
                    case STATUS_OFFLINE:
                    case STATUS_NO_RECORD:
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void initPlaybackData() {
        long time = getDeviceTimeMillis();
        // Today is computed in device time with a zero-offset GMT zone, because
        // getDeviceTimeMillis has already added the device offset. -1 selects the earliest record.
        startPlayback(new CalendarDate(time, new SimpleTimeZone(0, "GMT")), true, -1);
    }

    @Override
    public void onTimeChanged(int offset) {
    }

    @Override
    protected int getPlaybackMode() {
        return 1;
    }

    @Override
    public void seekToDate(CalendarDate d) {
    }

    /**
     * offset_seconds times 1000L is done in long arithmetic. An offset of 28800 adds 28,800,000
     * ms.
     */
    protected long getDeviceTimeMillis() {
        return System.currentTimeMillis() + getCurrentDevice().offset_seconds * 1000L;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches openDateSelect. Current playback stops before the new day loads.
        // The date list is cached even when no date comes back.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1) {
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    player.stopPlay();
                    stopStream();
                }

                if (data.hasExtra("extra_date_list")) {
                    dateList = (List) data.getSerializableExtra("extra_date_list");
                }

                if (data.hasExtra("extra_result_date")) {
                    CalendarDate date = (CalendarDate) data.getSerializableExtra("extra_result_date");
                    startPlayback(date, true, -1);
                }
            }
        }
    }

    /**
     * Resolves the device like prepareData. Here the channel falls back to 0 when no hub channel
     * applies, so the picker always gets a channel.
     */
    protected void openDateSelect(CalendarDate date) {
        DeviceItem deviceItem = this.deviceItem;
        int channel = channelIndex;
        if (deviceItem.isGroup() || deviceItem.device_type == 0) {
            deviceItem = getCurrentDevice();
            DeviceItem hubDev = getHubDevice(deviceItem);
            channel = getHubChannel(deviceItem);
            if (hubDev != null && channel != -1) {
                deviceItem = hubDev;
            } else {
                channel = 0;
            }
        }
        Intent intent = new Intent(hostActivity, PlayBackDateSelectActivity.class);
        intent.putExtra("device_item", deviceItem);
        intent.putExtra("extra_device_time", date);
        intent.putExtra("extra_date_list", (Serializable) dateList);
        // Before any day has loaded, the picker's current time falls back to date.
        intent.putExtra("extra_curr_time", timeRange != null ? timeRange : date);
        intent.putExtra("extra_channel", channel);

        startActivityForResult(intent, 1);
    }

    /**
     * Static, so shared by every instance of this fragment. onDestroy cancels and nulls them.
     */
    static Timer timer;
    static DeviceAccSetEngine engine;
    private DeviceAccSetEngine.SetResultCallback listener;

    /**
     * Sends an op_type 5 query with the device's physical_id. The answer arrives through the
     * engine's result callback, not as a return value.
     */
    public void sendHeartbeat() {
        if (!isActive()) {
            return;
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("op_type", 5);
            jo.put("physical_id", deviceItem.physical_id);
        } catch (JSONException e) {
        }

        if (engine != null) {
            engine.getCommonConfig(jo.toString());
        }

    }

    public void stopEngine() {
        if (!isActive()) {
            return;
        }
        engine.sendBasicOperation();
    }


    /**
     * Repeats every second after a one-second delay on the shared timer, which startWaitTimer must
     * already have created.
     */
    public void startHeartbeat() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, 1000, 1000);

    }

    /**
     * Lets the start-of-playback branch in the callback run only once per fragment instance.
     */
    boolean firstResult = true;

    /**
     * The old engine is destroyed first because the static field holds only one engine at a time.
     */
    public void initEngine(String physical_id) {
        if (engine != null) {
            engine.destroy();
        }
        engine = new DeviceAccSetEngine(physical_id);
        listener = new DeviceAccSetEngine.SetResultCallback() {
            @Override
            public void onSetResult(int resultCode, boolean isSuccess, String body) {
                // Replies that arrive after the fragment is no longer active are dropped.
                if (!isActive()) {
                    return;
                }
                Log.e("aaa", "===========  " + resultCode);

                // Order matters: the wait polling stops before the steady heartbeat starts, then
                // playback begins and the engine's basic operation is sent.
                if (body.contains("low_power_ipc") &&
                        firstResult == true) {
                    Log.e("aaa", "成功开始播放");
                    cancelWaitTimer();
                    startHeartbeat();
                    seekPlayer(channelIndex);
                    stopEngine();
                    firstResult = false;
                }
                // For code 21 the body is parsed as JSON. An sd_card value of 1 opens the no-card
                // dialog and 2 opens the format prompt. Other values and parse errors do nothing.
                if (resultCode == 21) {
                    try {
                        JSONObject jo = new JSONObject(body);

                        int sd_card = jo.getInt("sd_card");
                        Log.e("aaa", "需要格式化  " + body);

                        if (sd_card == 1) {//ipc提示插入sd卡播放时
                            showNoSdcardDialog();

                        }

                        if (sd_card == 2) {//ipc提示sd卡需要格式化后播放时
                            showFormatConfirm();

                        }

                    } catch (Exception e) {

                    }

                }

            }
        };
        engine.setResultCallback(listener);

        startWaitTimer();
    }

    /**
     * waitCount counts heartbeats sent by waitTask.
     */
    TimerTask waitTask;
    int waitCount = 0;

    public void startWaitTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        // A TimerTask cannot be scheduled twice, so the task is created and scheduled only while
        // waitTask is null.
        if (waitTask == null) {
            waitTask = new TimerTask() {
                @Override
                public void run() {
                    // Ticks run at 0, 200, ... 14800 ms and send 75 heartbeats. At 15000 ms
                    // waitCount equals 75, so STATUS_OFFLINE is posted to the UI thread and the
                    // task cancels itself.
                    if (waitCount >= 75) {
                        if (waitCount == 75) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_OFFLINE);
                                }
                            });
                            cancel();
                        }
                        return;
                    }
                    sendHeartbeat();
                    waitCount++;
                }
            };
            timer.schedule(waitTask, 0, 200);
        }
    }

    public void cancelWaitTimer() {
        try {
            // When no wait task exists yet, the resulting exception is swallowed here.
            waitTask.cancel();
        } catch (Exception e) {
        }
    }

    @Override
    public void onItem(int msgType, Message msg) {
        super.onItem(msgType, msg);
        switch (msgType) {
            // Message type 64 opens the date picker with today in device time.
            case 64:
                long time = getDeviceTimeMillis();
                openDateSelect(new CalendarDate(time, new SimpleTimeZone(0, "GMT")));
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so each resume replaces the engine and restarts the wait polling.
        initEngine(deviceItem.physical_id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A cancelled Timer cannot be reused, so it is nulled below. The next startWaitTimer
            // then builds a fresh one.
            timer.cancel();
        } catch (Exception e) {
        }
        try {
            cancelWaitTimer();
        } catch (Exception e) {
        }
        if (timer != null) {
            timer = null;
        }
        if (waitTask != null) {
            waitTask = null;
        }
        if (playView instanceof YuvPlayView) {
            ((YuvPlayView) playView).releaseSensor();
        }
        if (engine != null) {
            engine.destroy();
            engine = null;
        }
    }

    /**
     * Starts playback at the given position through the current DevicePlayer.
     */
    protected void seekPlayer(long time) {
        DevicePlayer player = (DevicePlayer) getPlayer();
        player.startPlayAt(time);
    }


    /**
     * Keeps the no-card dialog to one showing per fragment instance.
     */
    boolean noSdcardShown = false;//是否弹窗显示过插入SD卡的提示

    public void showNoSdcardDialog() {
        if (noSdcardShown) {
            return;
        }
        noSdcardShown = true;
        DialogUtils.showMessageDialog(hostActivity,
                AppResources.string.txt_lowpower_sdcard_playback_no_sdcard, AppResources.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Acknowledging the dialog closes the host activity.
                        getActivity().finish();

                    }
                });
    }

    /**
     * Keeps the format prompt to one showing per fragment instance.
     */
    boolean formatDialogShown = false;//是否提示过格式化提示框

    /**
     * 等待提示框，提示sd卡需要格式化，并且可以选择确定格式化
     */
    public void showFormatConfirm() {

        if (formatDialogShown) {
            return;
        }
        formatDialogShown = true;
        DialogUtils.showConfirmDialog(getActivity(), AppResources.string.txt_lowpower_sdcard_format_title,
                AppResources.string.txt_lowpower_sdcard_format_cancel, AppResources.string.txt_lowpower_sdcard_format_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button leads to a second confirmation. Any other button
                        // closes the activity.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Log.e("aaa", "执行格式化");
                            showFormatSdcard();
                        } else {
                            getActivity().finish();

                        }

                    }
                });
    }

    /**
     * 格式化SD卡的确认提示
     */
    public void showFormatSdcard() {

        DialogUtils.showConfirmDialog(getActivity(), AppResources.string.txt_lowpower_sdcard_format_confrim,
                AppResources.string.txt_lowpower_sdcard_format_cancel, AppResources.string.txt_lowpower_sdcard_format_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirmation, SdCardStorageFragment opens inside StandardActivity
                        // with EXTRA_FORMAT_TYPE 5 for this device.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Log.e("aaa", "确认格式化");

                            Intent intent = new Intent(getActivity(), StandardActivity.class);
                            intent.putExtra("extra_fragment", SdCardStorageFragment.class);
                            intent.putExtra("device_item", deviceItem);
                            intent.putExtra("EXTRA_FORMAT_TYPE", 5);
                            hostActivity.startActivity(intent);

                        }

                        // Runs for every button, so this activity closes whether or not formatting
                        // was chosen.
                        getActivity().finish();
                    }

                });

    }


}
