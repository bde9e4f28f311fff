/*
 * Shows one page of a multi-channel device as up to four live-view child fragments, where page p
 * covers channels 4p to 4p+3 and currentIndex marks the selected tile. The portrait and landscape
 * media views and the action bar are always bound to the selected tile's player. A
 * PlayerEventDispatcher fans status, results and flags out to those three views. Child fragments
 * report through playerEventListener, which mostly ignores tiles other than the selected one,
 * while the media views report back through mediaViewCallback. onCreate reads the arguments,
 * bindViews finds the views, and initPlayers needs those views to build the children and the
 * dispatcher that the later lifecycle methods use.
 */
package app.multicamera;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.ui.media.multichannel.MultiCameraPlayActivity;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.MultiCameraActionBarView;

import listener.PageChangeListener;
import app.player.PlayStatusCodes;
import app.player.PlayerCallback;
import app.play.PlayerEventListener;
import app.playback2.CameraPlayLauncher;
import app.player.listener.PlayerEventDispatcher;
import app.prefs.UserPrefs;

/**
 * Fragment hosting a grid of four live tiles for one page of channels, with one tile selected and
 * driving the shared controls.
 */
@SuppressLint("ValidFragment")
public class MultiCameraPlayFragment extends BaseFragment {

    private CameraLiveMediaView portMediaView;
    private CameraLiveMediaView landMediaView;
    private MultiCameraActionBarView actionBarView;

    /**
     * Created in initPlayers and null before it, so onStart, onConfigurationChanged and onDestroy
     * depend on initPlayers having run.
     */
    private PlayerEventDispatcher playbackController;

    private DeviceItem deviceItem;
    private PageChangeListener pageChangeListener;

    /**
     * A device channel number is currentIndex + multiCameraPosition * 4, the formula used for
     * launching and group lookups.
     */
    private int multiCameraPosition;// 第几个多画面


    /**
     * Slot 0 is always filled by initPlayers, and slots 1 to 3 only when that channel exists, so
     * an empty slot stays null.
     */
    private SimpleCameraPlayLiveFragment[] playFragments = new SimpleCameraPlayLiveFragment[4];
    /**
     * Tile index from 0 to 3 within the page, read by nearly every method to pick the child
     * fragment whose player the shared views show.
     */
    private int currentIndex = 0;
    private View tipsView;
    private View tipsScrollView;
    /**
     * Placeholder views whose aspect ratio is switched between the screen ratio and 16:9 by
     * applyOrientationLayout.
     */
    private YuvImgView yuvView1, yuvView2, yuvView3, yuvView4;

