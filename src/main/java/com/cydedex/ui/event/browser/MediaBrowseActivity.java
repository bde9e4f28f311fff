/*
 * Shows a swipeable set of media items, one page per picture or video, and drives the shared
 * control bars for whichever page is current. The item list arrives through the intent or saved
 * state and is filtered in onCreate. It is then handed by reference to MediaPagerAdapter, which
 * creates the page fragments and reports them back through PageListener. updateControls runs on
 * each page change and swaps the title and the picture or video bar, while playStateListener
 * mirrors a video fragment's play and sound state on the buttons. Button clicks save a picture
 * through ImageLoader, convert a video to mp4 through ClientCore with an Mp4ConvertObserver
 * waiting for the result, or delete the item and rebuild the pager.
 */
package com.cydedex.ui.event.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import account.DaoTaskRunner;
import account.DeviceManager;
import account.MediaDao;

import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.FileNameUtil;
import app.util2.JsonUtil;
import app.util2.PermissionHelper;
import app.util2.StorageUtils;
import app.util2.UrlUtils;

public class MediaBrowseActivity extends BaseActivity2 implements View.OnClickListener {
    private ViewPager viewPager;

    /**
     * Only one of these two bars is visible at a time; updateControls picks it from the current
     * item's isVideo.
     */
    private ViewGroup pictureControlBar;
    private ViewGroup videoControlBar;

    private ImageButton pictureSaveButton;
    private ImageButton pictureDeleteButton;
    private ImageButton playButton;
    /**
     * Snapshot and audio are enabled only after playStateListener reports play state 3, 1 or 6,
     * and onClick ignores taps on them while they are disabled.
     */
    private ImageButton snapshotButton;
    private ImageButton audioButton;
    private ImageButton videoSaveButton;
    private ImageButton videoDeleteButton;

    private MediaPagerAdapter pagerAdapter;

    /**
     * Holds the items left after onCreate drops type 3 entries. The same list object is handed to
     * the adapter, so removals here change its page count directly. It stays null when nothing is
     * left to show.
     */
    private List mediaList;
    /**
     * The page whose video player updateControls reaches on the next page change. It is set from
     * the adapter cache, or by the first fragment shown while the cache had nothing for the page.
     */
    private Fragment currentFragment = null;
    /**
     * Every conversion observer still waiting for a result, so that onDestroy can unregister those
     * that never reported.
     */
    private final List<Mp4ConvertObserver> convertObservers = new ArrayList<Mp4ConvertObserver>();

    /**
     * Wraps the single item in an ArrayList so the activity always reads a list from the same
     * media_list extra.
     */
    public static void start(Context context, MediaItem mediaItem, int selectPos) {
        ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
        mediaList.add(mediaItem);
        Intent intent = new Intent(context, MediaBrowseActivity.class);
        intent.putExtra("media_list", mediaList);
        intent.putExtra("select_index", selectPos);
        context.startActivity(intent);
    }

    /**
     * The cast only lets the list be stored as a Serializable extra; a List implementation that is
     * not Serializable fails here with ClassCastException.
     */
    public static void startWithList(Context context, List<MediaItem> mediaList, int selectPos) {
        Intent intent = new Intent(context, MediaBrowseActivity.class);
        intent.putExtra("media_list", (Serializable) mediaList);
        intent.putExtra("select_index", selectPos);
        context.startActivity(intent);
    }

