/*
 * Plays a device's cloud recordings on a pair of portrait and landscape timelines, and plays an
 * alert video, which it downloads first when no cached copy exists. A bottom-sheet calendar lets
 * the user pick a day. The pick flows through loadRecordSlices to loadTimeSlices and then seekTo,
 * which draws the record sections, picks a start time and starts or stops the player. State shared
 * between these steps includes playbackTime (kept shifted back by the device offset, and cleared
 * once used), noRecordCloud (which decides whether the next slice query repaints or re-queries)
 * and timeRangeInit (so only the first loadData sets the timeline range). onCreate must build the
 * calendar dialog views before anything that opens the dialog or handles its clicks.
 */
package app.playback;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.CloudVaildDay;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.base.ParcelableItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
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

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.RequestManager;
import app.http.TaskHandle;
import app.playback2.CameraPlayLauncher;
import app.player.PlayStatusCodes;
import app.prefs.UserPrefs;
import app.util2.CommonUtils;
import app.util2.FileNameUtil;
import app.util2.MediaDownloader;
import app.util2.StorageUtils;
import app.util2.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * Timeline, calendar and alert-video playback screen built on the base playback fragment; most of
 * its work runs in player and network callbacks that write back into the shared fields below.
 */
public class CloudPlaybackFragment extends BasePlaybackFragment {
    private CustomCalendar calendar;
    private Dialog calendarDialog;
    private LinearLayout calendarLayout;
    /**
     * Handle of the in-flight alert-video download; every finish path of the download listener
     * sets it back to null.
     */
    private TaskHandle downloadRequest;
    private ProgressBar loadingBar;
    /**
     * Set by the first loadData that has a day to show, so later loadData calls only scroll the
     * timelines instead of resetting their range.
     */
    protected boolean timeRangeInit = false;
    /**
     * Set by loadTimeSlices: true when the last full query returned no slices or failed. While
     * true, loadRecordSlices falls back to a full loadTimeSlices query instead of just repainting
     * sections.
     */
    private boolean noRecordCloud = false;
    /**
     * Placeholder day list filled by initData() and handed to the calendar again after every month
     * change.
     */
    private List dayInfoList = new ArrayList();

    /**
     * Only "device_item" is set here; the optional "start_time" and "extra_jump_from_main" keys
     * read in initData exist only if they are added to the arguments separately.
     */
    public static CloudPlaybackFragment newInstance(DeviceItem _device) {
        CloudPlaybackFragment fragment = new CloudPlaybackFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", _device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        if (getCurrentDevice().isNarrowScreenDevice()) {
            return inflater.inflate(AppResources.layout.media_fragment_play_cloud_doorbell, container, false);
        }
        return inflater.inflate(AppResources.layout.media_fragment_play_cloud, container, false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Relies on non-null arguments, which newInstance always supplies.
        Bundle argument = getArguments();
        if (argument.containsKey("start_time")) {
            this.playbackTime = argument.getLong("start_time", 0L);
            // Stores the start time shifted back by the device offset. For example, start_time
            // 10,000,000 with offset_seconds 3600 gives playbackTime 6,400,000. loadData and
            // loadTimeSlices add the offset back when they use it.
            this.playbackTime = this.playbackTime - (getCurrentDevice().offset_seconds * 1000L);
        }
        if (argument.containsKey("extra_jump_from_main")) {
            this.streamCount = argument.getInt("extra_jump_from_main", 0);
            Logger.logDebugTagged("op_report", "---iFromMain:" + this.streamCount);
        }
        // Auto-rotation is decided per device only for types 3 and 8; other types keep the base
        // class setting.
        if (getCurrentDevice().type() == 3 || getCurrentDevice().type() == 8) {
            setAutoRotate(isWideScreenDoorbell(getCurrentDevice()));
        }
        // The alert video is started or its download begun before the base class finishes its own
        // initialisation.
        playVideo();
        super.initData(savedInstanceState);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        if (BrandConfig.isImportBrand()) {
            this.portMediaView.setItemsVisibility(66048, 8);
        } else {
            this.portMediaView.setItemsVisibility(512, 8);
        }
        this.landMediaView.setItemsVisibility(66048, 8);
        if (this.deviceItem.isNarrowScreenDevice()) {
            this.portMediaView.setItemsVisibility(81920, 8);
            this.landMediaView.setItemsVisibility(81920, 8);
        }
    }

