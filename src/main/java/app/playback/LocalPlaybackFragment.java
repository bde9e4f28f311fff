/*
 * Browses and plays recordings stored on the device itself, one GMT day at a time. A day query
 * clears both the portrait and landscape time views, asks the player for that day's record slices,
 * draws them, and seeks to the earliest slice. The date picker activity chooses another day and
 * returns the list of days that have recordings; the new day then goes through the same query.
 * Shared state is the selected day, the current slice list and the end limit of the last slice,
 * which onTimeChanged stretches while playback runs past it.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.media.calendar.PlayBackDateSelectActivity;

import app.player.PlayStatusCodes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

@SuppressLint("ValidFragment")
public class LocalPlaybackFragment extends BasePlaybackFragment2 {
    /**
     * Days that have recordings, as returned by the date picker. It is sent back to the picker and
     * used by isTimeInRange.
     */
    private List dateList = null;
    private CalendarDate selectedTime;

    List sliceList = new ArrayList();
    /**
     * End of the last slice of the current day. The initial Integer.MAX_VALUE keeps onTimeChanged
     * from extending anything before a non-empty list arrives.
     */
    long recordEndLimit = Integer.MAX_VALUE; //录像有效区间的最大值

    public static LocalPlaybackFragment newInstance(DeviceItem deviceItem) {
        LocalPlaybackFragment fragment = new LocalPlaybackFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    /** 获取当日录像列表 **/
    private void queryRecordSlices(final CalendarDate day, final boolean shouldReportStatus, final long seekTime) {
        setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
        this.selectedTime = day;
        DevicePlayer player = (DevicePlayer)getPlayer();
        // Recording is stopped, and the old slices and timelines are cleared, before the new range
        // is set, so stale sections are never shown against the new day.
        player.stopRecord();
        // 清楚时间轴进度
        this.sliceList = null;
        portTimeView.setSectionByOfftime(null);
        landTimeView.setSectionByOfftime(null);

        portTimeView.setTimeRange(selectedTime, selectedTime.getEndMillis(), selectedTime.getBeginMillis());
        landTimeView.setTimeRange(selectedTime, selectedTime.getEndMillis(), selectedTime.getBeginMillis());

        player.queryRecordList(selectedTime, new DevicePlayer.RecordListCallback() {
            @Override
            public void onRecordList(CalendarDate requestDate, List sliceList, long param, String message) {
                // selectedTime may have changed while the query was pending, so only a response
                // for the day still selected updates the slices and the timelines.
                if (selectedTime.equals(requestDate)) {
                    LocalPlaybackFragment.this.sliceList = sliceList;
                    if (sliceList != null && !sliceList.isEmpty()) {
                        recordEndLimit = ((LocalRecordSlice)sliceList.get(sliceList.size() - 1)).end_time;
                    }
                }
                long finalSeekTime = seekTime;
                if (selectedTime.equals(requestDate) && sliceList != null) {
                    // Finds the smallest slice start, clamped at 0. For starts 300, 120 and 600
                    // the value becomes 300, then 120, and stays 120.
                    if (!sliceList.isEmpty() && finalSeekTime < 0) {
                        for (Object item:sliceList) {
                            LocalRecordSlice slice = (LocalRecordSlice)item;
                            if (finalSeekTime < 0 || slice.getStartTime() < finalSeekTime) {
                                finalSeekTime = Math.max(slice.getStartTime(), 0);
                            }
                        }
                    } else if (shouldReportStatus) {
                        setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD);
                    }
                } else {
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_GET_RECORD_FAILED);
                }

                List<List<TimeSliceItem>> timeSlice = selectedTime.equals(requestDate) ? Convertor.localToTime(sliceList, 0) : null;
                // 设置Record列表到UI
                portTimeView.setSectionByOfftime(timeSlice);
                landTimeView.setSectionByOfftime(timeSlice);

                if (0 <= finalSeekTime) {
                    // Slice starts are added to the time axis's begin time before the scroll and
                    // the seek. A negative value means no slice was found, so nothing is scrolled
                    // or played.
                    finalSeekTime += portTimeView.getTimeAxisView().getBeginTime();
                    portTimeView.scrollToTime(finalSeekTime);
                    landTimeView.scrollToTime(finalSeekTime);
                    seekPlayerTo(finalSeekTime);

                    stopStream();
                    needRestart = false;
                }
            }
        });
    }

    @Override
    protected void initPlaybackData() {
        long currentTime = getDeviceNowMillis();
        // Starts on the GMT day that contains the device's current time and seeks to its first
        // recording.
        queryRecordSlices(new CalendarDate(currentTime, new SimpleTimeZone(0, "GMT")), true, -1);
    }

    /** 本地播放模式 **/
    @Override
    protected int getPlaybackMode() {
        return 1;
    }

    /** 处理特殊情况: 当前时间超过有效录像的最大值时，延长最后一段录像 **/
    @Override
    public void onTimeChanged(int startTime) {
        // When playback reaches the end of the last slice, that slice and the limit each grow by
        // 10 and both timelines are redrawn. With an end of 500 and a time of 500, both become
        // 510.
        if(sliceList != null && !sliceList.isEmpty() && startTime >= recordEndLimit){
            try {
                Log.e("aaa", "处理特殊情况========================A  ");
                recordEndLimit += 10;
                ((LocalRecordSlice)sliceList.get(sliceList.size()-1)).end_time += 10;
                List<List<TimeSliceItem>> timeSlice = Convertor.localToTime(sliceList, 0);
                portTimeView.setSectionByOfftime(timeSlice);
                landTimeView.setSectionByOfftime(timeSlice);
            } catch (Exception e) {
                Log.e("aaa", "处理特殊情况========================B  ");
            }
        }
    }

    @Override
    public void seekToDate(CalendarDate date) {

    }

    /**
     * 获取当前时间
     */
    protected long getDeviceNowMillis() {
        // Adds the device's offset to the phone clock. An offset of 3600 s adds 3,600,000 ms.
        return System.currentTimeMillis() + getCurrentDevice().offset_seconds * 1000L;
    }

    /**
     * 判断当前选择的时间是否在录像天数列表中
     */
    public boolean isTimeInRange() {
        // The first and last entries are taken as the bounds, inclusive, so this relies on
        // dateList being in ascending order. A missing list, a missing selection or an empty list
        // all count as in range.
        if (dateList != null && selectedTime != null) {
            if (dateList.size() == 0) {
                return true;
            }
            CalendarDate startDate = (CalendarDate)dateList.get(0);
            CalendarDate endDate = (CalendarDate)dateList.get(dateList.size() - 1);
            CalendarDate calendarDate = selectedTime;
            if (calendarDate.compareTo(startDate) < 0) {
                return false;
            }

            if (calendarDate.compareTo(endDate) > 0) {
                return false;
            }
        }
        return true;
    }

    protected void openDatePicker(CalendarDate currentTime) {
        DeviceItem dt = deviceItem;
        int ch = channelIndex;
        // Group devices and device_type 0 are resolved to their hub and hub channel. If no hub is
        // found, the current device is used on channel 0.
        if (deviceItem.isGroup() || deviceItem.device_type == 0) {
            // GroupDevice, 取对应 HubItem
            dt = getCurrentDevice();
            DeviceItem hubItem = getHubDevice(dt);
            int hubchannel = getHubChannel(dt);
            if (hubItem != null && hubchannel != -1) {
                dt = hubItem;
                ch = hubchannel;
            } else {
                ch = 0;
            }
        }
        Intent intent = new Intent(context, PlayBackDateSelectActivity.class);
        intent.putExtra("device_item", dt);
        intent.putExtra("extra_device_time", currentTime);
        intent.putExtra("extra_date_list", (Serializable)dateList);
        intent.putExtra("extra_curr_time", selectedTime != null ? selectedTime : currentTime);
        intent.putExtra("extra_channel", ch);
        // Request code 1 is the one onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    protected void seekPlayerTo(long seekTime) {
        DevicePlayer player = (DevicePlayer)getPlayer();
        player.startPlayAt(seekTime);
    }

    @Override
    public void onItem(int type, Message data) {
        super.onItem(type, data);
        // Only item type 64 opens the date picker. Every item first goes to the base class.
        if (type != 64)
            return;

        openDatePicker(new CalendarDate(getDeviceNowMillis(), new SimpleTimeZone(0, "GMT")));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with RESULT_OK (-1) that carry data are used.
        if (resultCode != -1 || data == null)
            return;

        switch (requestCode) {
            case 1: {
                DevicePlayer player = (DevicePlayer)getPlayer();
                if (player != null) {
                    // The current playback and stream are stopped before the new day is queried,
                    // so the old day's video does not keep running under the new timeline.
                    player.stopPlay();
                    stopStream();
                }
                if (data.hasExtra("extra_date_list")) {
                    dateList = (List)data.getSerializableExtra("extra_date_list");
                }

                if (data.hasExtra("extra_result_date")) {
                    queryRecordSlices((CalendarDate)data.getSerializableExtra("extra_result_date"), true, -1);
                }
                break;
            }
        }
    }

    @Override
    protected void setupView() {
        super.setupView();
        portMediaView.setItemsVisibility(134299648, View.GONE);
        landMediaView.setItemsVisibility(134299648, View.GONE);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.media_fragment_play_local, container, false);
    }

    @Override
    protected boolean prepareData(boolean fromCache) {
        DeviceItem dt = deviceItem;
        // Permission and online state are checked on the hub that serves a group or type-0 device,
        // with the same resolution as openDatePicker.
        if (deviceItem.isGroup() || deviceItem.device_type == 0) {
            dt = getCurrentDevice();
            DeviceItem hubItem = getHubDevice(dt);
            int hubchannel = getHubChannel(dt);
            if (hubItem != null && hubchannel != -1) {
                dt = hubItem;
            }
        }

        // （非拥有者 && 无权限）
        if (!dt.isOwned() && !dt.hasPermission("pb")) {
            setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
            return false;
        }

        if (!dt.isOnline()) {
            setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_OFFLINE);
            return false;
        }

        return true;
    }

    /**
     * 当前处于无服务、无权限、无录像或离线状态时，忽略暂停/恢复播放状态
     */
    @Override
    protected boolean shouldSkipStatus(PlayStatusCodes.PlayStatus status) {
        // A pause or resume request is ignored while one of these blocking statuses is showing, so
        // the status is not replaced.
        if (status == PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING || status == PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING) {
            PlayStatusCodes.PlayStatus savedStatus = this.playStatus;
            if (savedStatus == PlayStatusCodes.PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE || savedStatus == PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED
                    || savedStatus == PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD || savedStatus == PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW
                    || savedStatus == PlayStatusCodes.PlayStatus.STATUS_OFFLINE || savedStatus == PlayStatusCodes.PlayStatus.STATUS_NO_RECORD) {
                return true;
            }
        }
        return false;
    }
}
