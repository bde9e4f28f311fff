/*
 * Runs cloud playback for one device. prepareData checks cloud support and playback permission,
 * then asks the cloud service for the device's subscription status. When loading is allowed,
 * initTimeRangeAndLoad sets the range on the portrait and landscape time views and calls
 * loadRecordsFromNet, which keeps the slices that overlap the device-local day, draws them and
 * seeks into them. A requested start time passes through baseTime: initArguments stores it minus
 * the device offset, and the first load that uses it clears it. onCreate builds the calendar
 * dialog and its listener before super.onCreate, so cal exists before showCalendar, seekToDate or
 * onDestroy touch it.
 */
package app.playback;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.api.CloudApi;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import account.LoginManager;
import app.navigation.EventMessage;
import app.playback2.CameraPlayLauncher;
import app.player.PlayStatusCodes;
import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;
import app.ui.preview.EventFilterAdapter;
import app.util2.AppUtils;
import app.util2.CommonUtils;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.CloudVaildDay;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.base.ParcelableItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.Calendar.CustomCalendar;
import com.cydedex.support.widget.Calendar.DayInfo;
import com.cydedex.support.widget.materialshowcaseview.IShowcaseListener;
import com.cydedex.support.widget.materialshowcaseview.MaterialShowcaseView;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.fragment.WebLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云回放
 */
public class CloudPlaybackFragment2 extends BasePlaybackFragment2 {
    /**
     * 日历加载进度条
     */
    private ProgressBar loadingBar;

    /**
     * 当前播放的云录像日期
     */
    private CalendarDate lastStartRange;
    /**
     * Together with lastStartRange this holds the begin/end pair of the last initTimeRangeAndLoad
     * call. Both stay null until that call, and onTimeChanged reloads from the local cache only
     * once both are set.
     */
    private CalendarDate lastEndRange;

    private LinearLayout calendarLayout;
    /**
     * Raw list of 31 DayInfo entries built by initData. It is handed to the calendar again after
     * every month change.
     */
    private List gList = new ArrayList<>();
    /**
     * Looked up again each time showEventFilter inflates a new popup, so it always refers to the
     * latest popup.
     */
    private GridView gv_event_filter_category;
    private TextView tv_alarm_filter_title;
    private  CustomCalendar cal;
    private TextView tv_done;
    private TextView tv_cancel;
    /**
     * Created on the first showEventFilter call and reused by later popups, so the filter
     * selection state lives in this one adapter.
     */
    private EventFilterAdapter filterAdapter;
    private View event_filter_background;
    private Dialog calendarDialog;
    /**
     * Alarm type last chosen in the event filter, or null until the filter reports a change. It
     * only takes effect when Done is tapped.
     */
    private String mAItype;
    /**
     * This and the following clip fields are filled by onEvent from the clip-finished JSON
     * message.
     */
    private String clip_id;
    private int clip_status;
    private String clip_physical_id;
    private String clip_picture_url;
    private String clip_video_url;
    private String clip_name;

    private final String TAG = "CameraPlayCloudFragment";

    /**
     * 是否已经设置时间范围
     */
    protected boolean timeRangeSet = false;
    /**
     * 是否已无录像
     */
    private boolean noRecords = false;
    /**
     * 判断第一次播放
     */
    boolean firstPlayAttempt = true;
    /**
     * 最后的云视频条的点
     */
    private int m_iLastFrameTime = -1;
    /** 申请权限请求码*/
    private final int REQUEST_CODE_PERMISSION = 0xf6;

    /**
     * Record slice object using for normal records
     */
    private List<RecordSlice> mRecords = new ArrayList<>();

    /**
     * end time of actual record (not all records)
     */
    private int mExtraEndCount = 0;
    /**
     * Starts at 0. loadRecordsFromNet raises it to the largest end_time of the kept slices, then
     * subtracts the axis begin in seconds, so it becomes an offset from the axis start.
     * onTimeChanged compares frame_time against it, and each local reload adds 10.
     */
    private long mPlayEndTime = 0;