    @Override
    protected boolean prepareInitial(boolean playLandScape) {
        return false;
    }

    /**
     * Chooses the play path when the alert video is cached and the download path otherwise. A
     * successful download calls this method again, which then finds the cached copy and plays it.
     */
    private void playVideo() {
        if (MediaDownloader.isVideoCached(this.alertItem.video_url)) {
            downloadOrPlayVideo(false);
        } else {
            downloadOrPlayVideo(true);
        }
    }

    /**
     * The play path sets flag bit 1, points the player at the cached file and then acts on the
     * player's current state. The download path only starts the request and leaves playback to its
     * listener.
     */
    private void downloadOrPlayVideo(boolean download) {
        if (!download) {
            applyPlayerFlags(1);
            playLocalFile();
            handlePlayerState();
        } else {
            this.downloadRequest = MediaDownloader.downloadVideoWithId(this.alertItem.video_url, this.alertItem.from_id, new RequestManager.FileTaskListener() {
                @Override
                public void onProgress(long progress, long total) {
                }

                @Override
                public void onFileResult(int status, File file) {
                }

                @Override
                public void onFinished(int status, File file, String url) {
                    // If the fragment is no longer attached, the handle is dropped and no view or
                    // player is touched.
                    if (!CloudPlaybackFragment.this.isAdded()) {
                        CloudPlaybackFragment.this.downloadRequest = null;
                        return;
                    }
                    if (ErrorCodes.isSuccess(status) && file != null) {
                        // only react if the finished download is still the current alert's video
                        if (url.equals(CloudPlaybackFragment.this.alertItem.video_url)) {
                            CloudPlaybackFragment.this.downloadRequest = null;
                            CloudPlaybackFragment.this.playVideo();
                        }
                    } else {
                        // A failed download or a null file only clears the handle; nothing is
                        // retried here.
                        CloudPlaybackFragment.this.downloadRequest = null;
                    }
                }
            });
        }
    }

    /**
     * Joins the video storage directory with the file name taken from the video url. If there is
     * no player, the path is simply not set.
     */
    private void playLocalFile() {
        String url = FileNameUtil.getFileName(this.alertItem.video_url);
        String downloadPath = StorageUtils.getDirPath("/examplecam/video/");
        String localfile = new File(downloadPath + url).getAbsolutePath();
        AlertPlayer player = (AlertPlayer) getPlayer();
        if (player != null) {
            player.setFilePath(localfile);
        }
    }

    /**
     * Casts the current player to AlertPlayer and acts on its state: 0 starts playback from a
     * fixed time string, 3 starts the player, 4 stops it, and 1, 2 or any other value does
     * nothing.
     */
    public void handlePlayerState() {
        AlertPlayer player = (AlertPlayer) getPlayer();
        int state = player.getPlayState();
        switch (state) {
            case 0:
                player.playFromTime("17:23:45");
                return;
            case 1:
            case 2:
            default:
                return;
            case 3:
                startPlayer();
                return;
            case 4:
                stopPlayer();
                return;
        }
    }

    /**
     * Each set bit of flag selects one player query: bit 1 reads the play state and bit 2 the
     * sound state. Both can be set, and a missing player skips both.
     */
    private void applyPlayerFlags(int flag) {
        VideoPlayer player = (AlertPlayer) getPlayer();
        if (player == null) {
            return;
        }
        if ((flag & 1) != 0) {
            player.getPlayState();
        }
        if ((flag & 2) != 0) {
            player.getSoundState();
        }
    }