    /**
     * The argument keys must match the ones onCreate reads; the ints are boxed and stored as
     * serializable values.
     */
    public static MultiCameraPlayFragment newInstance(DeviceItem deviceItem, int multiCameraPosition, int currentIndex) {
        MultiCameraPlayFragment fragment = new MultiCameraPlayFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("extra_multi_camera_position", multiCameraPosition);
        args.putSerializable("extra_current_index", currentIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Landscape hides both tips and stretches the tiles to the screen's width-to-height ratio,
     * e.g. 1920 by 1080 gives about 1.78. Portrait re-checks the tips from preferences and fixes
     * the tiles at 16:9.
     */
    private void applyOrientationLayout(boolean landscape) {
        if (landscape) {
            if (tipsView.getVisibility() == View.VISIBLE)
                tipsView.setVisibility(View.GONE);
            if (tipsScrollView.getVisibility() == View.VISIBLE)
                tipsScrollView.setVisibility(View.GONE);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The 1.0F factor forces float division; plain int division of 1920 by 1080 would give
            // 1.
            float wh = dm.widthPixels * 1.0F / dm.heightPixels;
            yuvView1.setViewRatio(wh);
            yuvView2.setViewRatio(wh);
            yuvView3.setViewRatio(wh);
            yuvView4.setViewRatio(wh);
        } else {
            refreshTipsVisibility();
            yuvView1.setViewRatio(16f / 9);
            yuvView2.setViewRatio(16f / 9);
            yuvView3.setViewRatio(16f / 9);
            yuvView4.setViewRatio(16f / 9);
        }
    }

    /***
     * 更新播放状态
     */
    private void updatePlayStatus() {
        // Assumes the slot at currentIndex is filled; a player state of 3 maps to playing and any
        // other value to stopped.
        VideoPlayer videoPlayer = playFragments[currentIndex].getDevicePlayer();
        // For an NVR the online flag is never consulted, so an offline NVR still reports playing
        // or stopped.
        if (deviceItem.isNvr()) {
            //nvr 只根据本地播放状态更新
            if (videoPlayer.getPlayState() == 3) {
                playbackController.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_DO_PLAYING);
            } else {
                playbackController.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_STOP_PLAYING);
            }
        } else {
            // For a group device this is the per-channel entry. It falls back to the whole device
            // when getCurrentDevice finds none, so the online check always has an item.
            DeviceItem deviceItem = getCurrentDevice();
            if (deviceItem == null) {
                deviceItem = this.deviceItem;
            }
            if (!deviceItem.isOnline()) {
                playbackController.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_OFFLINE);
            } else {
                if (videoPlayer.getPlayState() == 3) {
                    playbackController.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_DO_PLAYING);
                } else {
                    playbackController.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_STOP_PLAYING);
                }
            }
        }
    }

    /**
     * Receives events from the media views and action bar bound in switchChannel and
     * selectChannel.
     */
    private PlayerCallback mediaViewCallback = new PlayerCallback() {
        @Override
        public void onMessageEvent(int event, Message msg) {
            // The dispatcher and the selected child see every event before the local cases run, so
            // each event, including the two below, still reaches them.
            playbackController.onItem(event, msg);
            playFragments[currentIndex].onMessageEvent(event, msg);
            switch (event) {
                // The only path here that forces the landscape layout without a configuration
                // change.
                case 8: //转换活跃（全屏）状态
                    applyOrientationLayout(true);
                    break;
                case 33554432:
                    // 去单机的播放界面
                {
                    // The channel passed is global across pages, e.g. page 1, tile 2 gives channel
                    // 6.
                    CameraPlayLauncher.launchSingleCamera(getActivity(), deviceItem,
                            currentIndex + multiCameraPosition * 4,
                            0,
                            0,
                            2);
                }
                break;
            }
        }

        @Override
        public void onEvent(int event) {
            // Plain events arrive with a null message, so every handler in onMessageEvent must
            // tolerate msg being null.
            onMessageEvent(event, null);
        }
    };

    /**
     * Shows two tips in sequence. The first tip shows while its key is true, which is the default.
     * Tapping it clears the key and reruns this method, which hides it and shows the scroll tip if
     * that key is still true. Tapping the scroll tip clears the second key, after which neither
     * shows.
     */
    private void refreshTipsVisibility() {
        if (UserPrefs.getUserBoolean("key_is_shown_multi_screen_play_tips_1", true)) {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPrefs.putUserBoolean("key_is_shown_multi_screen_play_tips_1", false);
                    refreshTipsVisibility();
                }
            });
        } else {
            tipsView.setVisibility(View.GONE);
            // The click listener is dropped when a tip is hidden, so a gone view cannot change the
            // preference.
            tipsView.setOnClickListener(null);
        }
        if (!UserPrefs.getUserBoolean("key_is_shown_multi_screen_play_tips_1", true)
                && UserPrefs.getUserBoolean("key_is_shown_multi_screen_play_tips_2", true)) {
            tipsScrollView.setVisibility(View.VISIBLE);
            tipsScrollView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPrefs.putUserBoolean("key_is_shown_multi_screen_play_tips_2", false);
                    refreshTipsVisibility();
                }
            });
        } else {
            tipsScrollView.setVisibility(View.GONE);
            tipsScrollView.setOnClickListener(null);
        }
    }

    /**
     * Each child reports with its own tile position. Status, flags and player attachment are
     * applied only for the selected tile, so the shared controls never show another tile's state.
     */
    private PlayerEventListener playerEventListener = new PlayerEventListener() {

        @Override
        public void onPlayEvent(int position, int code, boolean snapshot, String extra) {
            // Results are forwarded from every tile, not only the selected one.
            playbackController.onResult(code, snapshot, extra);
        }

        @Override
        public void onChannelSelected(int position) {
            // Only a report from the selected tile rebinds the shared views.
            if (position == currentIndex) {
                selectChannel(position);
            }
        }

        @Override
        public void onStatusChanged(int position, PlayStatusCodes.PlayStatus status) {
            if (position == currentIndex) {
                playbackController.onStatusChanged(status);
            }
        }

        /**
         * 切换到指定画面，切换前停止当前画面的录像、声音和对讲
         */
        @Override

        public void onSwitchChannel(int position) {
            Logger.logDebug();
            Message msg = new Message();
            // Tapping the selected tile sends what=8 to the landscape view and any other tile
            // sends 0, always under event 4096.
            msg.what = position == currentIndex ? 8 : 0;
            landMediaView.onMessageEvent(4096, msg);

            // The old player is checked before switching, because switchChannel changes
            // currentIndex and rebinding would lose the handle; each feature is stopped only when
            // its state reads 3.
            if (position != currentIndex) {
                DevicePlayer player = playFragments[currentIndex].getDevicePlayer();
                if (player.getRecordState() == 3) {
                    player.stopRecord();
                }
                if (player.getSoundState() == 3) {
                    player.closeSound();
                }
                if (player.getTalkState() == 3) {
                    player.stopTalk();
                }
                // Any exception raised while switching is caught and dropped, so this callback
                // always returns normally.
                try {
                    switchChannel(position);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onPlayerReady(int position, DevicePlayer player) {
            // Only the selected tile's player is attached to the dispatcher; players of other
            // tiles that become ready are ignored.
            if (currentIndex == position) {
                playbackController.onPlayerAttached(player);
            }
        }

        @Override
        public void onSingleCameraRequested(int position) {
            // Works for any tile, selected or not, converting the tile position to a global
            // channel.
            FragmentActivity activity = getActivity();
            CameraPlayLauncher.launchSingleCamera(activity,
                    deviceItem,
                    position + multiCameraPosition * 4,
                    0,
                    0,
                    2);
        }

        @Override
        public void onFlagChanged(int position, int flag, int value) {
            if (position == currentIndex) {
                playbackController.onFlagState(flag, value);
            }
        }
    };

    /**
     * The order matters: currentIndex is updated before binding because updatePlayStatus and the
     * page listener read it. Each media view is emptied before it is rebound. Unlike
     * selectChannel, this also refreshes record selection and asks the views to update device
     * info.
     */
    private void switchChannel(int index) {
        // 取消其他播放view的选中状态
        for (int i = 0; i < playFragments.length; i++) {
            if (playFragments[i] != null)
                playFragments[i].setSelectedView(false);
        }
        // Assumes the target slot is filled; with fewer channels than tiles the higher slots are
        // null.
        playFragments[index].setSelectedView(true);

        currentIndex = index;
        portMediaView.removeAllViews();
        portMediaView.bindDevice(playFragments[currentIndex], playFragments[currentIndex].getDevicePlayer(), mediaViewCallback);
        portMediaView.updateRecordSelected();

        landMediaView.removeAllViews();
        landMediaView.bindDevice(playFragments[currentIndex], playFragments[currentIndex].getDevicePlayer(), mediaViewCallback);
        landMediaView.updateRecordSelected();

        actionBarView.bindDevice(playFragments[currentIndex], playFragments[currentIndex].getDevicePlayer(), mediaViewCallback);

        updatePlayStatus();
        // Sent after the play status, so the views get the new tile's playing or offline state
        // before device info is refreshed.
        playbackController.onStatusChanged(PlayStatusCodes.PlayStatus.STATUS_UPDATE_DEV_INFO);
        if (null != pageChangeListener) {
            pageChangeListener.onPageSelected(currentIndex);
        }
    }

    /**
     * May be null; both selection methods check before calling it.
     */
    public void setPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    @Override
    protected void initPlayers(Bundle savedInstanceState) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Slot 0 is created even when the page has no channel, so currentIndex 0 always has a
        // fragment.
        playFragments[0] = SimpleCameraPlayLiveFragment.newInstance(deviceItem, multiCameraPosition * 4 + 0, 0);
        playFragments[0].setPositionListener(0, playerEventListener);
        transaction.replace(R.id.fl_play_1, playFragments[0]);

        // E.g. 6 channels on page 1: channels 4 and 5 fill slots 0 and 1, while channels 6 and 7
        // fail this check and leave slots 2 and 3 null.
        if (multiCameraPosition * 4 + 1 < deviceItem.channelCount()) {
            playFragments[1] = SimpleCameraPlayLiveFragment.newInstance(deviceItem, multiCameraPosition * 4 + 1, 1);
            playFragments[1].setPositionListener(1, playerEventListener);
            transaction.replace(R.id.fl_play_2, playFragments[1]);
        }

        if (multiCameraPosition * 4 + 2 < deviceItem.channelCount()) {
            playFragments[2] = SimpleCameraPlayLiveFragment.newInstance(deviceItem, multiCameraPosition * 4 + 2, 2);
            playFragments[2].setPositionListener(2, playerEventListener);
            transaction.replace(R.id.fl_play_3, playFragments[2]);
        }

        if (multiCameraPosition * 4 + 3 < deviceItem.channelCount()) {
            playFragments[3] = SimpleCameraPlayLiveFragment.newInstance(deviceItem, multiCameraPosition * 4 + 3, 3);
            playFragments[3].setPositionListener(3, playerEventListener);
            transaction.replace(R.id.fl_play_4, playFragments[3]);
        }
        // Commits even if the host state was already saved, so the tiles are added at any point in
        // the lifecycle.
        transaction.commitAllowingStateLoss();

        // Registers the three views found in bindViews, which must therefore have run before this.
        playbackController = new PlayerEventDispatcher();
        playbackController.addListener(portMediaView);
        playbackController.addListener(landMediaView);
        playbackController.addListener(actionBarView);
    }

    /**
     * Returns the group member for the selected channel when the list is long enough, else null.
     * E.g. with 5 members on page 1, tile 0 maps to index 4 and is returned, and tile 1 maps to 5
     * and gives null.
     */
    public DeviceItem getCurrentDevice() {
        if (deviceItem.isGroup() && deviceItem.devices != null && deviceItem.devices.size() >
                currentIndex + multiCameraPosition * 4) {
            return deviceItem.devices.get(currentIndex + multiCameraPosition * 4);
        } else {
            return null;
        }
    }

    /**
     * Rebinds the shared views to a tile like switchChannel but also hands the player directly to
     * both media views. It notifies the page listener before updating the highlight, and does not
     * send the device-info update.
     */
    public void selectChannel(int mIndex) {
        this.currentIndex = mIndex;
        portMediaView.removeAllViews();
        portMediaView.bindDevice(playFragments[mIndex], playFragments[mIndex].getDevicePlayer(), mediaViewCallback);
        landMediaView.removeAllViews();
        landMediaView.bindDevice(playFragments[mIndex], playFragments[mIndex].getDevicePlayer(), mediaViewCallback);
        actionBarView.bindDevice(playFragments[mIndex], playFragments[mIndex].getDevicePlayer(), mediaViewCallback);
        if (null != pageChangeListener) {
            pageChangeListener.onPageSelected(mIndex);
        }
        // 取消其他播放view的选中状态
        for (int i = 0; i < playFragments.length; i++) {
            if (playFragments[i] != null)
                playFragments[i].setSelectedView(false);
        }
        if (playFragments[mIndex] != null) {
            playFragments[mIndex].setSelectedView(true);
        }

        portMediaView.setPlayer(playFragments[mIndex].getDevicePlayer());
        landMediaView.setPlayer(playFragments[mIndex].getDevicePlayer());
        updatePlayStatus();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        playbackController.onConfigChanged(newConfig);
        // Any orientation other than portrait, including undefined, is treated as landscape.
        boolean landscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT;
        applyOrientationLayout(landscape);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The keys match newInstance; missing ints fall back to page 0 and tile 0.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        multiCameraPosition = intFromArguments("extra_multi_camera_position", 0);
        currentIndex = intFromArguments("extra_current_index", 0);
        Logger.logDebugMessage("mInex = " + currentIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Listeners are cleared so the dispatcher holds no views after destruction; this needs
        // initPlayers to have created it.
        playbackController.clearListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-applies the current orientation each time the fragment starts, not only when a
        // configuration change is delivered.
        playbackController.onConfigChanged(getResources().getConfiguration());
        applyOrientationLayout(getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void bindViews() {
        // The tips and placeholder views must be found here before refreshTipsVisibility and
        // applyOrientationLayout touch them.
        portMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_port);
        landMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_land);
        actionBarView = (MultiCameraActionBarView) findView(R.id.camera_action_view);
        tipsView = findView(R.id.view_multi_screen_play_tips);
        tipsScrollView = findView(R.id.view_multi_screen_play_tips_scroll);

        yuvView1 = (YuvImgView) findView(R.id.yuv_placeholder_1);
        yuvView2 = (YuvImgView) findView(R.id.yuv_placeholder_2);
        yuvView3 = (YuvImgView) findView(R.id.yuv_placeholder_3);
        yuvView4 = (YuvImgView) findView(R.id.yuv_placeholder_4);

        refreshTipsVisibility();
    }

    @Override
    public boolean onBackPressed() {
        FragmentActivity activity = getActivity();
        // Back is consumed while the host activity reports its grid visible; any other host falls
        // through to the base handling.
        if (activity instanceof MultiCameraPlayActivity) {
            if (((MultiCameraPlayActivity) activity).isGridVisible()) {
                return true;
            }
        }
        return super.onBackPressed();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The layout must hold fl_play_1 to fl_play_4 and every view id that bindViews looks up.
        return inflater.inflate(R.layout.media_fragment_play_live_multi, container, false);
    }
}