    /**
     * 检测是否开通云服务
     */
    private boolean checkCloudService( DeviceItem deviceItem, final boolean autoPlay) {
        // The callback decides from the first cloud device entry only. Status 2 or 7 means expired
        // unless pendingCount is 2. Status 0 means not subscribed. Any other status loads records
        // when autoPlay is set and canPlaybackRecord allows it. The method returns whatever
        // getCloudDevices returns.
        return CloudApi.getCloudDevices(deviceItem.physical_id, new CloudApi.DeviceListCallback() {
            @Override
            public void onDeviceList(int payload, List<CloudDeviceItem> photos, String arg2) {
                Bundle bundle = new Bundle();
                bundle.putString("user", LoginManager.getDisplayAccount());
                bundle.putLong("time",System.currentTimeMillis());
                if(photos != null)
                    bundle.putInt("arrsize",photos.size());
                else
                    bundle.putString("arrsize","null");

                // A null or empty list goes to the else branch. There only a shared device that
                // holds the "pb" permission starts loading, and an owned device gets no status
                // change at all.
                if (photos != null && photos.size() > 0) {
                    int status = photos.get(0).status;
                    // pendingCount comes from the "cloud_play_type" argument. For example, status
                    // 7 with pendingCount 0 stops the player and shows expired. With pendingCount
                    // 2 the same status falls through to the status 0 check and can then
                    // auto-load.
                    if((status == 2 || status == 7) && pendingCount != 2){
                        VideoPlayer player =  getPlayer();
                        if (player != null) {
                            player.stopPlay();
                        }
                        setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_SUB_CLOUD_SERVICE_EXPIRED);
                        return;
                    }

                    if (status == 0) {
                        setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE);
                        return;
                    }

                    if (autoPlay && canPlaybackRecord()) {
                        initTimeRangeAndLoad();
                    }
                } else {
                    /**
                     * 若根据云回放查询的设备列表为空, 则需进行权限判断
                     */
                    if (autoPlay && !deviceItem.isOwned()) {
                        /**
                         * 共享设备且具有云回放权限, 直接加载
                         */
                        if (deviceItem.hasPermission("pb")) {
                            // Shared device with cloud playback rights but no cloud device entry:
                            // loads the time range and records directly.
                            initTimeRangeAndLoad();
                        }
                    }
                }
            }
        });
    }

    /**
     *
     * Check if current device is owned by the user,
     * - If it is not, check whether user has cloud play permission
     * - If user does not have the permission, then display a limited status
     * - If user has the permission, then load time range and proceed
     * @param autoPlay
     * @return
     * <ul>
     *     <li>0 - permission limited </li>
     *     <li>1 - loading started </li>
     *     <li>-1 - nothing done</li>
     * </ul>
     */
    private int checkPermissionState(DeviceItem deviceItem, boolean autoPlay) {
        // An owned device always gets -1, so prepareData goes on to checkCloudService. A shared
        // device gets 0 without "pb", 1 with "pb" and autoPlay, and -1 with "pb" but no autoPlay.
        if (!deviceItem.isOwned()) {
            /**
             * 判断权限
             */
            if (!deviceItem.hasPermission("pb")) {
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
                return 0;
            } else if (autoPlay) {
                /**
                 * 有权限
                 */
                initTimeRangeAndLoad();
                return 1;
            }
        }

        return -1;
    }

    /**
     * 找到已录像的时间段
     */
    private int findCurrentSliceIndex() {
        // Axis time is in milliseconds and is divided down to seconds because the
        // start_time/end_time fields are compared in seconds here. getStartTime() is used with
        // millisecond values elsewhere.
        long currentTime = portTimeView.getTimeAxisView().getCurrTime() / 1000;
        // Returns the first slice whose bounds, widened by 5 seconds on each side, contain the
        // current time. With slices [100,200] and [203,300], time 204 matches index 0, because 204
        // <= 205.
        for (int i = 0;  i < mRecords.size(); i++) {
            /**
             * time must be with in the slice boundary
             */
            if (currentTime >= mRecords.get(i).start_time - 5
                        && currentTime <= mRecords.get(i).end_time + 5)
                return i;
        } /* end for */

        // -1 also covers an empty mRecords. The previous-slice handler tests index - 1 >= 0, which
        // rejects -1.
        return -1;
    }

    /**
     * 创建实例
     */
    public static CloudPlaybackFragment2 newInstance(DeviceItem item) {
        // The device travels in the fragment arguments under "device_item", so it is available
        // again after the fragment is recreated.
        CloudPlaybackFragment2 CloudPlaybackFragment2 = new CloudPlaybackFragment2();
        Bundle arguments = new Bundle();
        arguments.putSerializable("device_item", item);
        CloudPlaybackFragment2.setArguments(arguments);
        return CloudPlaybackFragment2;
    } /* end newInstance */



    /**
     *  判断录像时间范围
     */
    private void initTimeRangeAndLoad() {
        /**
         * 判断是否有 Time Range
         */
        Bundle bundle = new Bundle();
        bundle.putLong("click_time", System.currentTimeMillis());
        bundle.putString("user", LoginManager.getDisplayAccount());

        // Current UTC milliseconds. The device offset is added next so that a GMT CalendarDate
        // lands on the device's local day.
        long currentT = System.currentTimeMillis();

        DeviceItem deviceItem = getCurrentDevice();
        // For example, offset_seconds 3600 shifts time one hour ahead of currentT.
        long time = currentT + deviceItem.offset_seconds * 1000L;
        // The query pair uses the unshifted now as begin and the offset-shifted now as end.
        // loadRecordsFromNet filters slices against the end date's day.
        CalendarDate startCurrentDate = new CalendarDate(currentT, new SimpleTimeZone(0, "GMT"));
        CalendarDate endCurrentDate = new CalendarDate(time, new SimpleTimeZone(0, "GMT"));
        // By default the playhead goes to the start of the device-local day.
        long startTime = endCurrentDate.getBeginMillis();
        // With a requested start time, the offset is added back to baseTime, and both query dates
        // are built around that instant instead of now.
        if (baseTime != 0) {/**是否有固定指向时间，有则开始时间和结束时间使用录像时间*/
            Logger.logDebugTagged(TAG, "mStartTime != 0");
            // baseTime was stored with the device offset subtracted, so adding it back here gives
            // the requested device-local time.
            startTime = baseTime + 1000L * deviceItem.offset_seconds;
            startCurrentDate = new CalendarDate(baseTime, new SimpleTimeZone(0, "GMT"));
            endCurrentDate = new CalendarDate(baseTime + 1000L * deviceItem.offset_seconds,new SimpleTimeZone(0, "GMT"));
        } else if (deviceItem.support_cvr == 1) {
            Logger.logDebugTagged(TAG, "mStartTime == 0");
            startCurrentDate = new CalendarDate(currentT, new SimpleTimeZone(0, "GMT"));
            endCurrentDate = new CalendarDate(time, new SimpleTimeZone(0, "GMT"));
            startTime = endCurrentDate.getBeginMillis();
        }

        // Multi-day timeline: the axis begin moves back cloudPeriod() - 1 days. For example, a
        // period of 7 moves it 6 * 86400000 = 518400000 ms earlier. Otherwise a requested start
        // time becomes the axis begin.
        if (context.getResources().getBoolean(R.bool.cloud_play_time_line_scroll_multi_days)) {
            time = time - (deviceItem.cloudPeriod() - 1) * 86400000L;
        } else if (baseTime != 0) {
            time = startTime;
        }

        CalendarDate begin = new CalendarDate(time, new SimpleTimeZone(0, "GMT"));

        // Only the first call, here or in initPlaybackData, sets the range. Later calls just
        // scroll both views, so the range from that first call stays.
        if (!timeRangeSet) {
            timeRangeSet = true;
            portTimeView.setTimeRange(begin, endCurrentDate.getEndMillis(),startTime);
            landTimeView.setTimeRange(begin, endCurrentDate.getEndMillis(),startTime);
        } else {
            portTimeView.scrollToTime(startTime);
            landTimeView.scrollToTime(startTime);
        }

        // Saved so that onTimeChanged can later query the same range from the local cache.
        lastStartRange = startCurrentDate;
        lastEndRange = endCurrentDate;
        // Passing false skips the change-date status that a calendar pick shows.
        loadRecordsFromNet(startCurrentDate, endCurrentDate,false);
    } /* end initTimeRangeAndLoad */


    /**
     * 从本地搜索云录像
     * Load records from local cache
     */
    private void loadRecordsFromLocal(final CalendarDate beginDate, final CalendarDate endDate) {
        Logger.logDebug();
        // Does nothing when no player exists yet.
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.queryCloudRecords(beginDate, endDate, new DevicePlayer.RecordSliceCallback() {
                @Override
                public void onRecordSlices(CalendarDate date, List<RecordSlice> arr, long offset_time,String ErrorMsg) {
                    Logger.logDebugTagged(TAG,"----loadRecordListFromLocale = arr size:"+arr.size() + "  offset_time:"+offset_time);
                    // Finds the normal-record slice with the largest end_time. Because the test is
                    // >=, the last of several equal maxima wins.
                    int index = -1;
                    long maxtime = 0;
                    for(int i=0;i < arr.size();i++){
                        if(arr.get(i).isTypeNormalRecord()){
                            Logger.logDebugTagged(TAG, "i=" + i + "   arr.end_time: " + arr.get(i).end_time);
                            if (arr.get(i).end_time >= maxtime){
                                maxtime = arr.get(i).end_time;
                                index = i;
                            }
                        }
                    }
                    Logger.logDebugTagged(TAG, "end_time --maxtime:"+maxtime + "  index:"+index);
                    if (index >= 0){
                        // The counter grows on every call, so the latest slice's end is extended
                        // by 10, then 20, then 30 seconds on successive reloads. mPlayEndTime
                        // grows by 10 each time, which lets onTimeChanged trigger again after
                        // playback passes the new end.
                        mExtraEndCount++;
                        Logger.logDebugTagged(TAG,"end_time :"+arr.get(index).end_time + "  mPlayEndTime:" + mPlayEndTime);
                        arr.get(index).end_time += 10 * mExtraEndCount;
                        mPlayEndTime += 10;
                        Logger.logDebugTagged(TAG,"end_time :"+arr.get(index).end_time + "  mPlayEndTime:" + mPlayEndTime);
                    }

                    // A null message means the query succeeded. Otherwise the message is shown as
                    // a toast.
                    if (ErrorMsg == null) {

                        if ( arr.size() == 0){
                            noRecords = true;
                        } else {
                            /**设置是否有录像的标志*/
                            noRecords = false;
                        }

                        // No records: both time views scroll to the start of the device-local day
                        // of endDate, and the no-record status is shown.
                        if (CommonUtils.isListEmpty(arr)) {
                            /**
                             * 若录像列表为空, 定位到该天起始位置
                             */
                            long startTime = endDate.getBeginMillis();

                            portTimeView.scrollToTime(startTime);
                            landTimeView.scrollToTime(startTime);
                            setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD);
                            return;
                        }

                        // Slices are converted to drawable sections clipped to the current axis
                        // bounds and applied to both orientations.
                        List<List<TimeSliceItem>> by_offtime = Convertor.cloudToTime(arr,portTimeView.getTimeAxisView().getBeginTime(), portTimeView.getTimeAxisView().getEndTime());
                        CloudPlaybackFragment2.this.portTimeView.setSectionByOfftime(by_offtime);
                        CloudPlaybackFragment2.this.landTimeView.setSectionByOfftime(by_offtime);
                        if (baseTime != 0) {
                            // Same conversion as in loadRecordsFromNet: adding the offset back
                            // turns the stored baseTime into the requested device-local instant.
                            long time = baseTime + 1000L * getCurrentDevice().offset_seconds;
                            long seekToTime = ((DevicePlayer) getPlayer()).alignToRecord(time);
                            // Clearing baseTime here makes the requested start time apply to one
                            // load only.
                            baseTime = 0;
                            return;
                        }

                        for (int i = 0; i < arr.size(); i++) {
                            if (arr.get(i).getStartTime() >= endDate.getBeginMillis()) {
                                long seekToTime = arr.get(i).getStartTime();
                                break;
                            } else {
                                if (arr.get(i).getEndTime() >= endDate.getBeginMillis()) {
                                    long seekToTime = endDate.getBeginMillis();
                                    break;
                                }
                            }
                        }
                    } else {
                        // The toast is shown only while the fragment is attached, so a late
                        // callback after detach shows nothing.
                        if(isAttached())
                        {
                            noRecords = true;
                            AppUtils.showShortToast(ErrorMsg);
                        }
                    }
                } /* end loadRecordsCallback */
            });
        }
    } /* end loadRecordsFromLocal */

    /**
     * 从网络搜索云录像
     * Load records from cloud service
     */
    private void loadRecordsFromNet(final CalendarDate begin, final CalendarDate end,boolean calendar) {
        // Set only for calendar picks, so the change-date status appears while the new day loads.
        if(calendar){
            setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_CHANGE_DATE);
        }
        Logger.logDebugTagged(TAG,"---loadRecordListFromNet---1");
        ((DevicePlayer) getPlayer()).queryRecordsByDay(
                getCurrentDevice().physical_id, begin, end, new DevicePlayer.RecordSliceCallback() {
            @Override
            public void onRecordSlices(CalendarDate date, List<RecordSlice> arr,long offset_time,String errorMsg) {
                Logger.logDebugTagged(TAG,"----loadRecordListFromNet = arr size:"+arr.size()
                        + " offset_time:" +offset_time);
                noRecords = false;
                Bundle bundle = new Bundle();
                bundle.putString("user", LoginManager.getDisplayAccount());
                bundle.putLong("time",System.currentTimeMillis());
                bundle.putInt("arrsize",arr.size());
                if(errorMsg != null)
                    bundle.putString("error",errorMsg);

                if (noRecords) {
                    loadRecordsFromLocal(begin, end);
                } else {

                    // A non-empty result replaces mRecords with a new list, so the slices from the
                    // previous day are dropped.
                    if (arr != null && arr.size() > 0) {
                        mRecords = new ArrayList<>();
                        // Keeps slices that overlap the device-local day of end, using strict
                        // bounds. A slice that ends exactly at the day start is dropped, while one
                        // that runs from 23:50 of the previous day to 00:10 is kept. index serves
                        // only the log line.
                        for (int i = 0,index = 0; i < arr.size() ; i++) {
                            /**
                             * 过滤掉与 $(CurrentDay) 不重叠的片段
                             */
                            if (end.getBeginMillis() < arr.get(i).getEndTime()
                                    && end.getEndMillis() > arr.get(i).getStartTime()) {
                                mRecords.add(arr.get(i));
                                Logger.logDebugTagged(TAG,"index:" + (index++) + " start_time:" + arr.get(i).start_time + "  end_time:" + arr.get(i).end_time);
                                if (arr.get(i).end_time > mPlayEndTime) {
                                    mPlayEndTime = arr.get(i).end_time;
                                }
                            }
                        }

                        // The sections are built from the filtered mRecords, not the raw reply, so
                        // the timeline shows only that day's slices.
                        final List<List<TimeSliceItem>> sectionItems =
                                Convertor.cloudToTime(mRecords,
                                        portTimeView.getTimeAxisView().getBeginTime(), portTimeView.getTimeAxisView().getEndTime());

                        CloudPlaybackFragment2.this.portTimeView.setSectionByOfftime(sectionItems);
                        CloudPlaybackFragment2.this.landTimeView.setSectionByOfftime(sectionItems);
                        Logger.logDebugTagged(TAG,"--mPlayEndTime:"+ mPlayEndTime + "  begintime:"+portTimeView.getTimeAxisView().getBeginTime());
                        // For example, a largest end_time of B + 3600 with an axis begin of B *
                        // 1000 ms leaves mPlayEndTime at 3600.
                        mPlayEndTime = mPlayEndTime - portTimeView.getTimeAxisView().getBeginTime()/1000;

                        // Records arrived after a no-record status, so the view switches to paused
                        // instead of keeping the empty screen.
                        if(playbackController.getStatus() == PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD || playbackController.getStatus() == PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW)
                            setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);

                        /**
                         * Auto play from some point inside the current date
                         */
                        long target = 0;
                        // Without a requested time, the target is the first slice that starts at
                        // or after the day start. If an earlier slice runs past the day start, the
                        // day start itself is the target. If neither case matches, target stays 0.
                        if (baseTime == 0) {
                            for (int i = 0; i < mRecords.size(); i++) {
                                if (mRecords.get(i).getStartTime() >= end.getBeginMillis()) {
                                    target = mRecords.get(i).getStartTime();
                                    break;
                                } else {
                                    if (mRecords.get(i).getEndTime() >= end.getBeginMillis()) {
                                        target = end.getBeginMillis();
                                        break;
                                    }
                                } /* end if-else */
                            } /* end for */
                        } else {
                            // baseTime is held as UTC (initArguments subtracts the offset), so
                            // the offset is added back and the player aligns the time to a record.
                            // It is then cleared so later loads do not jump back to it.
                            long time = baseTime + 1000L * getCurrentDevice().offset_seconds;
                            target = ((DevicePlayer) getPlayer()).alignToRecord(time);
                            baseTime = 0;
                        }
                        Logger.logDebugTagged(TAG,"--targetTime:"+target);
                        // seekToTime still checks that the player has a record at the target,
                        // apart from the first attempt.
                        seekToTime(target);

                    } else {/**无录像，显示无数据画面*/
                        // An empty reply, including one that carries an error message, shows the
                        // no-record-now status.
                        setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
                    }
                }
            } /* end loadRecordsCallback */
        });
    } /* end loadRecordsFromNet */

    /**
     * Pages 1 to 4 form a chain: dismissing one page opens the next through showcaseListener.
     * Narrow-screen devices get no guide, and each page stops if the fragment has no activity.
     */
    private void showGuide(int page)
    {
        if (!deviceItem.isNarrowScreenDevice()) {
            if(page == 1)
            {
                if (getActivity() == null)
                {
                    return;
                }
                new MaterialShowcaseView.Builder(getActivity(), 2, 1)
                        .setForceLocation(2)
                        .setTarget(portTimeView.getTimeAxisView())
                        .setListener(showcaseListener)
                        .setDismissOnTouch(true)
                        .withRectangleShape()
                        .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                        .show();
            }else  if(page == 2)
            {
                if (getActivity() == null)
                {
                    return;
                }

                // Half the icon width is passed to the circle shape. The bitmap is decoded only to
                // read that width.
                int horizontalOffset = BitmapFactory.decodeResource(getResources(), R.drawable.play_alert_normal).getWidth() / 2;

                /** 提醒按钮 */
                new MaterialShowcaseView.Builder(getActivity(), 2, 2)
                        .setTarget(portMediaView.getItemView(65536))
                        .setListener(showcaseListener)
                        .setDismissOnTouch(true)
                        .withCircleShape(horizontalOffset)
                        .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                        .show();
            }
            else if(page == 3)
            {
                if (getActivity() == null)
                {
                    return;
                }

                int horizontalOffset = BitmapFactory.decodeResource(getResources(), R.drawable.play_clip_normal).getWidth() / 2;
                Logger.logDebugMessage("ShowcaseView -- " + horizontalOffset);
                /** 剪辑按钮 */
                new MaterialShowcaseView.Builder(getActivity(), 2, 3)
                        .setTarget(portMediaView.getItemView(16384))
                        .setListener(showcaseListener)
                        .setDismissOnTouch(true)
                        .withCircleShape(horizontalOffset)
                        .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                        .show();
            }
            else if(page == 4)
            {
                if (getActivity() == null)
                {
                    return;
                }

                int horizontalOffset = BitmapFactory.decodeResource(getResources(), R.drawable.play_flash_back_normal).getWidth() / 2;

                /** 闪回按钮 */
                new MaterialShowcaseView.Builder(getActivity(), 2, 4)
                        .setTarget(portMediaView.getItemView(134217728))
                        .setListener(showcaseListener)
                        .setDismissOnTouch(true)
                        .withCircleShape(horizontalOffset)
                        .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                        .show();
            }
        }
    }

    /**
     * Dismissing page 1 or 2 opens page 3, and dismissing page 3 opens page 4. Dismissing page 4
     * stores false under the guide key, so onResume stops starting the guide.
     */
    private IShowcaseListener showcaseListener = new IShowcaseListener() {
        @Override
        public void onShowcaseDismissed(int flag, int viewIndex, MaterialShowcaseView showcaseView) {
            Logger.logDebugTagged("Showcase","----viewIndex--"+viewIndex);
            if(viewIndex == 1)
            {
                if (BrandConfig.isImportBrand()){
                    showGuide(3);
                }else {
                    showGuide(3);
                }
            }
            else if(viewIndex == 2)
            {
                showGuide(3);
            }
            else if(viewIndex ==3)
            {
                showGuide(4);
            }
            else if(viewIndex == 4)
            {
                UserPrefs.putUserBoolean("key_guide_play_cloud_back",false);
            }
        }

        @Override
        public void onShowcaseDisplayed(int flag, int viewIndex, MaterialShowcaseView showcaseView) {

        }
    };

    /**
     * 获取播放模式
     * 开启私有云回放时返回 4，否则返回 2
     * @return
     */
    @Override
    protected int getPlaybackMode() {
        // Only the stored value 1 selects mode 4. Any other value, including the default 0, gives
        // 2.
        int is_useprivatepre = DecodePrefs.getDecodeInt("key_use_private_cloud_play", 0);
        if(is_useprivatepre == 1) {
            return 4;
        }
        return 2;
    }

    @Override
    protected void initPlaybackData() {
        // Repeats the range setup of initTimeRangeAndLoad without loading records. It runs only
        // when a start time was requested or support_cvr is 1; otherwise no range is set here.
        long currentT = System.currentTimeMillis();

        DeviceItem deviceItem = getCurrentDevice();
        long time = currentT + deviceItem.offset_seconds * 1000L;

        CalendarDate startCurrentDate;
        // Stays null only when seekFlag is false. It is dereferenced only inside the seekFlag
        // block, so that path never reads it as null.
        CalendarDate endCurrentDate = null;

        long startTime = 0;
        boolean seekFlag = false;
        if (baseTime != 0)
        {
            seekFlag = true;
            startTime = baseTime + 1000L * deviceItem.offset_seconds;
            startCurrentDate = new CalendarDate(baseTime, new SimpleTimeZone(0, "GMT"));
            endCurrentDate = new CalendarDate(baseTime + 1000L * deviceItem.offset_seconds, new SimpleTimeZone(0, "GMT"));
        }
        else if (deviceItem.support_cvr == 1)
        {
            seekFlag = true;
            startCurrentDate = new CalendarDate(currentT, new SimpleTimeZone(0, "GMT"));
            endCurrentDate = new CalendarDate(time, new SimpleTimeZone(0, "GMT"));
            startTime = endCurrentDate.getBeginMillis();
        }

        if (seekFlag )
        {
            if (context.getResources().getBoolean(R.bool.cloud_play_time_line_scroll_multi_days))
            {
                time = time - (deviceItem.cloudPeriod() - 1) * 86400000L;
            }
            else if (baseTime != 0)
            {
                time = startTime;
            }

            CalendarDate begin = new CalendarDate(time, new SimpleTimeZone(
                    0, "GMT"));

            // Shares timeRangeSet with initTimeRangeAndLoad, so whichever runs first fixes the
            // axis range.
            if (!timeRangeSet) {
                timeRangeSet = true;
                portTimeView.setTimeRange(begin, endCurrentDate.getEndMillis(),startTime);
                landTimeView.setTimeRange(begin, endCurrentDate.getEndMillis(),startTime);
            } else {
                portTimeView.scrollToTime(startTime);
                landTimeView.scrollToTime(startTime);
            }
        }
    }

    /**
     * 当时间改变的时候由调用的代码
     * @param frame_time
     */
    @Override
    public void onTimeChanged(int frame_time) {
        // Repeated reports of the same frame time are ignored.
        if(frame_time != m_iLastFrameTime)
        {
            m_iLastFrameTime = frame_time;
            Logger.logDebugMessage("out  refreshTimeline frame_time:" + frame_time + "  mPlayEndTime:" + mPlayEndTime);

            // Reloads from the local cache only after a load has stored its range and playback has
            // passed mPlayEndTime. For example, with mPlayEndTime 3600, frame 3601 triggers a
            // reload that raises it to 3610, and frames up to 3610 then trigger nothing.
            if(lastEndRange != null && lastStartRange != null && mPlayEndTime < frame_time)
            {
                Logger.logDebugMessage("int refreshTimeline frame_time:" + frame_time + "  mPlayEndTime:" + mPlayEndTime);
                loadRecordsFromLocal(lastStartRange,lastEndRange);
            }
        }
    }

    /**
     * 跳转到指定日期操作
     * @param date
     */
    @Override
    public void seekToDate(CalendarDate date) {
        // Only marks the day in the calendar. cal is created in onCreate, before this can be
        // called.
        cal.setCircleBg(date);
    }

    @Override
    public void onItem(int what, Message msg) {
        // The base class handles the item first, then this switch adds the cloud-specific actions.
        super.onItem(what, msg);

        switch (what) {
            case 16777217: /** 事件类型过滤 */
            {
                Logger.logDebugMessage("--ITEM_CATERY--");
                showEventFilter();
            }
            break;
            case 16777218: /** 上一段录像 */
            {
                Logger.logDebugMessage("--ITEM_PLAY_PRE-- index:" + findCurrentSliceIndex()
                        + "size:" + mRecords.size());

                // findCurrentSliceIndex is evaluated again on each use. An index of 0 or -1 blocks
                // the jump, so nothing happens before the first slice or outside all slices.
                if (findCurrentSliceIndex() - 1 >= 0) {
                    // Playback stops before the seek, so the new slice starts from a stopped
                    // player.
                    getPlayer().stopPlay();
                    Logger.logDebugMessage("ITEM_PLAY_NEXT- " + mRecords.get(findCurrentSliceIndex() - 1).start_time);
                    seekToTime(mRecords.get(findCurrentSliceIndex() - 1).getStartTime());
                }
            }
            break;
            case 16777220: /** 下一段录像 */
            {
                int index = findCurrentSliceIndex();
                Logger.logDebugMessage("--ITEM_PLAY_NEXT-- index:" + index
                        + " size:" + mRecords.size());

                // Needs a matched slice and a following one. For example, index 2 of 3 slices does
                // nothing.
                if (index >= 0 && index + 1 < mRecords.size()) {
                    getPlayer().stopPlay();
                    Logger.logDebugMessage("ITEM_PLAY_NEXT- " + mRecords.get(index + 1).start_time);
                    seekToTime(mRecords.get(index + 1).getStartTime());
                }
            }
            break;
            case 65536: /** 提醒 */
            {
                // Works as a toggle: the alert view is shown only when both orientations have it
                // hidden, and is hidden otherwise.
                if (!portTimeView.getAlertVisibility() && !landTimeView.getAlertVisibility()) {
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_SHOW_ALERT_VIEW);
                    break;
                }
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_HIDE_ALERT_VIEW);
            }
            break;
            case 64: /** 日历 */
            {
                // The calendar opens on the GMT day of the current axis time.
                showCalendar(new CalendarDate(portTimeView.getTimeAxisView().getCurrTime(), new SimpleTimeZone(0, "GMT")));
            }
            break;
            case 134217728: /** 闪回 */
            {
                // Flashback needs an alarm item from onEvent, or a device that is not low-power.
                if(alarmItem != null || !deviceItem.isLowpowerDevice() )
                {
                    // From Android 13 on, reading videos needs READ_MEDIA_VIDEO. The handler
                    // returns after asking, so the user has to tap again once permission is
                    // granted.
                    if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.TIRAMISU){
                        if(ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED){
                            requestVideoPermission();
                            return;
                        }
                    }
                    // if_cvr 2 together with an alarm of view_type 3 only shows a tip, with a
                    // separate text for low-power devices of one brand setting.
                    if(deviceItem.if_cvr==2 && alarmItem != null && alarmItem.view_type == 3)
                    {
                        if(deviceItem.isLowpowerDevice() && BrandConfig.isSmartzBrand())
                        {
                            AppUtils.showLongToastRes(R.string.txt_cloud_alarm_flashback_tip_lowpower);
                        } else {
                            AppUtils.showLongToastRes(R.string.txt_cloud_alarm_flashback_tip);
                        }
                        return;
                    }
                    // The GMT day start of the current axis time is used to look up the bounds of
                    // a record, which are then passed to the flashback screen.
                    long flashtime = portTimeView.getTimeAxisView().getCurrTime();
                    CalendarDate date = new CalendarDate(flashtime, new SimpleTimeZone(0, "GMT"));
                    flashtime = date.getBeginMillis();
                    long end_time = 0;
                    long start_time = ((DevicePlayer) getPlayer()).findRecordStartTime(flashtime);
                    end_time = ((DevicePlayer) getPlayer()).findRecordEndTime(flashtime);
                    CameraPlayLauncher.launchCloudFlash(context, deviceItem, channelIndex, start_time, end_time);
                }
            }
            break;
            case 16384: /** 剪辑 */
            {
                // Clipping needs the same video permission. When it is granted, playback is
                // paused.
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.TIRAMISU){
                    if(ContextCompat.checkSelfPermission(context,
                            Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED){
                        requestVideoPermission();
                        return;
                    }
                    Log.e("aaa","--------------------------clip have");
                }
                Log.e("aaa","--------------------------clip");
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
            }
            break;
            case 262144: /** 浏览 */
            {
                // Opens a web page built from the device's physical id.
                WebLauncher.openPrefixedUrl(context, getCurrentDevice().physical_id);
            }
            break;
            default:
                break;
        }
    }
    /**
     * 加载指定的日期
     */
    public void loadCloudDays() {
        // The loading bar stays visible until the response arrives, and hideLoading runs on both
        // success and failure.
        showLoading();
        DeviceApi.getCloudValidDays(getCurrentDevice(), new MomentCallbacks.ItemListener(){
            @Override
            public void onItem(int payload, ParcelableItem param) {
                handleDays(payload, (CloudVaildDay) param);
            }

            private void handleDays(int payload, CloudVaildDay param) {
                hideLoading();
                // Each day string is split into "Y-M-D" parts. An empty entry, or one without
                // exactly three dash parts, returns from the whole handler, so no points are shown
                // at all. A non-numeric part makes parseInt throw NumberFormatException.
                if (ErrorCodes.isSuccess(payload)) {
                    ArrayList<DayInfo> dayInfos = new ArrayList<>();
                    for(String day:param.data){
                        if(TextUtils.isEmpty(day)){
                            return;
                        }
                        String[] dayS = day.split("-");
                        if(dayS.length != 3){
                            return;
                        }
                        dayInfos.add(new DayInfo(Integer.parseInt(dayS[0]),
                                Integer.parseInt(dayS[1]),Integer.parseInt(dayS[2])));
                    }
                    // Marks the days that have cloud recordings.
                    cal.refrshPoint(dayInfos);
                }else {
                    Logger.logError("请求失败  ==  ");
                }
            }
        });
    }

    public void initData(){
        //设置数据
        gList.clear();
        // Builds days 1 to 31 for every month, whatever its real length.
        for(int i = 1;i<32;i++){
            gList.add(new DayInfo(i, false));
        }
        // The calendar is set to the current month before the day entries are applied.
        cal.setCurrentMonth();
        cal.setFirstInfo(gList);
    }

    public void initView(){
        // The dialog and its layout are built once and reused by every showCalendar call. This
        // needs getActivity(), which is why it runs from onCreate.
        calendarDialog = new Dialog(getActivity(),R.style.BottomDialog);
        calendarLayout = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.bottom_dialog_calendar,null);
        loadingBar = calendarLayout.findViewById(R.id.pb);
        //日历
        cal = calendarLayout.findViewById(R.id.cal);
    }

    /**
     * Milliseconds on the portrait time axis.
     */
    public  long getCurrentTime(){
        return portTimeView.getTimeAxisView().getCurrTime();
    }

    /**
     * Get start time from here
     * This is for application which wants to play from some point in time
     * @param args
     */
    @Override
    protected void initArguments(Bundle args) {
        // Reads getArguments() rather than the args parameter.
        Bundle bundle = getArguments();
        if (bundle.containsKey("start_time")) {
            // For example, a start_time of T with offset_seconds 3600 is stored as T - 3600000.
            // Code that later adds 1000 * offset_seconds gets T back.
            baseTime = bundle.getLong("start_time", 0);/** 没有请求时为0*/
            baseTime = baseTime - (getCurrentDevice().offset_seconds * 1000L);
            Logger.logDebugTagged(TAG,"mStartTime----"+baseTime);
        }
        if(bundle.containsKey("extra_jump_from_main")){
            // openCount and pendingCount are set only when their keys are present. pendingCount 2
            // bypasses the expired check in checkCloudService.
            openCount = bundle.getInt("extra_jump_from_main", 0);
            Logger.logDebugTagged("op_report","---iFromMain:"+openCount);
        }
        if(bundle.containsKey("cloud_play_type")){
            pendingCount = bundle.getInt("cloud_play_type", 0);
            Logger.logDebugTagged("op_report","---iCloud_play:"+pendingCount);
        }

        // For device types 3 and 8, auto-rotation follows the wide-screen doorbell check.
        if(getCurrentDevice().type()==3 || getCurrentDevice().type()==8){
            setAutoRotate(isWideScreenDoorbell(getCurrentDevice()));
        }
        // super runs only after baseTime, openCount and pendingCount have been assigned.
        super.initArguments(args);
    }

    /**
     * 隐藏加载中提示
     */
    public void hideLoading(){
        if(loadingBar!=null)
            loadingBar.setVisibility(View.GONE);
    }
    public void setupCalendarListener() {
        // Picking a day clears the drawn sections, stops playback and recording, queries that day
        // from the network and closes the dialog.
        cal.setOnClickListener(new CustomCalendar.onClickListener() {
            @Override
            public void onChecked(int year, int month, int date) {
                CalendarDate nowDate = CalendarDate.fromYMD(year, month, date);
                if(nowDate!=null){
                    cal.setCircleBg(nowDate);
                }
                // A multi-day timeline just scrolls to the chosen day. Otherwise the axis range is
                // replaced by that single day.
                if(context.getResources().getBoolean(R.bool.cloud_play_time_line_scroll_multi_days)){
                    portTimeView.scrollToTime(nowDate.getBeginMillis());
                    landTimeView.scrollToTime(nowDate.getBeginMillis());
                }else {
                    portTimeView.setTimeRange(nowDate,nowDate.getEndMillis(),nowDate.getBeginMillis());
                    landTimeView.setTimeRange(nowDate,nowDate.getEndMillis(),nowDate.getBeginMillis());
                }
                // Both now and offset-now are shifted back by the whole days between today
                // (device-local) and the chosen day, giving the same begin/end pair
                // initTimeRangeAndLoad builds. A day 3 days back gives 3 * 86400000 = 259200000
                // ms.
                long currenttime = System.currentTimeMillis();
                long time = currenttime + getCurrentDevice().offset_seconds * 1000L;

                CalendarDate currentDate = new CalendarDate(time, new SimpleTimeZone(0, "GMT"));
                long mQueryBeginTime = currentDate.getBeginMillis();
                /** 选中日期与今天相差的整天数（毫秒） */
                long space_day = (mQueryBeginTime - nowDate.getBeginMillis()) / 86400000L;
                space_day = space_day*86400000L;
                currenttime = currenttime - (space_day);
                time = time - (space_day);

                CalendarDate begin = new CalendarDate(currenttime, new SimpleTimeZone(0, "GMT"));
                CalendarDate end = new CalendarDate(time, new SimpleTimeZone(0, "GMT"));
                // Old sections are cleared so that the previous day's slices are not shown while
                // the new day loads.
                portTimeView.setSectionByOfftime(null);
                landTimeView.setSectionByOfftime(null);
                DevicePlayer player = (DevicePlayer) getPlayer();
                if(player != null) {
                    player.stopPlay();
                    player.stopRecord();
                }
                // Passing true shows the change-date status while loading.
                loadRecordsFromNet(begin, end,true);
                // A visible alert view has its paging reset so its list restarts for the new day.
                if(portTimeView.getAlertVisibility() || landTimeView.getAlertVisibility())
                {
                    portTimeView.getmAlertView().resetPaging();
                    landTimeView.getmAlertView().resetPaging();
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_SHOW_ALERT_VIEW);
                }

                calendarDialog.dismiss();
            }

            @Override
            public void onCloseClick() {
                calendarDialog.dismiss();
            }

            @Override
            public void onLeftRowClick() {
                // The 100 ms delay on a background thread lets the month change settle before the
                // day list is applied again on the UI thread. If the fragment is detached,
                // getActivity() is null and the catch swallows the resulting exception.
                cal.monthChange(-1);
                new Thread(){
                    public void run() {
                        try {
                            Thread.sleep(100);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cal.setFirstInfo(gList);
                                }
                            });
                        }catch (Exception e){}
                    };
                }.start();
            }

            @Override
            public void onRightRowClick() {
                cal.monthChange(+1);

                new Thread(){
                    public void run() {
                        try {
                            Thread.sleep(100);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cal.setFirstInfo(gList);
                                }
                            });
                        }catch (Exception e){}
                    };
                }.start();
            }
        });
    }
    public void requestVideoPermission()
    {
        // Asks for permission only when it is missing, using REQUEST_CODE_PERMISSION.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO)!= PackageManager.PERMISSION_GRANTED){
            Log.e("aaa","------------------- 无权限  申请权限");
            ActivityCompat.requestPermissions(context,new String[]{Manifest.permission.READ_MEDIA_VIDEO},REQUEST_CODE_PERMISSION);
        }else {
            Log.e("aaa","------------------- 有权限");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The calendar views and listener are created before super.onCreate, so cal and
        // calendarDialog already exist for every later callback.
        initView();
        initData();
        setupCalendarListener();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the selected-day mark on the calendar.
        if(cal!=null)
            cal.clearCircleBg();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guide starts only in portrait and only while the stored flag is still true, its
        // default. Page 4's dismissal sets it to false.
        if(UserPrefs.getUserBoolean("key_guide_play_cloud_back",true) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showGuide(1);
        }
        // The alert view is shown on every resume.
        setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_SHOW_ALERT_VIEW);
    }

    @Override
    protected void setupView() {
        super.setupView();
        // Hides media items according to the brand setting. Narrow-screen devices also lose the
        // clip item in both orientations.
        if(BrandConfig.isImportBrand())
            portMediaView.setItemsVisibility(66048, View.GONE);
        else{
            portMediaView.setItemsVisibility(512, View.GONE);
        }
        landMediaView.setItemsVisibility(66048, View.GONE);

        if(deviceItem.isNarrowScreenDevice()){
            portMediaView.setItemsVisibility(16384,View.GONE);
            landMediaView.setItemsVisibility(81920,View.GONE);
        }
    }

    @Override
    protected boolean isBindEventBusHere()
    {
        return true;
    }


    @Override
    protected View onCreateView(LayoutInflater inflater,ViewGroup view) {
        // Reset on each view creation, so a new view gets one unchecked seek again.
        firstPlayAttempt = true;
        Logger.logDebugTagged(TAG,"simple doolbell:" + getCurrentDevice().isNarrowScreenDevice() + " " + getCurrentDevice().is_9vs16_Device() );
        View parentView;
        // Narrow-screen devices use the doorbell layout.
        if(getCurrentDevice().isNarrowScreenDevice())
            parentView = inflater.inflate(R.layout.media_fragment_play_cloud_doorbell,view,false);
        else
            parentView = inflater.inflate(R.layout.media_fragment_play_cloud,view,false);
        return parentView;
    }

    /**
     * 播放准备工作
     * @param autoPlay
     * @return
     */
    @Override
    protected boolean prepareData(boolean autoPlay) {
        /**
         * 检测是否开通了云服务
         */
        DeviceItem deviceItem = getCurrentDevice();
        // For a device that is not an NVR, support_cvr 0 stops here with the not-subscribed
        // status. NVRs skip this check.
        if(deviceItem != null && !deviceItem.isNvr()){
            if (deviceItem.support_cvr == 0) {
                setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE);
                return false;
            }
        }

        /**
         * 检测设备权限
         */
        int result = -1;
        if( deviceItem.isNvr()){
            result = checkPermissionState(deviceItem, autoPlay);
        }else {
            result = checkPermissionState(deviceItem, autoPlay);
        }
        // 0 means permission is limited, so nothing plays. 1 means loading has already started.
        // -1, which covers owned devices, goes on to the cloud service check.
        if (result == 0) {
            return false;
        } else if (result == 1) {
            /**
             * Loading already started
             */
            return true;
        }

        /**
         * 自动播放
         */
        return checkCloudService(deviceItem, autoPlay);
    }

    /**
     * 消息处理
     * @param msg
     */
    @Override
    protected void onEvent(EventMessage msg) {
        super.onEvent(msg);
        switch (msg.what) {
            // Reads the clip fields in order. A missing key throws JSONException, leaving earlier
            // fields updated and later ones unchanged.
            case 326: /** 剪辑完成 */
            {
                Logger.logDebugMessage("Constants.EVENT_MSG_CLIP_FINISHED");
                JSONObject obj = (JSONObject )msg.obj;
                try {
                    clip_id = obj.getString("clip_id");
                    clip_status = obj.getInt("status");
                    clip_physical_id = obj.getString("physical_id");
                    clip_picture_url = obj.getString("picture_url");
                    clip_video_url = obj.getString("video_url");
                    clip_name = obj.getString("clip_name");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            break;
            case 424: /** 告警消息 */
                // Stored for the flashback handler, which checks its view_type.
                alarmItem = (AlarmItem)msg.obj;
                Logger.logDebugMessage("gAlarmItem:"
                        + " view_type:" + alarmItem.view_type);
                break;
        }
    } /* end onEvent */

    /**
     * Pause/resume status is skipped while the current status is one of
     * - STATUS_NOT_SUB_CLOUD_SERVICE
     * - STATUS_PERMISSION_LIMITED
     * - STATUS_NO_RECORD_CLOUD/NO_RECORD_CLOUD_NOW
     * @param status
     */
    @Override
    protected boolean shouldSkipStatus(PlayStatusCodes.PlayStatus status) {
        // Every other status, and pause/resume in any other state, is not skipped.
        if (status == PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING || status == PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING) {
            if (playStatus == PlayStatusCodes.PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE
                    || playStatus == PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED
                    || playStatus == PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD
                    || playStatus == PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW) {
                return true;
            }
        }

        return false;
    }

    /**
     * Display calendar modally dialog and set up listener
     * to updating current day
     */
    protected void showCalendar(CalendarDate currentDate) {
        // Equivalent to owned, or holding the "pb" permission.
        if(deviceItem.isOwned() || (!deviceItem.isOwned() && deviceItem.hasPermission("pb"))) {
            calendarDialog.setContentView(calendarLayout);
            Window dialogWindow = calendarDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.x = 0;
            lp.y = 0;

            // Full screen width, with the height measured without constraints, so the bottom
            // dialog fits the calendar layout.
            lp.width = getResources().getDisplayMetrics().widthPixels;
            calendarLayout.measure(0,0);
            lp.height = calendarLayout.getMeasuredHeight();
            lp.alpha = 9f;
            dialogWindow.setAttributes(lp);
            calendarDialog.show();

            // Old day marks are cleared before loadCloudDays fetches fresh ones.
            cal.clearPoint();
            loadCloudDays();

        }else {
            Toast.makeText(getContext(), R.string.txt_play_status_limited, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示进度条
     */
    public void showLoading() {
        if(loadingBar != null)
            loadingBar.setVisibility(View.VISIBLE);
    }

    /***
     * 显示事件过滤器
     */
    public void showEventFilter() {
        // Each call inflates a new full-screen popup. Only the adapter carries over from one call
        // to the next.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_event_filter_new, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        gv_event_filter_category = view.findViewById(R.id.gv_event_filter_category);
        tv_alarm_filter_title = view.findViewById(R.id.tv_alarm_filter_title);
        tv_alarm_filter_title.setText(R.string.txt_home_events_alerts_filter_alarm_type);

        event_filter_background = view.findViewById(R.id.event_filter_background);
        event_filter_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        if (filterAdapter == null)
            filterAdapter = new EventFilterAdapter(context, deviceItem);

        filterAdapter.setListener(new EventFilterAdapter.FilterListener() {
            @Override
            public void onFilterChanged(String alarmType) {
                Logger.logDebugMessage("alarmType-:" +alarmType);
                // Only remembered here. The choice is applied when Done is tapped, and cancelling
                // leaves mAItype as last changed.
                mAItype = alarmType;

            }
        });
        gv_event_filter_category.setAdapter(filterAdapter);

        tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        tv_done = view.findViewById(R.id.tv_done);
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Logger.logDebugMessage("---tvDone---mAItype:" + mAItype);

                // The filter is applied to the portrait time view.
                portTimeView.setAlertVisibility(true,mAItype);
            }
        });
    }

    /**
     * 定位指定播放时间
     * @param time
     */
    protected void seekToTime(long time) {
        // A missing player means no seek takes place.
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            /**
             * Sometime we need to prevent wrong seek-to tap of the user. That is
             * in the case user taps to a position where no record is available.
             * But for first time request, it must go.
             */
            if (player.hasRecordAt(time) || deviceItem.if_cvr == 2) {
                Logger.logDebugTagged(TAG,"----isRecordExist--true---");
                player.startPlayAt(time);
            } else {
                // Only the first seek without a record still plays. Later taps on empty spots stop
                // playback and show the no-record-now status.
                if (firstPlayAttempt) {
                    firstPlayAttempt = false;
                    player.startPlayAt(time);
                } else {
                    Logger.logDebugTagged(TAG,"----isRecordExist--false---");
                    player.stopPlay();
                    setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
                }
            }
        }
    }

} /* end CloudPlaybackFragment2 */