    /**
     * When forced, first switches the status to the change-date state. The callback then either
     * repaints sections from the day query or, if forced is true or noRecordCloud is set, hands
     * off to loadTimeSlices for a full cloud query over the same range.
     */
    private void loadRecordSlices(com.cydedex.common.CalendarDate day, com.cydedex.common.CalendarDate end, boolean forced) {
        if (forced) {
            setStatus(PlayStatusCodes.PlayStatus.STATUS_CHANGE_DATE);
        }
        Logger.logDebug();
        DevicePlayer player = (DevicePlayer) getPlayer();
        player.queryRecordsByDay(getCurrentDevice().physical_id, day, end, new DevicePlayer.RecordSliceCallback() {
            @Override
            public void onRecordSlices(com.cydedex.common.CalendarDate date, List slices, long timeOffsetMillis, String error) {
                // Only an unforced query made after a successful non-empty full query repaints in
                // place. An empty or null slice list then changes nothing.
                if (!forced && !CloudPlaybackFragment.this.noRecordCloud) {
                    if (slices != null && slices.size() > 0) {
                        // Slices are clipped to the portrait axis's visible begin and end times,
                        // and the same result is given to the landscape view so both axes show
                        // identical sections.
                        List<List<TimeSliceItem>> timeSlices = Convertor.cloudToTime(slices, CloudPlaybackFragment.this.portTimeView.getTimeAxisView().getBeginTime(), CloudPlaybackFragment.this.portTimeView.getTimeAxisView().getEndTime());
                        CloudPlaybackFragment.this.portTimeView.setSectionByOfftime(timeSlices);
                        CloudPlaybackFragment.this.landTimeView.setSectionByOfftime(timeSlices);
                        // Only the two no-record statuses are lifted to paused once records
                        // appear; any other status is left as it is.
                        if (CloudPlaybackFragment.this.controller.getStatus() == PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD || CloudPlaybackFragment.this.controller.getStatus() == PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW) {
                            CloudPlaybackFragment.this.setStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
                        }
                    }
                    return;
                }
                CloudPlaybackFragment.this.loadTimeSlices(day, end);
            }
        });
    }

    @Override
    protected boolean canHandleStatus(PlayStatusCodes.PlayStatus status) {
        if (status != PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING && status != PlayStatusCodes.PlayStatus.STATUS_RESUME_PLAYING) {
            return false;
        }
        return this.status == PlayStatusCodes.PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE || this.status == PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED || this.status == PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD || this.status == PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW;
    }

