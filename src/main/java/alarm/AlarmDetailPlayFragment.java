/*
 * Plays the recorded clip of one alarm and shows a timeline of the same device's alarms around it.
 * onCreate reads the opened alarm and screen type from the arguments. initViews binds the views,
 * computes GMT day boundaries and starts paging the alarm list; AlarmListCallback gathers the
 * pages into alarmItems and hands them to the alert strip and to setupTimeline. Choosing an alarm,
 * from the alert strip or by dragging the timeline, ends in showAlarmVideo, which plays the cached
 * file or downloads it first while showing progress. Player callbacks post messages to handler,
 * which does the matching view updates; the fields shared along this path are currentIndex,
 * baseTimeMillis and alarmItems.
 */
package alarm;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.common.CalendarDate;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.MediaItem;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.PieChartProgressView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebLauncher;
import com.cydedex.ui.media.view.CameraPlaybackAlertView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

import account.AlarmRequestManager;
import account.CloudDeviceCache;
import account.DeviceManager;
import account.LoginManager;

import app.api.CloudApi;
import app.http.ErrorCodes;
import app.http.RequestManager;
import app.http.TaskHandle;
import app.http.UrlConfig;
import app.playback2.BasePlayFragment;
import app.playback2.PlayerFragment;
import app.upload.UploadManager2;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;
import app.util2.FileNameUtil;
import app.util2.MediaDownloader;
import app.util2.PermissionHelper;
import app.util2.StorageUtils;
import app.util2.UrlUtils;
import app.util2.ViewAnimations;

import download.DownloadStatus;

import app.player.PlayerCallback;

/**
 * Serves as its own click listener for every control and as the player callback. player, playView,
 * deviceItem, activity and orientationListener are not declared here, so they come from
 * PlayerFragment.
 */
public class AlarmDetailPlayFragment extends PlayerFragment implements View.OnClickListener, PlayerCallback {

    private View rootView;
    private int screenType;
    private ImageView audioIcon;
    private ImageView fullscreenIcon;
    private View playerContainer;
    private View cloudDescView;
    private View playButtonView;
    /**
     * Alarm passed in the arguments. Its from_id selects the device for every lookup, and its
     * aes_key is copied onto each item given to a new AlertPlayer.
     */
    private AlarmItem openedAlarm;
    /**
     * GMT days: currentDate is the opened alarm's day, yesterdayDate the day 24 hours before it,
     * and nowDate today. All three are set in initViews, so setupTimeline can only run after
     * initViews.
     */
    private CalendarDate currentDate, yesterdayDate, nowDate;
    private ImageView alertIcon, clipIcon, snapshotIcon, flashBackIcon, calendarIcon, playIcon;
    private LinearLayout subscribeLayout, bottomButtons;
    private RelativeLayout subscribeContainer;
    private TextView subscribeText, subscribeButton;
    private PieChartProgressView progressView;
    private CameraPlaybackAlertView alertView;
    private CameraPlaybackTimeView timeView;
    private SimpleDraweeView pictureView;
    private TextView absoluteTimeView;
    private  TextView timeIndicator;
    private DeviceManager deviceRepository;
    private final String TAG="NewAlarmDetailPlayFragment";

    /**
     * What codes for handler; each branch of handleMessage checks one of these values.
     */
    private final int MSG_PLAY_SWITCH =2;
    private final int MSG_DOWNLOAD_STATE =3;
    private final int MSG_ABSOLUTE_TIME =4;
    private final int MSG_SELECT_ALARM =19;
    private final int MSG_TIME_PROGRESS =20;

    private final  int MSG_SHOW_LOADING=21;
    private final  int  MSG_HIDE_LOADING=22;

    /**
     * Holds AlarmItemHolder wrappers, not bare AlarmItems. onCreate creates it with the opened
     * alarm as entry 0; createPlayer and saveAlarmVideo read the entry at currentIndex.
     */
    private  List alarmList =null;
    private  int pageSize=200;
    private  int currentIndex=0;
    /**
     * Set to false by play event 7 and back to true by event 6. When it is false, a newly opened
     * stream does not turn the sound on.
     */
    private boolean autoRestart =true;
    /**
     * Last second posted as MSG_ABSOLUTE_TIME, so the time text updates once per change of second
     * and not on every callback.
     */
    private int lastAbsoluteTime=0;
    private DownloadStatus downloadState = DownloadStatus.INVALID;
    private TaskHandle saveTask, downloadTask;
    /**
     * setupTimeline appends to this list and never clears it, so each timeline redraw converts
     * every slice added so far.
     */
    private List sliceList=new ArrayList<RecordSlice>();
    /**
     * Every alarm from every loaded page except those with cloud_playback 2; onPlayMessage
     * searches it to map a timeline position to an alarm.
     */
    private List alarmItems=new ArrayList<AlarmItem>();
    private List unusedList=new ArrayList<AlarmItem>();
    private boolean firstLoad=true;
    private boolean audioOn = true;
    private boolean playing = false;
    /**
     * Paging cursor in seconds: the create_time of the last item of a full page divided by 1000,
     * or 0 once a short page ends the list.
     */
    private long  mNextStart_time =0;
    private AlarmRequestManager alarmRepository;
    /**
     * Set to the start of the playing alarm's GMT day; frame timestamps in seconds are added to it
     * to get timeline positions.
     */
    private long baseTimeMillis =0; //时间轴开始时间
    private String mPageToken="";
    /**
     * Request code passed with the READ_MEDIA_VIDEO permission request in requestVideoPermission.
     */
    final int permissionRequestCode = 246;

    /**
     * Lets only the first full page draw the timeline early; later full pages only accumulate
     * until the short last page arrives.
     */
    private boolean listLoaded = false;  //请求alarm列表是否完成