    /**
     * Needs viewPager, so it must run after initView. The adapter keeps this activity's mediaList
     * reference rather than a copy.
     */
    private void setupPager(int pos) {
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setMediaList(this.mediaList);
        pagerAdapter.setFragmentListener(new PageListener());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {

            }
        });
        viewPager.setCurrentItem(pos);
        // ViewPager starts at item 0 and reports onPageSelected only when the item changes, so
        // selecting 0 needs this direct call; any other position reaches updateControls through
        // the listener.
        if (pos <= 0) {
            updateControls(pos);
        }
    }

    /**
     * Binds the views of the layout set in initViewsAndEvents. Every button routes to onClick,
     * which tells them apart by view id.
     */
    private void initView() {
        viewPager = findViewById(R.id.viewpager_container);
        pictureControlBar = findViewById(R.id.picture_control_bar);
        videoControlBar = findViewById(R.id.video_control_bar);
        pictureSaveButton = findViewById(R.id.picture_btn_save);
        pictureDeleteButton = findViewById(R.id.picture_btn_delete);
        playButton = findViewById(R.id.video_btn_play);
        snapshotButton = findViewById(R.id.video_btn_snapshot);
        audioButton = findViewById(R.id.video_btn_audio);
        videoSaveButton = findViewById(R.id.video_btn_save);
        videoDeleteButton = findViewById(R.id.video_btn_delete);

        // Keeps one page on each side alive, so the adapter also instantiates the neighbours and
        // PageListener.onFragmentShown fires for them, not just for the visible page.
        viewPager.setOffscreenPageLimit(1);
        pictureSaveButton.setOnClickListener(this);
        pictureDeleteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        videoSaveButton.setOnClickListener(this);
        videoDeleteButton.setOnClickListener(this);
    }


    /* for fragment switching */
    public void updateControls(int position) {
        // Before moving on, the previously current fragment gets startPlayer called if it is a
        // video. The new current fragment comes from the adapter cache and is null when that page
        // has not been created yet; PageListener fills it in later.
        if (currentFragment != null && currentFragment instanceof BrowseVideoFragment) {
            BrowseVideoFragment fragment = (BrowseVideoFragment) currentFragment;
            fragment.startPlayer();
        }

        if (pagerAdapter != null) {
            currentFragment = pagerAdapter.getFragmentAt(position);
        }

        // A position past the end of the list leaves the title and the bars unchanged.
        if (mediaList != null && position < mediaList.size()) {
            MediaItem item = (MediaItem) mediaList.get(position);
            if (item.isVideo()) {
                setTitle(R.string.title_browser_video);
            }
            else {
                setTitle(R.string.title_browser_image);
            }

            // Visibility changes only when the wanted bar is not already showing, so swiping from
            // one video to another leaves the bars alone.
            if (item.isVideo() && videoControlBar.getVisibility() != View.VISIBLE) {
                pictureControlBar.setVisibility(View.GONE);
                videoControlBar.setVisibility(View.VISIBLE);
            }
            else if (!item.isVideo() && pictureControlBar.getVisibility() != View.VISIBLE) {
                videoControlBar.setVisibility(View.GONE);
                pictureControlBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Attached to each video fragment in onFragmentShown and detached in onFragmentHidden. Every
     * video fragment the pager creates, including neighbours, can therefore drive these shared
     * buttons.
     */
    private BrowseVideoFragment.PlayStateListener playStateListener = new BrowseVideoFragment.PlayStateListener() {
        @Override
        public void onStateChanged(int state, int stage) {
            // stage 1 reports the playback state, stage 2 the sound state
            if (stage == 1) {
                // Play state 3, 1 or 6 shows the pause image and enables snapshot and audio. State
                // 5, 4, 0 or 2 shows the play image and disables them. Any other value leaves the
                // buttons as they are.
                if (state == 3 ||
                    state == 1 ||
                    state == 6) {
                    playButton.setImageResource(R.drawable.media_play_pause);
                    snapshotButton.setEnabled(true);
                    audioButton.setEnabled(true);
                }
                else if (state == 5 ||
                    state == 4 ||
                    state == 0 ||
                    state == 2) {
                    playButton.setImageResource(R.drawable.media_play_play);
                    snapshotButton.setEnabled(false);
                    audioButton.setEnabled(false);
                }
            }
            else if (stage == 2) {
                // Only sound state 3 shows the sound-on image; every other value shows sound-off.
                audioButton.setImageResource(state == 3 ? R.drawable.media_play_sound_on : R.drawable.media_play_sound_off);
            }
        }
    };

    /**
     * Receives the adapter's callbacks: onFragmentShown from instantiateItem and onFragmentHidden
     * from destroyItem.
     */
    class PageListener implements MediaPagerAdapter.PageFragmentListener {
        @Override
        public void onFragmentShown(Fragment fragment, int pos) {
            if (fragment != null) {
                if (fragment instanceof BrowseVideoFragment) {
                    BrowseVideoFragment videoFragment = (BrowseVideoFragment) fragment;
                    videoFragment.setStateListener(playStateListener);

                    // A newly shown video page resets the buttons to their stopped look until its
                    // listener reports a play state.
                    playButton.setSelected(false);
                    snapshotButton.setEnabled(false);
                    audioButton.setEnabled(false);
                }

                // Covers the case where updateControls found no cached fragment, at start-up or
                // after a delete cleared the cache; the first fragment shown after that becomes
                // current.
                if (currentFragment == null) {
                    currentFragment = fragment;
                }
            }
        }

        @Override
        public void onFragmentHidden(Fragment fragment, int pos) {
            if (fragment != null) {
                if (fragment instanceof BrowseVideoFragment) {
                    BrowseVideoFragment videoFragment = (BrowseVideoFragment) fragment;
                    // A video page being destroyed gets startPlayer and then loses the listener,
                    // so it no longer changes the shared buttons.
                    videoFragment.startPlayer();
                    videoFragment.clearStateListener();
                }
            }
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Sets the layout whose views initView looks up, and shows the picture title until
        // updateControls picks the title for the real item.
        setContentView(R.layout.activity_video_browse);
        setTitle(R.string.title_browser_image);
    }

    @Override
    public void onClick(final View view) {
        // There is nothing to act on when every item was filtered out or deleted.
        if (mediaList == null || mediaList.isEmpty()) {
            return;
        }

        int id = view.getId();
        if (id == R.id.picture_btn_save) {
            // Without the permissions of group 2 the save does not start; only the request is
            // made. Request code 1 is used here and 2 for the video actions.
            if (!PermissionHelper.hasPermissions(this, 2)) {
                PermissionHelper.requestMissingPermissions(this, 2,
                                                           1);
                return;
            }

            int index = viewPager.getCurrentItem();
            // The pager's current item indexes mediaList directly, because the adapter builds its
            // pages from that same list.
            final MediaItem bean = (MediaItem) mediaList.get(index);
            if (!bean.isVideo()) {
                Logger.logError("bean.mPicture=" + bean.mPicture);
                if (StorageUtils.hasPhotoFile(this, bean.mPicture)) {
                    AppUtils.showShortToastRes(R.string.tip_save_image_already);
                    return;
                }

                if (!TextUtils.isEmpty(bean.mPicture)) {
                    // Example: a picture URL from which FileNameUtil yields "abc" is written as
                    // "abc.jpg" in the photo directory.
                    String fileName = FileNameUtil.getFileNameFromUrl(bean.mPicture) + ".jpg";
                    final String filePath = StorageUtils.getDirPath("/examplecam/photo/") + fileName;
                    File file = new File(filePath);
                    // When the target file already exists the click ends without any message.
                    if (!file.exists()) {
                        ImageLoader.loadImage(UrlUtils.toFileUrl(bean.mPicture),
                                              filePath, new OnSaveListener() {
                                @Override
                                public void onResult(final boolean success) {
                                    // The result is posted to the clicked view, so the toast and
                                    // the broadcast run on the UI thread.
                                    view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtils.showShortToastRes(success ?
                                                                       R.string.tip_save_image_success : R.string.tip_save_image_failed);
                                            // notify the system
                                            try {
                                                // The media scan broadcast is sent whether or not
                                                // the save succeeded, and any exception from it is
                                                // ignored.
                                                Uri uri = Uri.parse("file://" + filePath);
                                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                                sendBroadcast(intent);
                                            } catch (Exception e) {}
                                        }
                                    });
                                }
                            });
                        return;
                    }
                }
            }
        }
        else if (id == R.id.video_btn_save) {
            if (!PermissionHelper.hasPermissions(this, 2)) {
                PermissionHelper.requestMissingPermissions(this, 2,
                                                           2);
                return;
            }

            int index = viewPager.getCurrentItem();
            final MediaItem bean = (MediaItem) mediaList.get(index);
            if (bean.isVideo()) {
                DeviceManager manager = DeviceManager.getInstance();
                if (manager != null) {
                    // The device is looked up asynchronously, and everything after this runs in
                    // the callback. A null device skips both checks below and goes straight to
                    // conversion.
                    manager.getDeviceAsync(bean.mDevId, new DeviceManager.DeviceItemCallback() {
                        @Override
                        public void onDevice(DeviceItem device) {
                            // A device with a hub id hands over to syncVideoFromHub, which checks
                            // the hub's download permission instead of this device's.
                            if (device != null && !TextUtils.isEmpty(device.hub_id)) {
                                syncVideoFromHub(device.hub_id, bean);
                                return;
                            }

                            // Only a device that is not owned and also lacks the "vdownload"
                            // permission is refused.
                            if (device != null && !device.isOwned() && !device.hasPermission("vdownload")) {
                                AppUtils.showShortToastRes(R.string.tip_status_video_download_limited);
                                return;
                            }

                            String rawVideoPath = bean.mVideo;
                            Logger.logDebugTagged("h624FilePath", "h624FilePath:" + rawVideoPath);
                            String h264FileName = "";
                            // The name is the text between the last '/' and the extension. For
                            // example, "/rec/clip01.h264" gives "clip01", which is saved as
                            // "clip01.mp4" in the photo directory.
                            if (rawVideoPath.endsWith("h265")) {
                                h264FileName = rawVideoPath.substring(rawVideoPath.lastIndexOf("/") + 1, rawVideoPath.indexOf(".h265"));
                            }
                            else {
                                h264FileName = rawVideoPath.substring(rawVideoPath.lastIndexOf("/") + 1, rawVideoPath.indexOf(".h264"));
                            }

                            String videoFilePath = StorageUtils.getDirPath("/examplecam/photo/") + h264FileName + ".mp4";
                            File videoFile = new File(videoFilePath);
                            // An existing mp4 with that name ends the save with the already-saved
                            // toast.
                            if (videoFile.exists()) {
                                AppUtils.showShortToastRes(R.string.tip_save_image_already);
                                return;
                            }

                            // The save button stays disabled until the observer sees a result for
                            // this conversion. The observer is registered before the conversion is
                            // requested.
                            videoSaveButton.setEnabled(false);
                            String h264FilePath = bean.mVideo;
                            String mp4FilePath = StorageUtils.getDirPath("/examplecam/photo/") + h264FileName + ".mp4";
                            ServerEngine.getInstance().addObserver(new Mp4ConvertObserver(mp4FilePath));
                            ClientCore.H264ToMP4(bean.mVideo, mp4FilePath);
                        }
                    });
                }
            }
        }
        else if (id == R.id.video_btn_snapshot) {
            if (!PermissionHelper.hasPermissions(this, 2)) {
                PermissionHelper.requestMissingPermissions(this, 2,
                                                           2);
                return;
            }

            // Taps are ignored unless playStateListener has enabled the button for a playing
            // state.
            if (!snapshotButton.isEnabled()) {
                return;
            }

            int index = viewPager.getCurrentItem();
            // The fragment comes from the adapter cache. A page not in the cache gives null, and
            // the tap then does nothing.
            Fragment fragment = pagerAdapter.getFragmentAt(index);
            if (fragment != null && fragment instanceof BrowseVideoFragment) {
                BrowseVideoFragment videoFragment = (BrowseVideoFragment) fragment;
                videoFragment.takeSnapshot();
            }
        }
        else if (id == R.id.video_btn_audio) {
            if (!audioButton.isEnabled()) {
                return;
            }

            int index = viewPager.getCurrentItem();
            Fragment fragment = pagerAdapter.getFragmentAt(index);
            if (fragment != null && fragment instanceof BrowseVideoFragment) {
                BrowseVideoFragment videoFragment = (BrowseVideoFragment) fragment;
                videoFragment.togglePause();
            }
        }
        else if (id == R.id.video_btn_play) {
            int index = viewPager.getCurrentItem();
            Fragment fragment = pagerAdapter.getFragmentAt(index);
            if (fragment != null && fragment instanceof BrowseVideoFragment) {
                BrowseVideoFragment videoFragment = (BrowseVideoFragment) fragment;
                // The state is only logged; togglePlayback is called whatever it is.
                final int state = videoFragment.getPlayState();
                Logger.logInfoMessage("MediaBrowserActivity -- state = " + state);
                videoFragment.togglePlayback();
            }
        }
        else if (id == R.id.picture_btn_delete || id == R.id.video_btn_delete) {
            int index = viewPager.getCurrentItem();
            final MediaItem media = (MediaItem) mediaList.get(index);
            if (media != null) {
                // Only the positive (delete) button of this dialog acts; cancel just closes it.
                DialogUtils.showAlertDialogResDefault(this, media.isVideo() ?
                                                      R.string.txt_events_delete_video : R.string.txt_events_delete_image,
                                                      R.string.cancel, R.string.delete,
                                                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                MediaDao dao = MediaDao.getInstance();
                                if (dao != null) {
                                    // The item is passed to MediaDao.saveMedia, and only a
                                    // successful result removes it from the pager.
                                    dao.saveMedia(media, new DaoTaskRunner.BooleanResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                int pos = mediaList.indexOf(media);
                                                // Removing from mediaList also shrinks the adapter's
                                                // count, because they share the list.
                                                mediaList.remove(pos);
                                                if (pagerAdapter != null) {
                                                    // Clearing the cache makes getItemPosition return
                                                    // POSITION_NONE for every existing fragment, so
                                                    // notifyDataSetChanged recreates all pages at their
                                                    // new positions.
                                                    pagerAdapter.clearCache();
                                                    if (mediaList.isEmpty()) {
                                                        pagerAdapter.notifyDataSetChanged();
                                                        finish();
                                                    }
                                                    else {
                                                        // Only a delete of the page on screen refreshes the
                                                        // controls. Example: with three items and index 2 on
                                                        // screen, the list shrinks to 2, pos equals the
                                                        // size, and updateControls gets 1. Deleting index 1
                                                        // of three passes 1, the item that moved into its
                                                        // place. currentFragment comes back null from the
                                                        // cleared cache until the rebuilt page is shown.
                                                        if (pos == viewPager.getCurrentItem()) {
                                                            updateControls(pos == mediaList.size() ? pos - 1 : pos);
                                                        }
                                                        pagerAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
            }
        }
    }

    /**
     * Runs the same mp4 conversion as the direct save path, but checks the download permission on
     * the hub device looked up by hubId. A null hub device is let through. Everything runs inside
     * the lookup callback.
     */
    private void syncVideoFromHub(String hubId, final MediaItem media) {
        DeviceManager manager = DeviceManager.getInstance();
        if (manager != null) {
            manager.getDeviceAsync(hubId, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null && !item.isOwned() && !item.hasPermission("vdownload")) {
                        AppUtils.showShortToastRes(R.string.tip_status_video_download_limited);
                        return;
                    }

                    videoSaveButton.setEnabled(false);
                    String h264FilePath = media.mVideo;
                    // Like the direct path, ".h265" and ".h264" names are handled; a path with
                    // neither throws.
                    String h264FileName = h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1,
                                                                 h264FilePath.indexOf(h264FilePath.endsWith("h265") ? ".h265" : ".h264"));

                    // The mp4 goes to the same photo directory under the derived name.
                    String mp4FilePath = StorageUtils.getDirPath("/examplecam/photo/") + h264FileName + ".mp4";
                    ServerEngine.getInstance().addObserver(new Mp4ConvertObserver(mp4FilePath));
                    ClientCore.H264ToMP4(media.mVideo, mp4FilePath);
                }
            });
        }
    }

    /**
     * Waits for ClientCore's conversion result for one mp4 path. The constructor adds it to
     * convertObservers, so onDestroy can remove it if no result ever arrives.
     */
    class Mp4ConvertObserver implements GlobalObserver.OnServerObserver {
        String filePath;

        public Mp4ConvertObserver(String s) {
            this.filePath = s;
            convertObservers.add(this);
        }

        @Override
        public void onEvent(ZEventCode code, String obj) {
            // A success event removes the observer only for its own path, while a failure event
            // removes it whichever file the event was about.
            switch (code) {
            case Z_H264_TO_MP4_OK:
                String filePath = JsonUtil.getString(obj, "file_path");
                // Compared case-insensitively; a success event removes the observer only when the
                // paths match.
                if (this.filePath.equalsIgnoreCase(filePath)) {
                    ServerEngine.getInstance().removeObserver(this);
                    convertObservers.remove(this);
                    // Tells the media scanner about the new mp4 so it is indexed like other media
                    // files.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                             Uri.parse("file://" + this.filePath)));
                    AppUtils.showShortToastRes(R.string.device_updating_downloaded);
                }
                else {
                    // A success event for a different file belongs to another conversion.
                    return;
                }
                break;
            case Z_H264_TO_MP4_FAILED:
                ServerEngine.getInstance().removeObserver(this);
                convertObservers.remove(this);
                AppUtils.showShortToastRes(R.string.txt_download_failed);
                break;
            default:
                break;
            }
            // Reached after a matching success, a failure or any other event code. Only a success
            // for another path returns before this line.
            videoSaveButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Keeps the screen on while the browser is open; onDestroy clears the same flags.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        List items = null;
        int selectPos = 0;

        Intent intent = getIntent();
        // Items and selection come from the intent. Saved state, when it holds a list, overrides
        // both.
        if (intent != null && intent.hasExtra("media_list")) {
            items = (List) intent.getSerializableExtra("media_list");
            selectPos = intent.getIntExtra("select_index", 0);
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("media_list")) {
                items = (List) savedInstanceState.getSerializable("media_list");
                selectPos = savedInstanceState.getInt("select_index", 0);
            }
        }

        if (items != null) {
            int mediaPos = selectPos;
            MediaItem item = null;
            // Type 3 items are dropped. Example: for items A, B (type 3), C with selectPos 2, B at
            // index 1 is dropped while 1 <= 2, so the selection becomes 1, which is C's new index.
            for (int i = 0; i < items.size(); i++) {
                item = (MediaItem) items.get(i);
                if (item.mType == 3) {
                    // If the selected item itself is dropped, the previous item is selected. The
                    // index goes no lower than 0.
                    if (i <= selectPos && mediaPos > 0) {
                        mediaPos--;
                    }
                    continue;
                }

                // mediaList is created only when the first item is kept, so it stays null when
                // every item is type 3.
                if (mediaList == null) {
                    mediaList = new ArrayList<MediaItem>();
                }
                mediaList.add(item);
            }
            selectPos = mediaPos;
        }

        // initView must run first, because setupPager uses viewPager.
        initView();
        setupPager(selectPos);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the conversions still pending, so ServerEngine stops calling observers that
        // belong to this destroyed activity.
        for (Mp4ConvertObserver observer : convertObservers) {
            ServerEngine.getInstance().removeObserver(observer);
        }
        convertObservers.clear();
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < grantResults.length; i++) {
            int result = grantResults[i];
        }
    }

}