    /**
     * On success it records whether any slices came back, applies the time offset to both
     * timelines, then either marks the day empty or draws the sections, picks a start time and
     * seeks to it. On error it only shows the message, and only while the fragment is active.
     */
    private void loadTimeSlices(com.cydedex.common.CalendarDate begin, com.cydedex.common.CalendarDate end) {
        Logger.logDebug();
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player == null) {
            return;
        }
        player.queryCloudRecords(begin, end, new DevicePlayer.RecordSliceCallback() {
            @Override
            public void onRecordSlices(com.cydedex.common.CalendarDate date, List slices, long timeOffsetMillis, String error) {
                long defaultTime;
                if (error == null) {
                    // Expects a non-null slice list whenever error is null.
                    if (slices.size() == 0) {
                        CloudPlaybackFragment.this.noRecordCloud = true;
                    } else {
                        CloudPlaybackFragment.this.noRecordCloud = false;
                    }
                    CloudPlaybackFragment.this.portTimeView.setOffSetTime(timeOffsetMillis);
                    CloudPlaybackFragment.this.landTimeView.setOffSetTime(timeOffsetMillis);
                    if (CommonUtils.isListEmpty(slices)) {
                        // With no records, both timelines scroll to the start of the day that
                        // contains end.
                        long defaultTime2 = end.getBeginMillis();
                        CloudPlaybackFragment.this.portTimeView.scrollToTime(defaultTime2);
                        CloudPlaybackFragment.this.landTimeView.scrollToTime(defaultTime2);
                        CloudPlaybackFragment.this.setStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD);
                        return;
                    }
                    List<List<TimeSliceItem>> timeSlices = Convertor.cloudToTime(slices, CloudPlaybackFragment.this.portTimeView.getTimeAxisView().getBeginTime(), CloudPlaybackFragment.this.portTimeView.getTimeAxisView().getEndTime());
                    CloudPlaybackFragment.this.portTimeView.setSectionByOfftime(timeSlices);
                    CloudPlaybackFragment.this.landTimeView.setSectionByOfftime(timeSlices);
                    // Example with the end day beginning at 1000: for slices (200-500),
                    // (800-1200), (1500-1800), the second slice ends at or after 1000, so playback
                    // starts at 1000. For slices (200-500), (1500-1800), it starts at 1500. If no
                    // slice reaches the day, defaultStart stays 0. The first match in list order
                    // wins.
                    if (CloudPlaybackFragment.this.playbackTime == 0) {
                        // start at the first record that reaches into the requested day
                        long defaultStart = 0;
                        for (int i = 0; i < slices.size(); i++) {
                            if (((RecordSlice) slices.get(i)).getStartTime() >= end.getBeginMillis()) {
                                defaultStart = ((RecordSlice) slices.get(i)).getStartTime();
                                break;
                            }
                            if (((RecordSlice) slices.get(i)).getEndTime() >= end.getBeginMillis()) {
                                defaultStart = end.getBeginMillis();
                                break;
                            }
                        }
                        defaultTime = defaultStart;
                    } else {
                        // Adds the device offset back (undoing the shift in initData) and aligns
                        // the result to a record through the player. playbackTime is then cleared
                        // so later queries use the first-record rule above.
                        defaultTime = ((DevicePlayer) CloudPlaybackFragment.this.getPlayer()).alignToRecord(CloudPlaybackFragment.this.playbackTime + (CloudPlaybackFragment.this.getCurrentDevice().offset_seconds * 1000L));
                        CloudPlaybackFragment.this.playbackTime = 0L;
                    }
                    CloudPlaybackFragment.this.portTimeView.scrollToTime(defaultTime);
                    CloudPlaybackFragment.this.landTimeView.scrollToTime(defaultTime);
                    // Both timelines are scrolled before seeking, so the axis shows the chosen
                    // time even when seekTo finds no record there.
                    CloudPlaybackFragment.this.seekTo(defaultTime);
                    return;
                }
                // Setting noRecordCloud on error makes the next loadRecordSlices retry the full
                // query instead of repainting.
                if (CloudPlaybackFragment.this.isActive()) {
                    CloudPlaybackFragment.this.noRecordCloud = true;
                    ToastUtils.showShortToast(error);
                }
            }
        });
    }

    /**
     * Chains the first-run guide: dismissing step 1 opens step 2 (step 3 for the import brand),
     * step 2 opens 3, step 3 opens 4, and dismissing step 4 stores false so onResume stops
     * starting the guide.
     */
    private IShowcaseListener guideListener = new IShowcaseListener() {
        @Override
        public void onShowcaseDisplayed(int maskType, int viewIndex, MaterialShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseDismissed(int maskType, int viewIndex, MaterialShowcaseView showcaseView) {
            Logger.logDebugTagged("Showcase", "----viewIndex--" + viewIndex);
            if (viewIndex == 1) {
                if (BrandConfig.isImportBrand()) {
                    CloudPlaybackFragment.this.showGuide(3);
                    return;
                } else {
                    CloudPlaybackFragment.this.showGuide(2);
                    return;
                }
            }
            if (viewIndex == 2) {
                CloudPlaybackFragment.this.showGuide(3);
                return;
            }
            if (viewIndex == 3) {
                CloudPlaybackFragment.this.showGuide(4);
            } else if (viewIndex == 4) {
                UserPrefs.putUserBoolean("key_guide_play_cloud_back", false);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The guide starts only in portrait and only while the stored flag is still true; its
        // default is true.
        if (UserPrefs.getUserBoolean("key_guide_play_cloud_back", true) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showGuide(1);
        }
    }

    /**
     * Narrow-screen devices never show the guide. Each step highlights one view: the timeline as a
     * rectangle, or a media item as a circle whose radius is half the width of the matching
     * drawable (for example, a 96 px icon gives 48). If the fragment has no activity, the step is
     * skipped, and because no dismiss callback fires, the chain stops there.
     */
    public void showGuide(int viewIndex) {
        if (this.deviceItem.isNarrowScreenDevice()) {
            return;
        }
        int shapeWidth = 0;
        switch (viewIndex) {
            case 1:
                if (getActivity() != null) {
                    new MaterialShowcaseView.Builder(getActivity(), 2, 1).setForceLocation(2).setTarget(this.portTimeView.getTimeAxisView()).setListener(this.guideListener).setDismissOnTouch(true).withRectangleShape().setMaskColour(getResources().getColor(AppResources.color.alpha_70_black)).show();
                    break;
                }
                break;
            case 2:
                if (getActivity() != null) {
                    shapeWidth = BitmapFactory.decodeResource(getResources(), AppResources.drawable.play_alert_normal).getWidth() / 2;
                    new MaterialShowcaseView.Builder(getActivity(), 2, 2).setTarget(this.portMediaView.getItemView(65536)).setListener(this.guideListener).setDismissOnTouch(true).withCircleShape(shapeWidth).setMaskColour(getResources().getColor(AppResources.color.alpha_70_black)).show();
                    break;
                }
                break;
            case 3:
                if (getActivity() != null) {
                    shapeWidth = BitmapFactory.decodeResource(getResources(), AppResources.drawable.play_clip_normal).getWidth() / 2;
                    Logger.logDebugMessage("ShowcaseView -- " + shapeWidth);
                    new MaterialShowcaseView.Builder(getActivity(), 2, 3).setTarget(this.portMediaView.getItemView(16384)).setListener(this.guideListener).setDismissOnTouch(true).withCircleShape(shapeWidth).setMaskColour(getResources().getColor(AppResources.color.alpha_70_black)).show();
                    break;
                }
                break;
            case 4:
                if (getActivity() != null) {
                    shapeWidth = BitmapFactory.decodeResource(getResources(), AppResources.drawable.play_flash_back_normal).getWidth() / 2;
                    new MaterialShowcaseView.Builder(getActivity(), 2, 4).setTarget(this.portMediaView.getItemView(134217728)).setListener(this.guideListener).setDismissOnTouch(true).withCircleShape(shapeWidth).setMaskColour(getResources().getColor(AppResources.color.alpha_70_black)).show();
                    break;
                }
                break;
        }
    }

    @Override
    public void onPlayerEvent(int event, Message msg) {
        super.onPlayerEvent(event, msg);
        switch (event) {
            case 64:
                // The calendar opens on the date under the timeline cursor, read as a GMT date.
                showCalendarDialog(new com.cydedex.common.CalendarDate(this.portTimeView.getTimeAxisView().getCurrTime(), new SimpleTimeZone(0, "GMT")));
                return;
            case 262144:
                WebLauncher.openPrefixedUrl(this.context, getCurrentDevice().physical_id);
                return;
            case 65536:
                // Acts as a toggle: if either orientation's alert view is showing, both are
                // hidden; otherwise they are shown.
                if (this.portTimeView.getAlertVisibility() || this.landTimeView.getAlertVisibility()) {
                    setStatus(PlayStatusCodes.PlayStatus.STATUS_HIDE_ALERT_VIEW);
                    return;
                } else {
                    setStatus(PlayStatusCodes.PlayStatus.STATUS_SHOW_ALERT_VIEW);
                    return;
                }
            case 134217728:
                // Takes the start of the cursor's GMT day and asks the player for the record start
                // and end on that day before launching flash playback.
                long time = this.portTimeView.getTimeAxisView().getCurrTime();
                com.cydedex.common.CalendarDate mCalendarDate = new com.cydedex.common.CalendarDate(time, new SimpleTimeZone(0, "GMT"));
                long day = mCalendarDate.getBeginMillis();
                long flashStartTime = ((DevicePlayer) getPlayer()).findRecordStartTime(day);
                long flashEndTime = ((DevicePlayer) getPlayer()).findRecordEndTime(day);
                CameraPlayLauncher.launchCloudFlash(this.context, this.deviceItem, this.channelIndex, flashStartTime, flashEndTime);
                return;
            case 16384:
                setStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
                return;
        }
    }

    /**
     * Non-owners without the "pb" permission get a toast and no dialog. Otherwise the calendar
     * sheet is docked at the bottom at full screen width, its dots are cleared and the valid days
     * are fetched again.
     */
    protected void showCalendarDialog(com.cydedex.common.CalendarDate day) {
        if (!this.deviceItem.isOwned()) {
            if (this.deviceItem.isOwned() || !this.deviceItem.hasPermission("pb")) {
                Toast.makeText(getContext(), AppResources.string.txt_play_status_limited, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        this.calendarDialog.setContentView(this.calendarLayout);
        Window dialogWindow = this.calendarDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = getResources().getDisplayMetrics().widthPixels;
        // measure(0, 0) passes unspecified specs, so the height below is the layout's natural
        // content height.
        this.calendarLayout.measure(0, 0);
        lp.height = this.calendarLayout.getMeasuredHeight();
        lp.alpha = 9.0f;
        dialogWindow.setAttributes(lp);
        this.calendarDialog.show();
        // Old dots are cleared before the asynchronous fetch, so stale days never show while it
        // runs.
        this.calendar.clearPoint();
        loadValidDays();
    }

    @Override
    public void onDateSelected(com.cydedex.common.CalendarDate date) {
        this.calendar.setCircleBg(date);
    }

    /**
     * Shows the spinner, which is hidden again in the callback whatever the status. Each
     * "year-month-day" string becomes a DayInfo from its three integer parts, and the list
     * replaces the calendar's dots.
     */
    public void loadValidDays() {
        showLoading();
        DeviceApi.getCloudValidDays(getCurrentDevice(), new MomentCallbacks.ItemListener() {
            @Override
            public void onItem(int status, ParcelableItem item) {
                handleDays(status, (CloudVaildDay) item);
            }

            public void handleDays(int status, CloudVaildDay cloudVaildDay) {
                CloudPlaybackFragment.this.hideLoading();
                if (ErrorCodes.isSuccess(status)) {
                    ArrayList<DayInfo> days = new ArrayList<>();
                    for (String date : cloudVaildDay.data) {
                        // An empty entry, or one without exactly three parts, returns from the
                        // handler, so no dots are refreshed for that whole response. A non-numeric
                        // part makes Integer.parseInt throw.
                        if (TextUtils.isEmpty(date)) {
                            return;
                        }
                        // dates arrive as year-month-day
                        String[] parts = date.split("-");
                        if (parts.length != 3) {
                            return;
                        }
                        days.add(new DayInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
                    }
                    CloudPlaybackFragment.this.calendar.refrshPoint(days);
                    return;
                }
                Logger.logError("请求失败  ==  ");
            }
        });
    }

    public void showLoading() {
        if (this.loadingBar != null) {
            this.loadingBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (this.loadingBar != null) {
            this.loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Plays from startTime only when the player has a record covering it. Otherwise it stops
     * playback and shows the no-record-now status.
     */
    protected void seekTo(long startTime) {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player == null) {
            return;
        }
        if (player.hasRecordAt(startTime)) {
            player.startPlayAt(startTime);
        } else {
            player.stopPlay();
            setStatus(PlayStatusCodes.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
        }
    }

    /**
     * Decides the day and default cursor time for the timelines, working in device-local time by
     * adding offset_seconds and treating the result as a GMT date. A set playbackTime takes
     * priority; otherwise only devices with support_cvr equal to 1 get today's day. For any other
     * device nothing happens.
     */
    @Override
    protected void loadData() {
        DeviceItem device = getCurrentDevice();
        long mCurrentTimeMillis = System.currentTimeMillis();
        long mOffsetMillis = device.offset_seconds * 1000L;
        long timestamp = mCurrentTimeMillis + mOffsetMillis;
        com.cydedex.common.CalendarDate calendarDate = null;
        long mDefaultTime = 0;
        boolean notify = false;
        if (this.playbackTime != 0) {
            // Restores the offset that initData subtracted, so the cursor starts at the requested
            // local time.
            mDefaultTime = this.playbackTime + mOffsetMillis;
            com.cydedex.common.CalendarDate mLocalCalendarDate = new com.cydedex.common.CalendarDate(this.playbackTime, new SimpleTimeZone(0, "GMT"));
            com.cydedex.common.CalendarDate mWorldCalendarDate = new com.cydedex.common.CalendarDate(this.playbackTime + mOffsetMillis, new SimpleTimeZone(0, "GMT"));
            calendarDate = mWorldCalendarDate;
            notify = true;
        } else if (device.support_cvr == 1) {
            com.cydedex.common.CalendarDate mLocalCalendarDate = new com.cydedex.common.CalendarDate(mCurrentTimeMillis, new SimpleTimeZone(0, "GMT"));
            com.cydedex.common.CalendarDate mWorldCalendarDate = new com.cydedex.common.CalendarDate(timestamp, new SimpleTimeZone(0, "GMT"));
            calendarDate = mWorldCalendarDate;
            // Without a requested time, the cursor starts at midnight of the device-local day.
            mDefaultTime = calendarDate.getBeginMillis();
            notify = true;
        }
        if (notify) {
            long mRangeBegin = timestamp;
            if (this.context.getResources().getBoolean(AppResources.bool.cloud_play_time_line_scroll_multi_days)) {
                // With multi-day scrolling the range begins cloudPeriod - 1 days before now. For
                // example, a period of 7 moves it back 518,400,000 ms. Without that option, a
                // requested time makes the range start at the cursor itself.
                mRangeBegin -= (device.cloudPeriod() - 1) * 24 * 3600 * 1000;
            } else if (this.playbackTime != 0) {
                mRangeBegin = mDefaultTime;
            }
            com.cydedex.common.CalendarDate startDate = new com.cydedex.common.CalendarDate(mRangeBegin, new SimpleTimeZone(0, "GMT"));
            // Only the first call sets the range and the cursor on both timelines; later calls
            // just move the cursor.
            if (!this.timeRangeInit) {
                this.timeRangeInit = true;
                this.portTimeView.setTimeRange(startDate, calendarDate.getEndMillis(), mDefaultTime);
                this.landTimeView.setTimeRange(startDate, calendarDate.getEndMillis(), mDefaultTime);
                return;
            }
            this.portTimeView.scrollToTime(mDefaultTime);
            this.landTimeView.scrollToTime(mDefaultTime);
        }
    }

    /**
     * Fills the placeholder list with 31 entries, days 1 to 31, all marked false, and shows the
     * current month. This runs from onCreate, separately from the base initData(Bundle).
     */
    public void initData() {
        this.dayInfoList.clear();
        for (int i = 1; i < 32; i++) {
            this.dayInfoList.add(new DayInfo(i, false));
        }
        this.calendar.setCurrentMonth();
        this.calendar.setFirstInfo(this.dayInfoList);
    }

    /**
     * Builds the calendar dialog and inflates its layout without a parent. The spinner and
     * calendar are looked up from that layout, so this must run before initData() and
     * setCalendarListener, which both use calendar.
     */
    public void initView() {
        this.calendarDialog = new Dialog(getActivity(), AppResources.style.BottomDialog);
        this.calendarLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(AppResources.layout.bottom_dialog_calendar, (ViewGroup) null);
        this.loadingBar = this.calendarLayout.findViewById(AppResources.id.pb);
        this.calendar = this.calendarLayout.findViewById(AppResources.id.cal);
    }

    /**
     * The arrows change the month and then refill the day list. Picking a day moves the timelines
     * to that day, clears the old sections, stops the player and reloads records for the day. The
     * close button only dismisses the sheet.
     */
    public void setCalendarListener() {
        this.calendar.setOnClickListener(new CustomCalendar.onClickListener() {
            @Override
            public void onRightRowClick() {
                CloudPlaybackFragment.this.calendar.monthChange(1);
                // give the calendar a moment to switch months before refilling it
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // If the fragment has been detached by then, getActivity() returns
                            // null and the empty catch swallows the exception, so the refill is
                            // skipped.
                            Thread.sleep(100L);
                            CloudPlaybackFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CloudPlaybackFragment.this.calendar.setFirstInfo(CloudPlaybackFragment.this.dayInfoList);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }

            @Override
            public void onLeftRowClick() {
                // Mirrors the right arrow: goes back one month and refills the same placeholder
                // list after the same delay.
                CloudPlaybackFragment.this.calendar.monthChange(-1);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100L);
                            CloudPlaybackFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CloudPlaybackFragment.this.calendar.setFirstInfo(CloudPlaybackFragment.this.dayInfoList);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }

            @Override
            public void onChecked(int year, int month, int day) {
                com.cydedex.common.CalendarDate oDate = com.cydedex.common.CalendarDate.fromYMD(year, month, day);
                if (oDate != null) {
                    CloudPlaybackFragment.this.calendar.setCircleBg(oDate);
                }
                // With multi-day scrolling the timelines only scroll to the chosen midnight.
                // Otherwise their range is reset to exactly that day.
                if (CloudPlaybackFragment.this.context.getResources().getBoolean(AppResources.bool.cloud_play_time_line_scroll_multi_days)) {
                    CloudPlaybackFragment.this.portTimeView.scrollToTime(oDate.getBeginMillis());
                    CloudPlaybackFragment.this.landTimeView.scrollToTime(oDate.getBeginMillis());
                } else {
                    CloudPlaybackFragment.this.portTimeView.setTimeRange(oDate, oDate.getEndMillis(), oDate.getBeginMillis());
                    CloudPlaybackFragment.this.landTimeView.setTimeRange(oDate, oDate.getEndMillis(), oDate.getBeginMillis());
                }
                long currentTimeMillis = System.currentTimeMillis();
                long currentTimestamp = currentTimeMillis + (CloudPlaybackFragment.this.getCurrentDevice().offset_seconds * 1000L);
                com.cydedex.common.CalendarDate oWorldCalendarDate = new com.cydedex.common.CalendarDate(currentTimestamp, new SimpleTimeZone(0, "GMT"));
                // shift the current time back by whole days to the selected date
                long currentDay = (oWorldCalendarDate.getBeginMillis() - oDate.getBeginMillis()) / 86400000L;
                long dayOffset = currentDay * 86400000L;
                // The query range runs from UTC now to device-local now, both moved to the chosen
                // day, so it keeps the same offset-wide span that the current time has.
                long beginUrcTime = currentTimeMillis - dayOffset;
                long endUtcTime = currentTimestamp - dayOffset;
                // Old sections are cleared first, so the previous day's records never show over
                // the new day while the query runs.
                CloudPlaybackFragment.this.portTimeView.setSectionByOfftime(null);
                CloudPlaybackFragment.this.landTimeView.setSectionByOfftime(null);
                DevicePlayer player = (DevicePlayer) CloudPlaybackFragment.this.getPlayer();
                // Both playback and recording stop before the new day loads.
                if (player != null) {
                    player.stopPlay();
                    player.stopRecord();
                }
                com.cydedex.common.CalendarDate beginDate = new com.cydedex.common.CalendarDate(beginUrcTime, new SimpleTimeZone(0, "GMT"));
                com.cydedex.common.CalendarDate endDate = new com.cydedex.common.CalendarDate(endUtcTime, new SimpleTimeZone(0, "GMT"));
                // Forced, so the reload always goes through the full cloud query, which sets
                // noRecordCloud, draws the day and seeks.
                CloudPlaybackFragment.this.loadRecordSlices(beginDate, endDate, true);
                // If the alert list is open, its paging is reset and the list is shown again for
                // the newly chosen date.
                if (CloudPlaybackFragment.this.portTimeView.getAlertVisibility() || CloudPlaybackFragment.this.landTimeView.getAlertVisibility()) {
                    CloudPlaybackFragment.this.portTimeView.getmAlertView().resetPaging();
                    CloudPlaybackFragment.this.landTimeView.getmAlertView().resetPaging();
                    CloudPlaybackFragment.this.setStatus(PlayStatusCodes.PlayStatus.STATUS_SHOW_ALERT_VIEW);
                }
                CloudPlaybackFragment.this.calendarDialog.dismiss();
            }

            @Override
            public void onCloseClick() {
                CloudPlaybackFragment.this.calendarDialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initView();
        initData();
        setCalendarListener();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.calendar != null) {
            this.calendar.clearCircleBg();
        }
    }
}