    public AlarmDetailPlayFragment() {
    }

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the fragment. Download and player callbacks post here, and all view changes in handleMessage
     * happen on that thread.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // obj is the chosen AlarmItem. The subscribe overlay is hidden, the clip starts, the
            // timeline scrolls to the alarm, and baseTimeMillis moves to that alarm's GMT day so
            // later frame timestamps land on the right day.
            if (msg.what == MSG_SELECT_ALARM) {
                subscribeLayout.setVisibility(View.GONE);
                final AlarmItem alarm = (AlarmItem) msg.obj;
                showAlarmVideo(alarm);
                timeView.scrollToTime(alarm.create_time);
                CalendarDate cd = new CalendarDate(alarm.create_time, new SimpleTimeZone(0, "GMT"));
                baseTimeMillis=cd.getBeginMillis();
                subscribeContainer.setVisibility(View.GONE);
            }
            else if(msg.what ==MSG_PLAY_SWITCH){
                // Steps currentIndex around alarmList: with 3 entries, index 2 wraps to 0. An
                // empty list leaves the index unchanged.
                if (!CommonUtils.isListEmpty(alarmList)) {
                    currentIndex++;
                    if (currentIndex >= alarmList.size()) {
                        currentIndex = 0;
                    }
                }
                subscribeContainer.setVisibility(View.GONE);
            }
            else if(msg.what ==MSG_DOWNLOAD_STATE){
                // obj carries the DownloadStatus. The percentage in arg1 is not kept.
                downloadState = (DownloadStatus) msg.obj;
            }
            else if(msg.what ==MSG_ABSOLUTE_TIME){
                // arg1 is in seconds. It is multiplied by 1000L so the product is a long; an int
                // would overflow past about 2,147,483 seconds.
                if(absoluteTimeView.getVisibility()!= View.VISIBLE) {
                    absoluteTimeView.setVisibility(View.VISIBLE);
                }
                String text = DateUtils.formatInGmtZone("yyyy-MM-dd HH:mm:ss", msg.arg1 *1000L);
                absoluteTimeView.setText(text);
            }else if(msg.what == MSG_TIME_PROGRESS){

                // The axis leads the text by 4 seconds. With arg1 = 30, the axis scrolls to
                // baseTimeMillis + 34000 while the indicator shows baseTimeMillis + 30000.
                timeView.scrollToTime(baseTimeMillis+ (msg.arg1+4L)*1000L);
                timeIndicator.setText(DateUtils.formatInGmtZone("M/d hh:mm:ss a", baseTimeMillis + msg.arg1 *1000L));
            }
            else if(msg.what == MSG_SHOW_LOADING){
                // Sent by queryAlarmItems after 100 ms when the batch query returns no alarms;
                // MSG_HIDE_LOADING is sent when it returns some.
                subscribeContainer.setVisibility(View.VISIBLE);
            }else if(msg.what == MSG_HIDE_LOADING){
                subscribeContainer.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Sorts the given list in place, which changes the caller's list, then turns each alarm into a
     * record slice, sets the axis range and scrolls. An empty or null list leaves the timeline
     * untouched.
     */
    private void setupTimeline(List alarmList,long seekTime){
        if(!CommonUtils.isListEmpty(alarmList)) {
            // Long.compareTo orders the alarms by create_time ascending without the overflow that
            // subtracting two large millisecond values could cause.
            Collections.sort(alarmList, new Comparator<AlarmItem>() {

                @Override
                public int compare(AlarmItem e1, AlarmItem e2) {
                    return compareItems(e1, e2);
                }

                public int compareItems(AlarmItem o1, AlarmItem o2) {
                    return Long.valueOf(o1.create_time).compareTo(Long.valueOf(o2.create_time));
                }
            });

            for (AlarmItem alarmItem : (List<AlarmItem>) alarmList) {
                // Alarm types 11, 24 and 25 and items with cloud_playback 2 get no slice. Every
                // other alarm is marked on the axis.
                if (alarmItem.type != 11 && alarmItem.type != 24 && alarmItem.type != 25
                        && alarmItem.cloud_playback != 2) {
                    // The slice runs from 5 s before to 15 s after the alarm, in seconds. For
                    // create_time 1,000,000 ms the slice is 995 to 1015. onPlayMessage uses the
                    // same window.
                    sliceList.add(new RecordSlice(alarmItem.from_id,
                            (alarmItem.create_time/1000)-5,
                            (alarmItem.create_time/1000)+15,
                            1));
                }
            }

            // Both branches apply the same range, from yesterdayDate to the end of nowDate; only
            // the log line differs.
            if(((AlarmItem) alarmList.get(0)).create_time < currentDate.getBeginMillis()){
                Logger.logDebugTagged(TAG,"---2 day---");
                // Sections are cleared before the range changes and are set again below, once the
                // new bounds exist.
                timeView.setSectionByOfftime(null);
                timeView.setTimeRange(yesterdayDate,nowDate.getEndMillis(),0);
            }else{
                Logger.logDebugTagged(TAG,"---1 day---");
                timeView.setSectionByOfftime(null);
                timeView.setTimeRange(yesterdayDate,nowDate.getEndMillis(),0);
            }
            Logger.logDebugTagged(TAG,"--begin time:"+  timeView.getTimeAxisView().getBeginTime());
            Logger.logDebugTagged(TAG,"--end time:"+ timeView.getTimeAxisView().getEndTime());

            // Slices are converted against the axis bounds that setTimeRange just set, so the
            // range has to be in place before this call.
            List list = Convertor.cloudToTime(sliceList,  timeView.getTimeAxisView().getBeginTime(), timeView.getTimeAxisView().getEndTime());
            Logger.logDebugTagged(TAG,"--TimeSliceItem size:"+ list.size());
            timeView.setSectionByOfftime(list);

            // A seekTime of 0 jumps to the newest alarm, which is last after the ascending sort.
            // The callers shown here pass openedAlarm.create_time.
            if(seekTime ==0) {
                timeView.scrollToTime(((AlarmItem) alarmList.get(alarmList.size() - 1)).create_time);
            }else{
                timeView.scrollToTime(seekTime);
            }
            timeView.setDragEnabled(true);
        }
    }

    /**
     * Points the player at the local copy of the clip. The path is built the same way createPlayer
     * builds locale_video_file_path, so a cached download is found at the same place. A missing
     * player is skipped.
     */
    private void playLocalVideo(AlarmItem alarmItem) {
        String fileName = FileNameUtil.getFileName(alarmItem.video_url);
        String path = StorageUtils.getDirPath("/examplecam/video/");
        String filePath = new File(path+fileName).getAbsolutePath();

        AlertPlayer player = (AlertPlayer) getPlayer();
        if (player != null) {
            player.setFilePath(filePath);
        }
    }


    // flag bit 1: play state changed, bit 2: sound state changed
    private void handlePlayerState(int flag) {
        // Bit 1 of flag updates the overlay play button from the player's state code; state codes
        // not listed here leave the button as it is.
        VideoPlayer player = (AlertPlayer) getPlayer();
        if (player != null) {
            if ((flag & 1) != 0) {
                int state = player.getPlayState();
                // States 3, 1 and 6 hide the overlay button; states 5, 4, 0 and 2 show it so the
                // user can start playback.
                if (state == 3 ||
                        state == 1 ||
                        state == 6) {
                    playButtonView.setVisibility(View.INVISIBLE);
                } else if (state == 5 ||
                        state == 4 ||
                        state == 0 ||
                        state == 2) {
                    playButtonView.setVisibility(View.VISIBLE);
                }
            }

            if ((flag & 2) != 0) {
                player.getSoundState();
            }
        }
    }


    /**
     * Asks for the account's cloud status, then picks a web page from the returned flag. The
     * choices are the formatted cloud URL, the cloud dashboard, or the order list shown in a
     * BrowserFragment inside WebActivity. The type argument does not affect the choice.
     */
    private void checkTrialAndOpen(final int type) {
        LoginManager.requestCloudStatus(new LoginManager.CloudStatusCallback() {
            @Override
            public void onRecv(int flag) {
                // Flag 0: if the device is missing from CloudDeviceCache, or its status is 0, the
                // formatted cloud URL opens; any other cached status opens the dashboard.
                if(flag == 0){
                    Log.e("aaa", "试用================0  ");
                    CloudDeviceItem device=CloudDeviceCache.getInstance().findDevice(deviceItem.physical_id);
                    if(device!=null){
						if(device.status==0) {
                            Log.e("aaa", "试用================a  ");
							WebLauncher.openFormattedCloudUrl(getContext(), deviceItem.physical_id);
						}else{
                            Log.e("aaa", "订阅================b  ");
							WebLauncher.openCloudDashboard(getContext(), deviceItem.physical_id);
						}
                    } else{
                        Log.e("aaa", "试用================c  ");
						WebLauncher.openFormattedCloudUrl(getContext(), deviceItem.physical_id);
					}
                }else if(flag == 1){
                    if(deviceStatus == 0){
                        Log.e("aaa", "试用================1  ");
                        WebLauncher.openFormattedCloudUrl(getContext(), deviceItem.physical_id);
                    } else {
                        Log.e("aaa", "订单================3  ");
                        Intent it = new Intent(activity, WebActivity.class);
                        it.putExtra("extra_fragment", BrowserFragment.class);
                        it.putExtra("load_url", UrlConfig.orderListUrl());
                        activity.startActivity(it);
                    }
                } else if(flag == -1 || flag == -2 || flag == -3){
                    Log.e("aaa", "当前设备状态  " + deviceStatus);
                    if (deviceStatus == 0) {
                        WebLauncher.openFormattedCloudUrl(getContext(), deviceItem.physical_id);
                    } else {
                        WebLauncher.openCloudDashboard(getContext(), deviceItem.physical_id);
                    }
                } else if(flag == 2 || flag == 3 || flag == 4 || flag == 5){
                    CloudDeviceItem device=CloudDeviceCache.getInstance().findDevice(deviceItem.physical_id);
                    if(device!=null) {
                        Log.e("aaa", "当前设备状态  " + device.status);
                        if (device.status == 0) {
                            WebLauncher.openFormattedCloudUrl(getContext(), deviceItem.physical_id);
                        }else if(device.status == 2 || device.status == 6 || device.status == 7){
                            WebLauncher.openCloudDashboard(getContext(), deviceItem.physical_id);
                        } else {
                            Intent it = new Intent(getContext(), WebActivity.class);
                            it.putExtra("extra_fragment", BrowserFragment.class);
                            it.putExtra("load_url", UrlConfig.orderListUrl());
                            getContext().startActivity(it);
                        }
                    } else {
                        Intent it = new Intent(getContext(), WebActivity.class);
                        it.putExtra("extra_fragment", BrowserFragment.class);
                        it.putExtra("load_url", UrlConfig.orderListUrl());
                        getContext().startActivity(it);
                    }
                }else{
                    Intent it = new Intent(getContext(), WebActivity.class);
                    it.putExtra("extra_fragment", BrowserFragment.class);
                    it.putExtra("load_url", UrlConfig.orderListUrl());
                    getContext().startActivity(it);
                }
            }
        });
    }

    /**
     * Used when the camera hangs off a hub: the download permission is checked on the hub item,
     * not on the camera. A null hub or a null deviceRepository does nothing and shows no message.
     */
    private void downloadWithHub(final boolean suggest, final AlarmItem alarm, final String hubId) {
        if (deviceRepository != null) deviceRepository.getDeviceAsync(hubId, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDevice(DeviceItem hubItem) {
                if (hubItem != null) {
                    if (hubItem.isOwned() || hubItem.hasPermission("vdownload")) {
                        downloadVideo(suggest, alarm);
                    } else {
                        AppUtils.showLongToastRes(AppResources.string.tip_status_video_download_limited);
                    }
                }
            }
        });
    }

    /**
     * Closes the host activity only when the request succeeds and returns a non-empty list; in
     * every other case it shows a failure toast.
     */
    private void deleteAlarm(AlarmItem alarm) {
        alarmRepository.deleteAlarm(alarm, new AlarmRequestManager.ItemsListener() {
            @Override
            public void onResult(int action, List resultList) {
                if (ErrorCodes.isSuccess(action) && !CommonUtils.isListEmpty(resultList)) {
                    getActivity().finish();
                } else {
                    AppUtils.showShortToastRes(AppResources.string.tip_delete_failed);
                }
            }
        });
    }

    /**
     * Saves the clip at currentIndex. It fetches DeviceManager if needed, then checks ownership or
     * the "vdownload" permission, on the hub when hub_id is set and on the camera otherwise. A
     * null device item ends the call silently.
     */
    private void saveAlarmVideo(final boolean isSuggest) {
        final AlarmItem alarm = ((AlarmItemHolder)alarmList.get(currentIndex)).alarmItem;
        if (deviceRepository == null) {
            deviceRepository = DeviceManager.getInstance();
        }

        if (deviceRepository != null)
            deviceRepository.getDeviceAsync(alarm.from_id, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        if (!TextUtils.isEmpty(item.hub_id)) {
                            downloadWithHub(isSuggest, alarm, item.hub_id);
                        } else {
                            if (item.isOwned() || item.hasPermission("vdownload")) {
                                downloadVideo(isSuggest, alarm);
                            } else {
                                AppUtils.showLongToastRes(AppResources.string.tip_status_video_download_limited);
                            }
                        }
                    }
                }
            });
    }

    /**
     * isSuggest forces a new download even if MediaDownloader reports the file already saved.
     * Otherwise an existing copy only gets a toast.
     */
    private void downloadVideo(boolean isSuggest, AlarmItem alarm) {
        if (isSuggest || !MediaDownloader.isPhotoDownloaded(activity, alarm.video_url)) {
            saveTask = MediaDownloader.downloadAlertVideo(activity, alarm.video_url, alarm.from_id, 1, new RequestManager.ProgressCallback() {
                @Override
                public void onProgress(long totalBytes, long progressBytes) {
                    Message msg = Message.obtain();
                    msg.what = MSG_DOWNLOAD_STATE;
                    msg.obj = DownloadStatus.DOWNLOADING;
                    // The totalBytes check avoids dividing by zero when the size is unknown. For
                    // 512 of 2048 bytes, arg1 = 51200 / 2048 = 25.
                    if (0 < totalBytes) {
                        msg.arg1 = (int) (progressBytes * 100 / totalBytes);
                    } else {
                        msg.arg1 = 0;
                    }
                    handler.sendMessage(msg);
                }

                @Override
                public void onFileResult(int resultCode, File file) {
                    if (ErrorCodes.isSuccess(resultCode) && file != null) {
                        AppUtils.showShortToastRes(AppResources.string.tip_save_image_success_new);
                    }
                }
            });
        } else {
            AppUtils.showShortToastRes(AppResources.string.tip_save_image_already);
        }
    }

    /**
     * A remote clip is downloaded into the cache while the pie chart shows progress, and on
     * success showAlarmVideo runs again and now finds the clip cached. A cached clip refreshes the
     * button, loads the file and toggles playback.
     */
    private  void playVideo(boolean isRemote,final AlarmItem alarm){
        Logger.logDebugTagged(TAG,"alarmItem.url:"+alarm.video_url);
        if(isRemote) {
            downloadTask = MediaDownloader.downloadVideoWithId(alarm.video_url, alarm.from_id, new RequestManager.FileTaskListener() {
                @Override
                public void onProgress(long totalBytes, long progressBytes) {
                    // Download callbacks can arrive after the fragment's view is gone; getView()
                    // == null drops them before they touch progressView.
                    if (getView() == null) return;
                    if (0 < totalBytes) {
                        progressView.setProgress((int) (progressBytes * 100 / totalBytes));
                    }
                }

                @Override
                public void onFileResult(int resultCode, File file) {
                    Log.e("aaa", "是否成功A   " + resultCode);
                }

                @Override
                public void onFinished(int resultCode, File file, String url) {
                    if (getView() == null) return;
                    if (ErrorCodes.isSuccess(resultCode) && file != null) {
                        // Only a result whose URL matches this alarm starts playback, so a late
                        // download of an earlier choice does not replace the current clip.
                        if (url.equals(alarm.video_url)) {
                            downloadTask = null;
                            progressView.setVisibility(View.GONE);
                            showAlarmVideo(alarm);
                        }
                    } else {
                        downloadTask = null;
                    }
                }
            });
        }else{
            handlePlayerState(1);
            playLocalVideo(alarm);
            switchPlayState();

        }
    }

    /**
     * Fetches the cloud device list. Only a non-empty list is stored in CloudDeviceCache, and only
     * then are deviceType and the device mode worked out. deviceRepository must already be set, as
     * initViews does before calling this.
     */
    private void loadDeviceInfo() {
        CloudApi.getCloudDevices(null, new CloudApi.DeviceListCallback() {
            @Override
            public void onDeviceList(int resultCode, final List<CloudDeviceItem> deviceList, String jsonResult) {
                if (deviceList != null && deviceList.size() > 0) {
                    deviceRepository.getDeviceAsync(openedAlarm.from_id, new DeviceManager.DeviceItemCallback() {
                        @Override
                        public void onDevice(DeviceItem item) {
                            if(item!=null) {
                                CloudDeviceCache.getInstance().setDeviceList(deviceList);
                                deviceType = CloudDeviceCache.getInstance().getFreePeriod(item);
                                applyDeviceMode(deviceType,item);
                            }
                        }
                    });
                }
            }
        });
    }

	/**
	 * extra_alarm_item and extra_screen_type are read back in onCreate; device_item is stored
	 * under its own key next to them.
	 */
	public static AlarmDetailPlayFragment newInstance(AlarmItem alarmItem, int screenType,DeviceItem item) {
		AlarmDetailPlayFragment fragment = new AlarmDetailPlayFragment();
		Bundle args = new Bundle();
        args.putSerializable("extra_alarm_item",alarmItem);
        args.putSerializable("device_item",item);
		args.putInt("extra_screen_type", screenType);
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * Shows the video surface and fades the cover picture out over 200 ms once frames are flowing.
     */
    private void showCoverLoading() {
        playView.setVisibility(View.VISIBLE);
        ViewAnimations.fadeOutAndHide(pictureView, 200);
    }

    /**
     * Falls back to video_file_url when video_url is empty; this writes into the alarm item
     * itself. The literal "http" counts as no URL. Every path marks the alarm read, even when
     * nothing can be played.
     */
    private void showAlarmVideo(AlarmItem alarm) {
        if (TextUtils.isEmpty(alarm.video_url)) {
            alarm.video_url = alarm.video_file_url;
        }
        // A cached clip plays at once. An uncached one hides the play button and starts the pie
        // chart at 0 before downloading.
        if(!CommonUtils.isNullOrEmpty(alarm.video_url) && !"http".equals(alarm.video_url)){
            if(MediaDownloader.isVideoCached(alarm.video_url)) {
                progressView.setVisibility(View.GONE);
                playVideo(false,alarm);
            }else{
                playButtonView.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(0f);
                playVideo(true,alarm);
            }
        }else{
            playButtonView.setVisibility(View.INVISIBLE);
        }
        markAlarmRead(alarm);
    }

    /**
     * The first page starts at cursor 0 with a callback built with reset true. Later pages pass
     * mNextStart_time, which is in seconds. mPageToken is passed unchanged.
     */
    private void requestAlarmList(boolean isLoadMore){
        alarmRepository.queryLatestAlarms(openedAlarm.from_id, null, null,mPageToken, (isLoadMore? mNextStart_time : 0), new AlarmListCallback(!isLoadMore));
    }

    private void logOrientation() {
        int orientation = activity.getResources().getConfiguration().orientation;
    }

    /**
     * On Android 13 and later this needs READ_MEDIA_VIDEO; earlier releases use PermissionHelper
     * group 2. If the permission is missing, it only makes the request and returns, so the user
     * has to tap again after granting.
     */
    private void takeSnapshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {


            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {

                requestVideoPermission();
                return;
            }
        } else {
            if (!PermissionHelper.hasPermissions(activity, 2)) {
                PermissionHelper.requestMissingPermissions(activity, 2, 1);


                return;
            }
        }
        DeviceItem deviceItem = getCurrentDevice();
        // The snapshot path and MediaItem come from the current device and player package. Once
        // the frame is saved, it is copied to the gallery folder whatever the success flag says.
        final String snapshotPath = StorageUtils.createSnapshotPath(deviceItem.physical_id, getPlayerPackage());
        final MediaItem mediaItem = new MediaItem(snapshotPath, 0, deviceItem.device_name, deviceItem.physical_id,
                getPlayerPackage(), deviceItem.channelCount(), deviceItem.version());
        saveSnapshotWithCallback(mediaItem, snapshotPath, new BasePlayFragment.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                Message msg = new Message();
                msg.obj = mediaItem;
                saveSnapshotToGallery(mediaItem.mPicture);
            }
        });
    }

    private void applyDeviceMode(int deviceType, DeviceItem item) {

        // Devices of type 30 return here before the cloud status lookup.
        if (item.type() == 30) {
            return;
        }
        CloudDeviceCache.getInstance().getDeviceStatus(item);
        CydedexApp.getLanguageCode();
    }

    /**
     * Copies the snapshot into /examplecam/photo/ with ".jpg" appended to its name. If that file
     * already exists, nothing is done.
     */
    private void saveSnapshotToGallery(String snapshotPath) {

        String fileName = FileNameUtil.getFileName(snapshotPath) + ".jpg";
        final String path = StorageUtils.getDirPath("/examplecam/photo/");
        final String filePath = path + fileName;
        File file = new File(filePath);
        if (!file.exists()) {
            ImageLoader.loadImage(UrlUtils.toFileUrl(snapshotPath), filePath, new OnSaveListener() {
                @Override
                public void onResult(boolean status) {
                    // The media scanner broadcast is sent whatever status the save reports, so the
                    // gallery picks up the new file. Any exception from it is swallowed.
                    try {
                        String fullName = "file://" + filePath;
                        android.net.Uri data = Uri.parse(fullName);
                        Intent intentToScanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data);
                        activity.sendBroadcast(intentToScanner);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Only alarms with if_read 0 are sent as read (value 1), and no callback is waited on, so the
     * call costs one request at most.
     */
    private void markAlarmRead(AlarmItem alarm){
        if(alarm.if_read ==0) {
            alarmRepository.markAlarmRead(alarm, 1, null);
        }
    }

    // player height follows the aspect ratio of the screen type
    private void adjustPlayerHeight() {
        // Height is the screen width divided by the ratio: type 3 is 4:3, type 2 is 1.0625, and
        // anything else is 16:9. For a 1080 px width the default gives (int)607.5 = 607, and type
        // 3 gives 809.
        int viewHeight = 0;
        switch (screenType) {
            case 3: {
                viewHeight = (int) (DisplayUtil.getScreenWidth(getContext()) / 1.3333334f);
                break;
            }
            case 2: {
                Logger.logDebugTagged(TAG, "width:" + DisplayUtil.getScreenWidth(getContext()) + " length:" + DisplayUtil.getScreenHeight(getContext()));
                viewHeight = (int) (DisplayUtil.getScreenWidth(getContext()) / 1.0625f);
                break;
            }
            default: {
                viewHeight = (int) (DisplayUtil.getScreenWidth(getContext()) / 1.7777778f);
            }
        }
        // The same height goes to the container and the cover picture, so the picture exactly
        // covers the video area while it loads.
        ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
        containerParams.height = viewHeight;
        playerContainer.setLayoutParams(containerParams);

        ViewGroup.LayoutParams pictureParams = pictureView.getLayoutParams();
        pictureParams.height = viewHeight;
        pictureView.setLayoutParams(pictureParams);
    }

    /**
     * Drives playback from the player's state code: 0 and 2 start play through playFromTime, 3
     * resumes through startPlayer, 4 stops, and any other state is ignored. getPlayer() has to
     * return a player here.
     */
    public void  switchPlayState(){
        Logger.logDebugMessage("------switchPlayState------");
        AlertPlayer player =(AlertPlayer)getPlayer();
        int state =player.getPlayState();
        switch (state){
            case 0:
            case 2:
                player.playFromTime("17:23:45");
                break;
            case 3:
                startPlayer();
                break;
            case 4:
                stopPlayer();
                break;
            default:
                break;
        }
    }


    /**
     * The base class is still told every time; this class only posts when the second changes,
     * which keeps the handler from getting a repeated text update.
     */
    @Override
    public void OnAbsoluteTime(int timeInSec) {
        super.OnAbsoluteTime(timeInSec);
        if(timeInSec!= lastAbsoluteTime) {
            lastAbsoluteTime = timeInSec;
            Message msg = handler.obtainMessage(MSG_ABSOLUTE_TIME);
            msg.arg1 = timeInSec;
            handler.sendMessage(msg);
        }
    }

    /**
     * Any pending progress message is removed first, so a burst of frames leaves one update with
     * the newest timestamp.
     */
    @Override
    public void onVideoFrame(byte[] y, byte[] u, byte[] v, int timeStamp) {
        super.onVideoFrame(y, u, v, timeStamp);
        handler.removeMessages(MSG_TIME_PROGRESS);
        Message msg = handler.obtainMessage(MSG_TIME_PROGRESS,timeStamp);
        msg.arg1 = timeStamp;
        handler.sendMessage(msg);
    }

    /**
     * Callbacks that arrive while the fragment is inactive are dropped before they reach any view.
     */
    @Override
    public void onPlayInfo(int flag, int arg1) {
        if (!isActive()) return;
        handlePlayerState(flag);
    }

    @Override
    public void onPlayEvent(int flag, boolean status, String message) {
        if (!isActive()) return;
        Logger.logDebugMessage("flag = " + flag + " -- ok = " + status + " -- content = " + message);

        switch (flag) {
            // Event 16 with success means the stream opened: the button refreshes, the video
            // surface replaces the cover, and sound opens unless autoRestart is off or the sound
            // state is already 3.
            case 16:
                if (status) {
                    handlePlayerState(1);

                    showCoverLoading();
                    if (!autoRestart) return;
                    if (player != null && player.getSoundState() != 3) {
                        player.openSound();
                    }

                }
                break;

            case 1:
                if (!status) {
                    handlePlayerState(1);
                    AppUtils.showShortToast(message);
                }
                break;

            case 3:
                handlePlayerState(1);
                if (!status)
                    AppUtils.showShortToast(message);

                break;

            case 4:
                handlePlayerState(1);
                if (!status)
                    AppUtils.showShortToast(message);
                break;

            // Case 7 falls through into case 6. autoRestart ends up false for 7 and true for 6.
            // handlePlayerState(7) sets bits 1, 2 and 4, so both play and sound state are
            // refreshed.
            case 7:
                autoRestart = false;
            case 6:
                autoRestart = flag != 7;
                handlePlayerState(7);
                if (!status)
                    AppUtils.showShortToast(message);
                super.onPlayEvent(flag, status, message);
                break;

            default:
                break;
        }
    }




    @Override
    public void onPlayMessage(int flag, Message msg) {
        // Message 256 carries an absolute time in ms from the timeline. The first alarm whose
        // window create_time-5s to create_time+15s contains it is played; with create_time 100000,
        // 110000 matches and 94000 does not.
        if(flag == 256){
            if(alarmItems!=null) {
                long absTime = (long) msg.obj;
                timeView.scrollToTime(absTime);

                boolean isFindSuc=false;
                for(AlarmItem alarm: (List<AlarmItem>) alarmItems){
                    if(alarm.create_time+15000>= absTime && alarm.create_time <=absTime+5000 ){
                        subscribeLayout.setVisibility(View.GONE);
                        baseTimeMillis= ( new CalendarDate(alarm.create_time, new SimpleTimeZone(0, "GMT")).getBeginMillis());
                        isFindSuc=true;
                        showAlarmVideo(alarm);
                        break;
                    }
                }

                // A position that falls between alarms shows the subscribe layout in place of a
                // clip.
                if(!isFindSuc){
                    subscribeLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onRgbFrame(int[] pixels, int timeStamp) {
        super.onRgbFrame(pixels, timeStamp);
    }

    /**
     * With extras, the alarm comes from "field_alarm"; without them, from alarmList at
     * currentIndex. Either way the item gets the local cache path and the opened alarm's aes_key.
     * With no alarm available, null is returned and no player is made.
     */
    @Override
    public VideoPlayer createPlayer(Bundle extras) {
        Logger.logDebugMessage("------createVideoPlayer------");
        if (extras != null) {
            AlarmItem item=((AlarmItem)extras.getSerializable("field_alarm"));
            if(TextUtils.isEmpty(item.video_url)){
                item.video_url=item.video_file_url;
            }
            String fileName = FileNameUtil.getFileName(item.video_url);
            String path = StorageUtils.getDirPath("/examplecam/video/");
            item.locale_video_file_path = new File(path + fileName).getAbsolutePath();
            item.aes_key = openedAlarm.aes_key;
            return new AlertPlayer(item);
        } else {
            if (!CommonUtils.isListEmpty(alarmList) && currentIndex < alarmList.size()) {
                AlarmItem item = ((AlarmItemHolder)alarmList.get(currentIndex)).alarmItem;
                if(TextUtils.isEmpty(item.video_url)){
                    item.video_url=item.video_file_url;
                }

                String fileName = FileNameUtil.getFileName(item.video_url);
                String path = StorageUtils.getDirPath("/examplecam/video/");
                item.locale_video_file_path = new File(path + fileName).getAbsolutePath();
                item.aes_key = openedAlarm.aes_key;
                return new AlertPlayer(item);
            } else {
                return null;
            }
        }
    }

    /**
     * Plays the opened alarm first, then binds the timeline to the new player so drags and frame
     * times flow between them.
     */
    @Override
    public void onPlayerBound(Bundle extras) {
        showAlarmVideo(openedAlarm);
        timeView.bindPlayback(this,(AlertPlayer) getPlayer(),this);
    }

    /** The alarm player has no device selector, so nothing waits for this. */
    @Override
    public void onDeviceReady() {
    }

    public void onPlayStatusNone() {

    }

    /**
     * Passes the call to the base class only in states 1, 3 and 6; in any other state nothing
     * happens.
     */
    @Override
    public void startPlayer() {
        int state = player.getPlayState();
        if (state == 1 ||
                state == 3 ||
                state == 6) {
            super.startPlayer();
        }
    }

    /**
     * Passes a null Message along with the id.
     */
    @Override
    public void onPlayMessageId(int messageId) {
        onPlayMessage(messageId, null);
    }

    @Override
    public YuvPlayView createPlayView(View view) {
        return (YuvPlayView) view.findViewById(AppResources.id.yuvplayer_view);
    }

    /**
     * Error codes 1 and 2 both just refresh the play button so the user can try again; other codes
     * are ignored.
     */
    @Override
    public void onError(final int errorCode, final String message) {
        if (!isActive()) return;
        if (errorCode == 1) {
            handlePlayerState(1);
        } else if (errorCode == 2) {
            handlePlayerState(1);
        }
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        // The layout is inflated without attaching it to parent, and is then forced to fill it in
        // both directions.
        rootView = inflater.inflate(AppResources.layout.fragment_alarm_detail_play_new,
                parent, false);

        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * All controls share this method and are told apart by view id.
     */
    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        if (viewID == AppResources.id.iv_video_play || viewID == AppResources.id.video_btn_play) {
            switchPlayState();
        } else if (viewID == AppResources.id.video_btn_audio) {
            togglePause();
        } else if (viewID == AppResources.id.video_btn_save) {
            saveAlarmVideo(false);
        } else if (viewID == AppResources.id.yuvplayer_view || viewID == AppResources.id.imageview_picture) {
            logOrientation();
        } else if (viewID == AppResources.id.video_btn_full_screen || viewID == AppResources.id.video_btn_normal_screen) {
            if (null != orientationListener) {
                orientationListener.toggleOrientation();
            }
        }else if (viewID == AppResources.id.iv_play){
            // playing flips before switchPlayState runs; the icon shows the new value, not the
            // state the player reports.
            playing = !playing;
            if (playing) {
                playIcon.setImageResource(AppResources.drawable.icon_play_play);
            } else {
                playIcon.setImageResource(AppResources.drawable.icon_play_pause);
            }
            switchPlayState();
        }else if (viewID == AppResources.id.iv_enter_fullscreen) {
            Logger.logDebugMessage("--iv_enter_fullscreen--");
            if (null != orientationListener) {
                orientationListener.toggleOrientation();
            }
        } else if (viewID == AppResources.id.iv_audio) {
            // The audio button flips audioOn and its selected look, then calls togglePause as the
            // video_btn_audio button does.
            audioOn = !audioOn;
            audioIcon.setSelected(audioOn);
            togglePause();
        }else if(viewID == AppResources.id.txt_subscribe) {
            // Low-power devices of either brand open the cloud dashboard; every other device opens
            // the prefixed URL for the current device.
            if (deviceItem.isLowpowerDevice() && (BrandConfig.isPrimaryBrand() || BrandConfig.isSecondaryBrand())) {
                WebLauncher.openCloudDashboard(activity, deviceItem.physical_id);
                return;
            }
            WebLauncher.openPrefixedUrl(activity, getCurrentDevice().physical_id);
        } else if(viewID == AppResources.id.item_alert) {
            // The alert button toggles alertOn and its icon. Each of the other toolbar buttons
            // below turns it off and resets the icon.
            alertOn = !alertOn;
            if (alertOn) {
                alertIcon.setSelected(true);
                alertIcon.setImageResource(AppResources.drawable.play_alert_selected);
            } else {
                alertIcon.setSelected(false);
                alertIcon.setImageResource(AppResources.drawable.play_alert);
            }
            Logger.logDebug();
        } else if(viewID == AppResources.id.item_clip) {
            alertOn = false;

            alertIcon.setImageResource(AppResources.drawable.play_alert);

            // Clip and flash-back open the cloud pages only for the primary brand; on other brands
            // initViews disables those buttons anyway.
            if(BrandConfig.isPrimaryBrand()) {
                checkTrialAndOpen(0);
            }
        } else if(viewID == AppResources.id.item_snapshot) {
            alertOn = false;
            alertIcon.setImageResource(AppResources.drawable.play_alert);
            takeSnapshot();
            Logger.logDebug();
        } else if(viewID == AppResources.id.item_flash_back) {
            alertOn = false;
            alertIcon.setImageResource(AppResources.drawable.play_alert);
            Logger.logDebug();
            if(BrandConfig.isPrimaryBrand()) {
                checkTrialAndOpen(1);
            }
        } else if(viewID == AppResources.id.item_calendar) {
            alertOn = false;
            alertIcon.setImageResource(AppResources.drawable.play_alert);
            Logger.logDebug();

        }else if(viewID == AppResources.id.mTvSubcribe) {
            if (deviceItem.isLowpowerDevice()) {
                WebLauncher.openUrl(activity, UrlConfig.clipsSubscribeUrl());
            } else {
                WebLauncher.openUrl(activity, UrlConfig.cloudUrl());
            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen type 2 has auto-rotation turned off in onCreate, so it keeps its layout and skips
        // the fullscreen switch.
        if (screenType == 2) {
            return;
        }

		// Landscape makes the video fullscreen and hides the bottom buttons; portrait undoes both.
		boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		applyFullscreen(portrait);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomButtons.setVisibility(View.VISIBLE);
        } else {
            bottomButtons.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        alarmRepository = AlarmRequestManager.getInstance();
        // The arguments have to be read before initViews, which uses openedAlarm and screenType
        // for the player size and the first alarm request.
        this.openedAlarm =  (AlarmItem)serializeFromArguments("extra_alarm_item");
        this.screenType = intFromArguments("extra_screen_type", 1);
        if (screenType == 2) {
            setAutoRotate(false);
        }
        // Seeds the list with the opened alarm so createPlayer and saveAlarmVideo have an entry 0
        // before any page loads.
        if (null == alarmList) {
            alarmList = new ArrayList<AlarmItemHolder>();
        }
        alarmList.add(new AlarmItemHolder(openedAlarm));

        initDevice(false);
        // The batch query that controls the loading container runs only when both the device and
        // the alarm are known.
        if (deviceItem != null && openedAlarm != null) {
            queryAlarmItems(openedAlarm, deviceItem);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all pending messages keeps delayed or queued updates from touching views after
        // destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDetach() {
        // Playback is stopped both when the fragment is paused and when it is detached, so no clip
        // keeps playing off screen.
        if (isPlaying()) {
            player.stopPlay();
        }
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item id 3 asks for confirmation; only the positive button deletes the alarm.
        if (item.getItemId() == 3) {

            DialogUtils.showAlertDialogResDefault(this.getContext(), AppResources.string.dlg_delete_alert, AppResources.string.cancel, AppResources.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteAlarm(openedAlarm);
                    }
                }
            });

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();

        if (isPlaying()) {
            player.stopPlay();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the upload brand refreshes storage info each time the fragment resumes.
        if(BrandConfig.isUploadBrand()){
            UploadManager2.getInstance().refreshStorageInfo();
        }
    }

    @Override
    protected void initViews() {
        playButtonView = findView(AppResources.id.iv_video_play);
        playerContainer = findView(AppResources.id.yuvplayer_view);
        cloudDescView = findView(AppResources.id.cloud_desc);
        // Views are bound first because everything below, including the alarm request, uses them.
        absoluteTimeView = (TextView) findView(AppResources.id.tv_absolute_time);
        pictureView = (SimpleDraweeView) findView(AppResources.id.sdv_picture);
        subscribeButton = (TextView) findView(AppResources.id.mTvSubcribe);
        subscribeContainer = (RelativeLayout) findView(AppResources.id.mRlSubcribe);
        progressView = (PieChartProgressView) findView(AppResources.id.pie_chart_progress);


        subscribeLayout = (LinearLayout) findView(AppResources.id.ll_subscribe);
        subscribeLayout.setOnClickListener(this);
        subscribeText = (TextView) findView(AppResources.id.txt_subscribe);
        subscribeText.setOnClickListener(this);

        alertView = (CameraPlaybackAlertView) findView(AppResources.id.play_alert_view);
        // The alert strip gets the current device and the opened alarm; its clicks go to
        // AlertItemClickListener.
        alertView.setup(getCurrentDevice(), firstLoad, 1, openedAlarm);
        alertView.setNewOnItemClickListener(new AlertItemClickListener());

        alertIcon = (ImageView)findView(AppResources.id.item_alert);
        snapshotIcon = (ImageView)findView(AppResources.id.item_snapshot);

        // Both branches find the same three views. Only the primary brand enables clip and
        // flash-back; the calendar is always disabled and dimmed. ImageView.setAlpha(int) takes 0
        // to 255, so 100 is about 39% opaque.
        if(BrandConfig.isPrimaryBrand()) {
            clipIcon = (ImageView)findView(AppResources.id.item_clip);
            flashBackIcon = (ImageView)findView(AppResources.id.item_flash_back);
            calendarIcon = (ImageView)findView(AppResources.id.item_calendar);
            clipIcon.setEnabled(true);
            flashBackIcon.setEnabled(true);
            calendarIcon.setEnabled(false);

            calendarIcon.setAlpha(100);
        } else {
            clipIcon = (ImageView)findView(AppResources.id.item_clip);
            flashBackIcon = (ImageView)findView(AppResources.id.item_flash_back);
            calendarIcon = (ImageView)findView(AppResources.id.item_calendar);
            clipIcon.setEnabled(false);
            flashBackIcon.setEnabled(false);
            calendarIcon.setEnabled(false);
            clipIcon.setAlpha(100);
            flashBackIcon.setAlpha(100);
            calendarIcon.setAlpha(100);

        }

        playIcon = (ImageView)findView(AppResources.id.iv_play);
        audioIcon = (ImageView)findView(AppResources.id.iv_audio);
        fullscreenIcon = (ImageView) findView(AppResources.id.iv_enter_fullscreen);
        timeIndicator = (TextView) findView(AppResources.id.tv_time_indicator);
        bottomButtons = (LinearLayout) findView(AppResources.id.ll_bottom_button);


        audioIcon.setSelected(audioOn);

        playIcon.setOnClickListener(this);
        audioIcon.setOnClickListener(this);
        fullscreenIcon.setOnClickListener(this);

        alertIcon.setOnClickListener(this);
        clipIcon.setOnClickListener(this);
        snapshotIcon.setOnClickListener(this);
        flashBackIcon.setOnClickListener(this);
        calendarIcon.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);


        // Applies the brand rule for clip and flash-back again after the listeners are attached.
        if(BrandConfig.isPrimaryBrand()) {
            clipIcon.setEnabled(true);
            flashBackIcon.setEnabled(true);
        }else{
            clipIcon.setEnabled(false);
            flashBackIcon.setEnabled(false);
        }



        timeView = (CameraPlaybackTimeView) findView(AppResources.id.camera_playback_time_view_port_alert);
        timeView.setTimeIndicatorVisible(false);
        timeView.showPlayButton();
        timeView.hideControls();
        timeView.setSectionByOfftime(null);
        // The timeline is shifted by the device's offset_seconds before any sections are drawn.
        timeView.setOffSetTime(getCurrentDevice().offset_seconds);
        timeView.getTimeAxisView().setStretchScale(200);
        timeView.setCateryVisble(false);
        Logger.logDebugTagged(TAG,"--did:"+ openedAlarm.from_id +"  time:"+openedAlarm.create_time);



        long now = System.currentTimeMillis();
        // All day boundaries use a GMT zone with offset 0, matching the formatInGmtZone calls that
        // show the times.
        nowDate = new CalendarDate(now, new SimpleTimeZone(0,"GMT"));
        Logger.logDebugTagged(TAG,"nowDate:"+nowDate.toString());
        //当前报警时间
        CalendarDate currPlayDateDev =new CalendarDate(openedAlarm.create_time, new SimpleTimeZone(0,"GMT"));
        Logger.logDebugTagged(TAG,"currPlayDateDev:"+currPlayDateDev.toString());
        currentDate=currPlayDateDev;


        //昨天时间
        CalendarDate yesterday =new CalendarDate(openedAlarm.create_time-24*3600*1000, new SimpleTimeZone(0,"GMT"));
        Logger.logDebugTagged(TAG,"yestoDay:"+yesterday.toString());
        yesterdayDate =(yesterday);

        Logger.logDebugTagged("TimeAxisView" ,"------TodayBeginTime:"+currPlayDateDev.getBeginMillis());

        // The dates above must be set before this request, because its callback runs setupTimeline
        // and reads them.
        requestAlarmList(false);
        alertView.setInitView();
        // The timeline starts at the opened alarm's day until a selection moves it.
        baseTimeMillis= (currentDate.getBeginMillis());

        adjustPlayerHeight();

        playButtonView.setOnClickListener(this);

        playerContainer.setOnClickListener(this);
        pictureView.setOnClickListener(this);

        // deviceRepository is set here so loadDeviceInfo and the lookups below can use it.
        if (deviceRepository == null) {
            deviceRepository = DeviceManager.getInstance();
        }

        if(deviceRepository!=null){
            deviceRepository.getDeviceAsync(openedAlarm.from_id, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if(item!=null && item.isOwned()){
                        item.type();
                    }
                }
            });
        }

        // With no cached cloud device list, the list is fetched first; otherwise deviceType is
        // worked out at once from the cache.
        if(CloudDeviceCache.getInstance().getDeviceList()==null){
            loadDeviceInfo();
        }else{
            deviceRepository.getDeviceAsync(openedAlarm.from_id, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if(item!=null) {
                        deviceType = CloudDeviceCache.getInstance().getFreePeriod(item);
                    }
                }
            });
        }
        // Only the primary brand asks for cloud status to drive the timeline prompt and the
        // deviceStatus field.
        if (BrandConfig.isPrimaryBrand()) {
            registerDeviceStatus();
        }

    }

    /**
     * Package-private and 0 until registerDeviceStatus finds the device in CloudDeviceCache;
     * checkTrialAndOpen reads it.
     */
    int deviceStatus;
    public void registerDeviceStatus() {
        // The status result and the cached device status are passed to the timeline, which chooses
        // the prompt to show.
        LoginManager.requestCloudStatus(new LoginManager.CloudStatusCallback() {
            @Override
            public void onRecv(int result) {

                CloudDeviceItem device = CloudDeviceCache.getInstance().findDevice(deviceItem.physical_id);
                if (device != null) {
                    deviceStatus = device.status;
                }
                Log.e("aaa","-------------#  "+result+"  "+deviceStatus);
                timeView.showAlertPrompt(result,deviceStatus);
            }
        });
    }


    /**
     * Asks only when READ_MEDIA_VIDEO is not granted. The answer goes to the activity's permission
     * result callback with code 246.
     */
    public void requestVideoPermission () {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_MEDIA_VIDEO)
                != PackageManager.PERMISSION_GRANTED) {
                Log.e("aaa","------------------- 无权限  申请权限");

            ActivityCompat
                    .requestPermissions(activity,
                            new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                            permissionRequestCode);
        } else {
            Log.e("aaa","------------------- 有权限");
        }
    }

    /**
     * playView is inherited and may be null before the player view exists; fullscreen is the
     * opposite of portrait.
     */
    public void applyFullscreen(boolean portrait) {
        if (playView != null) playView.setFullscreen(!portrait);
    }

    private boolean alertOn = false;

    /**
     * Free-period value from CloudDeviceCache, set when the device lookup or cloud list load
     * completes.
     */
    private int deviceType = 0;

    /**
     * Receives one page of alarms at a time and asks for the next while pages come back full.
     */
    private class AlarmListCallback implements AlarmRequestManager.PageListener {
        boolean reset;

        public AlarmListCallback(boolean loadFirstPage) {
            reset = loadFirstPage;
        }

        @Override
        public void onPageLoaded(int action, List resultList, int offset) {
            // Pages arriving after the fragment is inactive are dropped.
            if(!isActive()) return;
            Logger.logDebugMessage("AlarmItem = " + resultList.size());
            // A full page holds exactly 100 items. The cursor is read before filtering, so
            // removing cloud_playback 2 items does not move it. For 250 alarms, pages of 100, 100
            // and 50 draw the timeline after the first page and again after the last.
            boolean fullPage = resultList.size() == 100;
            long lastCreateTime = fullPage ? ((AlarmItem) resultList.get(resultList.size()-1)).create_time : 0;

                // Removes items with cloud_playback 2 in place, so the listener's list must allow
                // removal.
                Iterator<AlarmItem> it=resultList.iterator();
                while(it.hasNext()) {
                   AlarmItem alarmItem = it.next();
                   if (alarmItem.cloud_playback == 2)
                       it.remove();
                }
            alarmItems.addAll(resultList);

            // a full page means more alarms may follow
            if (fullPage) {
                mNextStart_time =lastCreateTime/1000;
                Logger.logDebugMessage("mNextStart_time =  "+ mNextStart_time);
                // The first full page fills the strip and timeline at once, so the user sees
                // alarms before paging ends.
                if(!listLoaded){
                    alertView.setData(resultList);
                    Logger.logDebugTagged(TAG,"-----creat time:"+ openedAlarm.create_time);
                    setupTimeline(resultList,openedAlarm.create_time);
                    listLoaded = true;
                }
                requestAlarmList(true);
            } else {
                // A short page ends paging: the cursor resets, and the strip and timeline are
                // rebuilt from everything gathered.
                mNextStart_time =0;
                alertView.setData(alarmItems);
                setupTimeline(alarmItems,openedAlarm.create_time);
            }
        }
    }

    /**
     * Shows or hides the loading container from whether the batch query returned any alarms, after
     * 100 ms. A failed request changes nothing.
     */
    public void queryAlarmItems(final AlarmItem alarmItem, DeviceItem item) {
        AlarmRequestManager.getInstance().queryAlarmsBatch(item.physical_id, alarmItem.id, new AlarmRequestManager.PageListener() {
            @Override
            public void onPageLoaded(int action, List resultList, int reset) {
                if (ErrorCodes.isSuccess(action)) {
                    if(resultList.size() > 0) {
                        handler.sendEmptyMessageDelayed(MSG_HIDE_LOADING,100);
                    }else {
                        handler.sendEmptyMessageDelayed(MSG_SHOW_LOADING,100);
                    }
                }
            }
        });
    }


    /**
     * Handles taps on the alert strip.
     */
    private class AlertItemClickListener implements CameraPlaybackAlertView.OnAlarmItemClickListener {
        @Override
        public void onAlarmItemSelected(AlarmItem alarmItem) {
            // Only player states 0, 1, 3, 4 and 6 accept a selection; a tap in any other state is
            // ignored.
            int state = getPlayer().getPlayState();
            if (state == 0 ||
                    state == 1 ||
                    state == 3 ||
                    state == 4 ||
                    state == 6) {

                getPlayer().stopPlay();
                stopStream();
                // A pending selection is removed before the new one is posted, so rapid taps play
                // only the last alarm chosen.
                handler.removeMessages(MSG_SELECT_ALARM);
                final Message msg = handler.obtainMessage(MSG_SELECT_ALARM, alarmItem);
                handler.sendMessage(msg);
            }
        }
    }
}
