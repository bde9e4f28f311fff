package app.multicamera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import account.DeviceManager;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.playback2.CameraPlayLauncher;
import app.playback2.PlayerFragment;
import app.player.listener.PlayerEventDispatcher;
import app.prefs.DecodePrefs;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

import com.cydedex.R;
import com.cydedex.data.DevUpgradeIgnoreStore;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.media.view.CameraActionBarView;
import com.cydedex.ui.media.view.CameraCallingView;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.player.PlayStatusCodes;
import app.player.PlayStatusCodes.PlayStatus;
import app.player.PlayerCallback;

import static app.player.PlayStatusCodes.PlayStatus.*;

/**
 * Live view for single camera device
 * Live view is used to view a device's live data. Also can do some actions in the live view. e.g.
 * Pause, Resume, Watch video play back etc.
 */
@SuppressLint("ValidFragment")
public class LiveSingleFragment extends PlayerFragment implements PlayerCallback, CameraPlayView.SingleToMultiListener, CameraPlayView.DoubleTapListener, DeviceAccSetEngine.SetResultCallback {

  /** Dispatches player events to the attached views */
  private PlayerEventDispatcher viewController;

  /** Action bar view */
  private CameraActionBarView actionBarView;
  /** Use to show camera status */
  private CameraStatusView statusView;
  /** Controller view for portrait screen */
  private CameraLiveMediaView portMediaView;
  /** Controller view for landscape screen*/
  private CameraLiveMediaView landMediaView;

  /** Play view for single camera play. Refer {@link CameraPlayView} */
  private CameraPlayView cameraPlayView;
  /** Calling view, may be absent from the layout. */
  private CameraCallingView callingView;

  /** Use to process view when cloud free card is close to expire. */
  private CameraPlayFreeCloudExpiringView freeCloudExpiringView;

  /** Store firmware update device info for avoiding duplicate notice */
  private DevUpgradeIgnoreStore deviceStore;
  /** the list of devices which can be update */
  private List                    deviceList;
  final DeviceManager     deviceManager = DeviceManager.getInstance();

  private DeviceAccSetEngine accSetEngine = null;
  private boolean  needResume = false;

  /** Enumeration of player status. Refer {@link PlayStatusCodes.PlayStatus} */
  private PlayStatusCodes.PlayStatus playStatus;
  Dialog dialog;

  /** Media type of the player when it was created. */
  int streamType = 0;
  private int absoluteTime = -1;

  /**
   * Handle device info.
   *
   * @param errorCode Indicate error or success by the flag.
   * @param json JSON data.
   *
   */
  private void handleDeviceInfo(int errorCode, JSONObject json) {
    // On success the device-info JSON must carry a "data" array. A parse failure stops the player
    // and marks it failed, but the online, camera-on and shared-video checks below still run on
    // whatever device data is current.
    if (ErrorCodes.isSuccess(errorCode)) {
      try {
        if (deviceItem.isGroup()) {
          //if it's group, update all the items in the group
          JSONArray deviceJSONs = json.getJSONArray("data");
          for (int i = 0; i < deviceJSONs.length(); i++) {
            JSONObject deviceJSN = deviceJSONs.getJSONObject(i);
            // Only entries without a "gid" key are turned into devices and merged.
            if (!deviceJSN.has("gid")) updateDeviceInfo(DeviceItem.createFromJson(deviceJSN));
          }
        } else {
          // update a single device
          JSONObject deviceJSN = json.getJSONArray("data").getJSONObject(0);
          updateDeviceInfo(DeviceItem.createFromJson(deviceJSN));
        }
      } catch (JSONException e) {
        // fails because of the json array is not the desired
        stopDevicePlayer();
        setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FAILED);
      }

      // check if device is online
      DeviceItem deviceItem = getCurrentDevice();
      // Read after the merge, so these checks see the refreshed data. The first matching condition
      // wins: offline, then camera off, then shared video off.
      if (!deviceItem.isOnline()) {
        stopDevicePlayer();
        setPlayStatus(PlayStatus.STATUS_OFFLINE);
      } else {
        // check if device is on, if not, set player to stop
        if (!deviceItem.isDeviceon()) {
          stopDevicePlayer();
          setPlayStatus(PlayStatus.STATUS_CAMERA_OFF);
        } else {
          if (deviceItem.isSharedVideoOff()) {
            stopDevicePlayer();
            setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
          }
        }
      }

    } else if (ErrorCodes.isNetworkUnavailable(errorCode)) {
      stopDevicePlayer();
      setPlayStatus(PlayStatus.STATUS_NETWORK_UNAVAILABLE);

    } else {
      stopDevicePlayer();
      setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_PLAY_FAILED);
    }
    // update from network, the deviceItem may vary and needed to be refreshed.
    setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_UPDATE_DEV_INFO);
  }

  /**
   * Control the player status. Check if status need to be hided. Here still need some judgments,
   * can not judge only by newStatus.
   *
   * @param newStatus new player status.
   *
   * @return 'true' to hide the player status. Otherwise 'false'.
   */
  private boolean shouldSkipStatus(PlayStatus newStatus) {

    Logger.logDebugMessage("mOldStatus = " + playStatus + " -- newStatus = " + newStatus + " -- network = " + DecodePrefs.getDecodeBoolean("key_network_available", false));
    // Pause, resume and timeout are dropped while a blocking status is shown, so they cannot
    // replace it. A network-unavailable status only blocks them while "key_network_available"
    // reads false.
    if (newStatus == STATUS_PAUSE_PLAYING || newStatus == STATUS_RESUME_PLAYING || newStatus == STATUS_CONNECTED_TIME_OUT) {
      if (playStatus == STATUS_CAMERA_OFF || playStatus == STATUS_PERMISSION_LIMITED || playStatus == STATUS_OFFLINE || playStatus == STATUS_CAMERA_OPEN_FAILED) {
        return true;
      } else if (playStatus == STATUS_NETWORK_UNAVAILABLE && !DecodePrefs.getDecodeBoolean("key_network_available", false)) {
        return true;
      }
    }

    // PERMISSION_LIMITED is sent to the views and stored here. Returning true keeps setPlayStatus
    // from sending it a second time and from running its switch.
    if (newStatus == STATUS_PERMISSION_LIMITED) {
      viewController.onStatusChanged(newStatus);
      playStatus = newStatus;
      return true;
    } else if (playStatus == STATUS_PERMISSION_LIMITED && newStatus != STATUS_REFRESH_DEV_INFO) {
      return true;
    }
    // playStatus only changes when a status passes; dropped statuses leave the old one in place.
    playStatus = newStatus;
    return false;
  }

  /**
   * Looks for a device of the upgrade list that belongs to the current device.
   *
   * @param reportId whether the current device has to match as well.
   */
  @SuppressWarnings("unchecked")
  private void updateDeviceSelection(boolean reportId) {
    //current selected device is NVR and still in the list
    if (deviceItem.isNvr()) {
      // deviceList is cast unchecked and must hold only DeviceItem entries. An NVR that is still
      // listed and not ignored stops the search here.
      for (DeviceItem temp : (List<DeviceItem>) deviceList) {
        if (temp.physical_id.equals(deviceItem.physical_id) && !deviceStore.isIgnored(temp.physical_id)) {
          return;
        }
      }
    }
    boolean bRemain = false;
    // An entry counts only if its physical_id belongs to the current device (group member or NVR
    // accessory) and is not in the ignore store.
    for (DeviceItem temp : (List<DeviceItem>) deviceList) {
      if (deviceItem.isGroup()) {
        List<DeviceItem> devices = deviceItem.devices;

        // With reportId set, a first pass prefers the entry that is the currently selected device.
        if (reportId) {
          boolean bFound = false;
          for (int i = 0; i < devices.size(); i++) {
            if (temp.physical_id.equals(devices.get(i).physical_id) && !deviceStore.isIgnored(temp.physical_id)) {
              // matched physical item
              if (temp.physical_id.equals(getCurrentDevice().physical_id)) {
                bFound = true;
                break;
              }
            }
          }

          if (bFound) {
            // has matched current item
            bRemain = true;
            break;
          }
        }

        for (int i = 0; i < devices.size(); i++) {
          if (temp.physical_id.equals(devices.get(i).physical_id) && !deviceStore.isIgnored(temp.physical_id)) {
            // matched physical item
            if (reportId) {
              if (temp.physical_id.equals(getCurrentDevice().physical_id)) {
                bRemain = true;
                break;
              }
            } else {
              bRemain = true;
              break;
            }
          }
        }
        if (bRemain) break;
      } else if (deviceItem.type() == 1 && deviceItem.passive_device != null) {
        ArrayList<AccessItem> passive_list = deviceItem.passive_device;
        if (reportId) {
          // prefer to select current device
          boolean bFound = false;
          for (int i = 0; i < passive_list.size(); i++) {
            if (temp.physical_id.equals(passive_list.get(i).physical_id) && !deviceStore.isIgnored(temp.physical_id)) {
              //current selected device is the one which needed to upgrade the firmware
              if (temp.physical_id.equals(getCurrentDevice().physical_id)) {
                bFound = true;
                break;
              }
            }
          }

          if (bFound) {
            bRemain = true;
            break;
          }
        }
        // current selected device is not match the upgrade firmware device
        for (int i = 0; i < passive_list.size(); i++) {
          if (temp.physical_id.equals(passive_list.get(i).physical_id) && !deviceStore.isIgnored(temp.physical_id)) {
            bRemain = true;
            break;
          }
        }
        if (bRemain) break;
      } else if (temp.physical_id.equals(deviceItem.physical_id)) {
        deviceStore.isIgnored(temp.physical_id);
      }
    }
  }

  /**
   * Control the player.
   *
   * @param newStatus updated status
   */
  private void handleStatusMessage(PlayStatusCodes.PlayStatus newStatus) {
    // Blocking statuses ask for a device refresh, network loss opens the system Wi-Fi settings,
    // and any other status starts playback.
    switch (newStatus) {
      case STATUS_PERMISSION_LIMITED:
      case STATUS_OFFLINE:
      case STATUS_CAMERA_OFF:
        setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
        break;
      case STATUS_NETWORK_UNAVAILABLE:
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        break;
      default:
        setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
        break;
    }
  }

  /**
   * Create a new instance of our fragment.
   *
   * @param deviceItem Item that need to be played.
   * @param channelIndex the current channel of the NVR which will be played.
   * @return The new instance of LiveSingleFragment.
   */
  public static LiveSingleFragment newInstance(DeviceItem deviceItem, int channelIndex) {
    // create a new instance
    LiveSingleFragment newFragment = new LiveSingleFragment();

    // set item information
    Bundle bundle = new Bundle();
    // channelIndex is boxed to an Integer, so createPlayer can read it back with getInt.
    bundle.putSerializable("device_item", deviceItem);
    bundle.putSerializable("dev_channel", channelIndex);
    newFragment.setArguments(bundle);

    return newFragment;
  }

  /**
   * Requests the device versions and updates the upgrade list.
   * @return the result of the request.
   */
  private boolean loadDeviceList() {
    if (deviceManager != null) {
      // A non-empty result replaces deviceList wholesale and re-runs the selection, preferring the
      // current device.
      return deviceManager.uploadDeviceVersions(deviceItem, true, new DeviceManager.ResultListCallback() {

        @Override
        public void onResult(int errorCode, List list) {
          if (ErrorCodes.isSuccess(errorCode)) {
            if (!CommonUtils.isListEmpty(list)) {
              if (list.size() > 0) {
                deviceList = list;
                updateDeviceSelection(true);
              }
            }
          }
        }
      });
    }
    // Always returns false, whether or not the request was sent.
    return false;
  }

  /**
   * Open the activity to upgrade the firmware.
   *
   * @param deviceItem the device which is selected.
   */
  final void openUpdateActivity(DeviceItem deviceItem) {
    Intent intent = new Intent(context, UpdateDeviceActivity.class);
    intent.putExtra("device_item", deviceItem);
    startActivity(intent);
  }

  /** Open the player device. */
  private void openCamera() {
    // "Opening" is shown before the turn-on request returns.
    setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OPENING);
    if (deviceManager != null) {
      deviceManager.turnOn(getCurrentDevice(), new MomentCallbacks.ResultListener() {

        @Override
        public void onResult(int errorCode) {
          if (ErrorCodes.isSuccess(errorCode)) {
            // On success the local copy is marked on and online, so later checks pass without
            // fetching the device again. Playback only restarts for play type 0.
            getCurrentDevice().device_on = 1;
            getCurrentDevice().device_status = 1;
            if (isLive()) {
              startPlay(channelIndex);
            }
          } else {
            // CAMERA_OPEN_FAILED then blocks later pause, resume and timeout statuses (see
            // shouldSkipStatus).
            setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_CAMERA_OPEN_FAILED);
            AppUtils.showShortToastRes(R.string.tip_play_failed_on_camera);
          }
        }
      });
    }
  }

  /**
   * Show dialog for user to upgrade the firmware.
   *
   * @param deviceItem the device which can be upgrade.
   */
  private void showUpgradeDialog(final DeviceItem deviceItem) {
    // Does nothing once detached.
    if (!isAttached()) return;

    dialog = DialogUtils.showForceUpgradeWithCancelDialog(context, deviceItem, false, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The null check makes a repeated cancel click do nothing after the first dismiss.
        if (LiveSingleFragment.this.dialog != null) {
          LiveSingleFragment.this.dialog.dismiss();
          LiveSingleFragment.this.dialog = null;

          // add to ignored list if click ignore upgrade button
          deviceStore.addIgnored(deviceItem.physical_id);
          if (deviceList != null) {
            if (deviceList.size() > 0) {
              for (int i = 0; i < deviceList.size(); i++) {
                if (((DeviceItem) deviceList.get(i)).physical_id.equals(deviceItem.physical_id)) {
                  deviceList.remove(i);
                  break;
                }
              }
            }
          }
          if (!CommonUtils.isListEmpty(deviceList)) {
            updateDeviceSelection(false);
          }
        }
      }
    }, new SingleUpgradeClickListener(this, deviceItem));
  }

  /**
   * Show dialog for user to update the firmware force. User has no choice to cancel.
   * @param deviceItem the device to be upgraded.
   */
  private void showForceUpgradeDialog(final DeviceItem deviceItem) {
    // Keeps a second dialog from stacking over one already shown. This dialog has no cancel
    // button.
    if (dialog != null && dialog.isShowing()) {
      // current popwindow showing
      return;
    }

    dialog = DialogUtils.showForceUpgradeDialog(context, deviceItem, false, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        DeviceManager.getInstance().startUpgrade(deviceItem, new MomentCallbacks.ResultListener() {

          @Override
          public void onResult(int errorCode) {
            if (ErrorCodes.isSuccess(errorCode)) {
              // start upgrading
              LiveSingleFragment.this.dialog.dismiss();
              LiveSingleFragment.this.dialog = null;
              Intent intent = new Intent(context, UpdateDeviceActivity.class);
              intent.putExtra("device_item", deviceItem);
              startActivity(intent);
            } else {
              AppUtils.showShortToast(ErrorCodes.getErrorMessage(errorCode));
            }
          }
        });
      }
    });
  }

  /**
   * Reports all devices versions and offers an upgrade for the current device.
   */
  public void loadDevices() {
    // Does nothing without a current device.
    final DeviceItem currentDevice = getCurrentDevice();
    if (currentDevice == null) return;
    DeviceManager.getInstance().reportAllVersions(new DeviceManager.ResultListCallback() {

      @SuppressWarnings("unchecked")
      @Override
      public void onResult(int errorCode, List list) {
        if (ErrorCodes.isSuccess(errorCode) && !CommonUtils.isListEmpty(list)) {
          List<DeviceItem> items = (List<DeviceItem>) list;
          for (DeviceItem item : items) {
            // Only entries with the current device's physical_id are considered.
            if (!currentDevice.physical_id.contentEquals(item.physical_id)) continue;
            // An offline match ends the whole scan, so no dialog is shown for it.
            if (!item.isOnline()) return;

            if (item.isForceUpgrade()) {
              showForceUpgradeDialog(item);
            } else {
              showUpgradeDialog(item);
            }
          }
        }
      }
    });
  }

  /**
   * set the absolute playing time information of one channel in view.
   *
   * @param current current time stamp in the absolute video progress bar
   */
  @Override
  public void OnAbsoluteTime(final int current) {
    super.OnAbsoluteTime(current);
    // Absolute time is only forwarded when the player was created with media type 2. Repeats of
    // the last value are not posted. absoluteTime starts at -1, so the first other value always
    // gets through.
    if (streamType == 2) {
      if (current != absoluteTime) {
        LiveSingleFragment.this.absoluteTime = current;
        if (cameraPlayView != null) {
          cameraPlayView.setAbsoluteTime(current);
        }
      }
    }
  }

  /**
   * Process video frame information.
   *
   * @param vdata video frame data.
   * @param sps sps frame info.
   * @param pps pps frame info.
   * @param nFpsFlag fps flag.
   */
  @Override
  public void onVideoFrame(byte[] vdata, byte[] sps, byte[] pps, int nFpsFlag) {
    super.onVideoFrame(vdata, sps, pps, nFpsFlag);
    // nFpsFlag is passed to the play view as the recording seconds.
    if (cameraPlayView != null) cameraPlayView.setRecordSeconds(nFpsFlag);
  }

  /** Stop replay. */
  @Override
  public void stopPlayback() {
    // Views are released before the base class stops playback.
    viewController.onRelease();
    super.stopPlayback();
  }

  /**
   * Control the view on state change.
   *
   * @param where operation type.
   * @param state state flag.
   */
  @Override
  public void onPlayInfo(int where, int state) {
    // Ignored while detached or before setupController has created the dispatcher.
    if (isAttached() && viewController != null) viewController.onFlagState(where, state);
  }

  /**
   * Handle operation failure or success.
   *
   * @param where Different operation.
   * @param ok success or fail.
   * @param message error information. If failed, then need to know why, this message will help.
   */
  @Override
  public void onPlayEvent(int where, boolean ok, String message) {
    if (!isAttached()) return;
    if (viewController != null) viewController.onResult(where, ok, message);
    switch (where) {
      case 1:
        if (!ok) {
          // A message matching "Device is offline" (any case) means offline. Any other failure,
          // including a null or empty message, becomes a connection timeout, which
          // shouldSkipStatus may drop.
          if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Device is offline")) {
            setPlayStatus(PlayStatus.STATUS_OFFLINE);
          } else {
            setPlayStatus(PlayStatus.STATUS_CONNECTED_TIME_OUT);
          }
        }
        break;
      case 33:
        if (!ok) {
          if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Device is offline")) {
            setPlayStatus(PlayStatus.STATUS_OFFLINE);
          } else {
            setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_CONNECTED_TIME_OUT);
          }
        }
        break;
      // Codes 2 and 16 only change the status when ok is true.
      case 2:
        if (ok) {
          setPlayStatus(PlayStatus.STATUS_STOP_PLAYING);
        }
        break;
      case 16:
        if (ok) {
          setPlayStatus(PlayStatus.STATUS_DO_PLAYING);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onMessage(int msg, Message message) {
    // Views see every message before it is handled here.
    if (viewController != null) viewController.onItem(msg, message);
    switch (msg) {
      default:
        break;
      // Relaunches live view (mode 0) for the same device and channel.
      case 16777216:
        CameraPlayLauncher.launch(getActivity(), deviceItem, channelIndex, 0, 0L);
        break;
      case 1:
        Intent intent = new Intent(context, ShareDeviceActivity.class);
        intent.putExtra("extra_device_id", deviceItem.physical_id);
        startActivity(intent);
        break;
      case 8:
        if (orientationListener != null) {
          orientationListener.toggleOrientation();
        }
        break;
      case 4:
        Logger.logDebugMessage("--ITEM_STREAM--");
        DevicePlayer player = (DevicePlayer) getPlayer();
        // For an SbellPlayer the stream is switched on its sub-player.
        if (player instanceof SbellPlayer) {
          player = ((SbellPlayer) player).getSubPlayer();
        }
        if (player != null) {
          // Devices with extend flag 24 pause and restart on the other codec: media type 2
          // restarts as H264, anything else as H265.
          if (deviceItem.isExtendValid(24, false)) {
            setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
            if (player.getMediaType() == 2) {
              if (cameraPlayView != null) cameraPlayView.hideAbsoluteTime();
              Logger.logDebugMessage("-----STREAM_TYPE_HD----");
              setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY_H264);
            } else {
              Logger.logDebugMessage("-----STREAM_TYPE_LD----");
              setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY_H265);
            }
          } else {
            // Other devices cycle streams: any type other than 2 moves to 2. From 2, type 1
            // devices go to 0, and others go to 1 if full-screen play is supported, otherwise 0.
            if (player.getMediaType() != 2) {
              player.changeStreamType(2);
            } else {
              if (cameraPlayView != null) cameraPlayView.hideAbsoluteTime();
              if (deviceItem.type() == 1) {
                player.changeStreamType(0);
              } else {
                if (deviceItem.type() != 1) {
                  if (getCurrentDevice().isSupportFullScreenPlay()) {
                    player.changeStreamType(1);
                  } else {
                    player.changeStreamType(0);
                  }
                }
              }
            }
            setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_CHANGE_STREAM);
          }
        }
        break;
      case 2:
        togglePause();
        break;
      case 1048576:
        // Local record playback (mode 2) wins over cloud playback (mode 1). If neither is allowed,
        // nothing happens.
        if (canPlaybackRecord()) {
          CameraPlayLauncher.launch(getActivity(), deviceItem, channelIndex, 2, 0L);
          getActivity().finish();
        } else if (canUseCloudRecord()) {
          CameraPlayLauncher.launch(getActivity(), deviceItem, channelIndex, 1, 0L);
          getActivity().finish();
        }
        break;
      case 32:
        openCamera();
        break;
      case 524288:
        // Needs a non-null message whose obj is a PlayStatus. onMessageCode passes null, so this
        // code must come straight through onMessage.
        PlayStatus newStatus = (PlayStatus) message.obj;
        handleStatusMessage(newStatus);
        break;
    }
  }

  @Override
  protected VideoPlayer createPlayer(Bundle bundle) {
    // Saved state takes precedence over the arguments. Without either, channelIndex keeps its
    // current value.
    if (bundle != null) {
      channelIndex = bundle.getInt("dev_channel");
    } else if (getArguments() != null) {
      channelIndex = getArguments().getInt("dev_channel", channelIndex);
    }

    DevicePlayer player;
    switch (deviceItem.type()) {
      case 1:
        // For type 1, the child device on the channel is played as its own device on channel 0.
        // Only if there is none is the parent opened on channelIndex.
        DeviceItem access = getNvrChildDevice(channelIndex);
        if (access != null) {
          player = new DevicePlayer(access, 0, 0);
        } else {
          player = new DevicePlayer(deviceItem, 0, channelIndex);
        }
        break;
      case 30:
        player = new DevicePlayer(deviceItem, 0, channelIndex);
        // Type 30 also gets an accessory engine; it is sent a channel operation in onStop and
        // destroyed in onDestroy.
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        accSetEngine.setCallback(this);
        break;
      case 65535:
        player = new DevicePlayer(getCurrentDevice(), 0, 0);
        break;
      default:
        player = new DevicePlayer(deviceItem, 0, 0);
        break;
    }

    // Views get the player before any status is set.
    if (viewController != null) viewController.onPlayerAttached(player);
    // Captured once here; OnAbsoluteTime relies on it, not on later stream changes.
    streamType = player.getMediaType();
    return player;
  }

  @Override
  protected void initData(Bundle instanceState) {
    deviceStore = DevUpgradeIgnoreStore.getInstance();

    // All listeners must be registered before STATUS_INITIAL, or views added later would miss it.
    // The play and calling views are added only when the layout has them.
    viewController = new PlayerEventDispatcher();
    viewController.addListener(freeCloudExpiringView);
    viewController.addListener(actionBarView);
    viewController.addListener(statusView);
    viewController.addListener(portMediaView);
    viewController.addListener(landMediaView);
    if (cameraPlayView != null) {
      viewController.addListener(cameraPlayView);
    }

    if (callingView != null) {
      viewController.addListener(callingView);
    }

    viewController.onPlayerEvent(this, (DevicePlayer) getPlayer(), this);
    setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_INITIAL);

    ((YuvPlayView) playView).IsSingleCamera(true);
  }

  @Override
  public void onDeviceReady() {}

  /**
   * Control view on screen status change.
   *
   * @param newConfig Current activity configuration information.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    viewController.onConfigChanged(newConfig);
  }

  @Override
  public void onDestroy() {
    // Cleared first, so statuses raised during teardown reach no views. accSetEngine is nulled so
    // it is not used again.
    viewController.clearListeners();

    if (playView instanceof YuvPlayView) {
      ((YuvPlayView) playView).releaseSensor();
    }

    if (accSetEngine != null) {
      accSetEngine.destroy();
      accSetEngine = null;
    }
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    super.onDestroy();
  }

  /**
   * Implicitly show the player is pause when app is pause by other activity.
   */
  @Override
  public void onPause() {
    super.onPause();
    // Stops the player through the pause status. This is dropped while a blocking status is shown.
    setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_PAUSE_PLAYING);
  }

  /**
   * Implicitly show the player is resume when app is back from other activity.
   */
  @Override
  public void onResume() {
    super.onResume();
    // needResume only becomes true after a REFRESH_DEV_INFO, so the first resume, and any resume
    // while offline, refreshes instead.
    if (needResume && !isDeviceOffline()) {
      setPlayStatus(PlayStatus.STATUS_RESUME_PLAYING);
    } else {
      setPlayStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
    }
  }

  /**
   * Show current screen configuration.
   */
  @Override
  public void onStart() {
    super.onStart();
    // Views lay out for the orientation in effect at start.
    viewController.onConfigChanged(getResources().getConfiguration());
  }

  /**
   * Notifies the accessory engine of the current channel when the fragment stops.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (accSetEngine != null) {
      // The engine only exists for type 30 devices.
      accSetEngine.sendChannelOperation(3, channelIndex);
    }
  }

  @Override
  protected void bindViews() {
    freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findView(R.id.camera_play_free_cloud_expiring_view);
    portMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_port);
    landMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_land);
    actionBarView = (CameraActionBarView) findView(R.id.camera_action_view);
    statusView = (CameraStatusView) findView(R.id.status_view);

    // The layout must contain camera_play_view; it is used without a null check here, in
    // createPlayView and in startPlay. camera_calling_view may be absent.
    cameraPlayView = (CameraPlayView) findView(R.id.camera_play_view);
    callingView = (CameraCallingView) findView(R.id.camera_calling_view);

    cameraPlayView.setSingleScreen(true, this);
    cameraPlayView.setFlSelectedViewDoubleTapListener(this);
  }

  @Override
  protected AbsPlayView createPlayView(View contentView) {
    return cameraPlayView.getPlayView();
  }

  /**
   * Whether single screen or multi-screens. Single screen here.
   */
  @Override
  protected boolean isBindEventBusHere() {
    return true;
  }

  @Override
  public void onMessageCode(int type) {
    onMessage(type, null);
  }

  @Override
  public void onSingleToMultiClick() {
    CameraPlayLauncher.launch(getActivity(), deviceItem, channelIndex, 0, 0L);
  }

  /**
   * Receives audio data and passes it to the media views.
   */
  @Override
  public void onData(byte[] audio_data, int nLength) {
    super.onData(audio_data, nLength);
    // Both orientation views get the audio, whichever is visible.
    portMediaView.setAudioPlayData(audio_data, nLength);
    landMediaView.setAudioPlayData(audio_data, nLength);
  }

  /**
   * Set player status. Confirm if need to hide current status.
   *
   * @param newStatus The status which need to be set.
   */
  public void setPlayStatus(PlayStatusCodes.PlayStatus newStatus) {
    // Skipped statuses reach neither the views nor the switch. Views are told before the status
    // acts.
    if (shouldSkipStatus(newStatus)) return;
    if (viewController != null) {
      viewController.onStatusChanged(newStatus);
    }

    switch (newStatus) {
      case STATUS_START_PLAY_H264:
        Logger.logDebugMessage("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);
        // 0x01 selects H264 and 0x02 selects H265 in startPlayForStream.
        startPlayForStream(channelIndex, 0x01);
        break;
      // play and set the H265 status
      case STATUS_START_PLAY_H265:
        Logger.logDebugMessage("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);
        startPlayForStream(channelIndex, 0x02);
        break;
      // start playing
      case STATUS_START_PLAY:
        // Start and resume take the H265 path for devices with extend flag 24.
        if (deviceItem.isExtendValid(24, false)) {
          startPlayForStream(channelIndex, 0x02);
        } else {
          startPlay(channelIndex);
        }
        break;
      case STATUS_PAUSE_PLAYING:
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
          player.stopPlay();
        }
        break;
      case STATUS_RESUME_PLAYING:
        if (deviceItem.isExtendValid(24, false)) {
          startPlayForStream(channelIndex, 0x02);
        } else {
          startPlay(channelIndex);
        }
        break;
      case STATUS_REFRESH_DEV_INFO:
        // Lets the next onResume resume rather than refresh. REFRESH_DEV_INFO is already stored as
        // playStatus, so the START_PLAY below passes even after a permission limit.
        needResume = true;
        setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
        // Groups and NVRs always reload the upgrade list, and also fetch device info if on the new
        // platform. Other devices fetch device info if on the new platform, otherwise reload the
        // list.
        if (deviceItem.isGroup() || deviceItem.isNvr()) {
          loadDeviceList();
          final DeviceItem currentDevice = getCurrentDevice();
          if (currentDevice.isNewPlatformDevice()) {
            DeviceApi.getDeviceListByIds(currentDevice.physical_id, new HttpRequestManager.OnHttpResultListener() {

              @Override
              public void onHttpResult(int errorCode, JSONObject json) {
                handleDeviceInfo(errorCode, json);
              }
            });
          }
        } else {
          DeviceItem currentDevice = getCurrentDevice();
          if (currentDevice.isNewPlatformDevice()) {
            DeviceApi.getDeviceListByIds(currentDevice.physical_id, new HttpRequestManager.OnHttpResultListener() {

              @Override
              public void onHttpResult(int errorCode, JSONObject json) {
                handleDeviceInfo(errorCode, json);
              }
            });
          } else {
            loadDeviceList();
          }
        }
        break;
    }
  }

  /**
   * Reopen the player when error occurs.
   */
  @Override
  public void onDoubleTap() {
    CameraPlayLauncher.launch(getActivity(), deviceItem, channelIndex, 0, 0L);
  }

  @Override
  public boolean onBackPressed() {
    return super.onBackPressed();
  }

  @Override
  public void onError(int sub, String errMsg) {
    // Errors after detach are ignored.
    if (!isAttached()) return;
    if (viewController != null) {
      viewController.onError(sub, errMsg);
    }
  }

  /**
   * Determine whether the current device may be played.
   *
   * @return Boolean. 'True' if the device may be played. Others 'false'
   */
  public boolean checkPermission() {
    // A missing device is treated as playable. An owner can always play.
    if (deviceItem == null) return true;
    if (deviceItem.isOwned()) return true;

    int result = 0;
    // An NVR is checked as a whole; other devices are checked on the current device, such as a
    // group member.
    if (deviceItem.isNvr()) {
      result = checkItemPermission(deviceItem);
    } else {
      result = checkItemPermission(getCurrentDevice());
    }
    if (result == 0) {
      return false;
    }
    return true;
  }

  /**
   * Check if current device can be operated by limit.
   *
   * @param item the device which need to be checked.
   * @return int, '1' means it can be operated and '0' not.
   */
  public int checkItemPermission(DeviceItem item) {
    // Side effect: a shared device without "rb" permission sets PERMISSION_LIMITED, which then
    // blocks most statuses.
    if (!item.isOwned()) {
      if (!item.hasPermission("rb")) {
        // no permission
        setPlayStatus(PlayStatusCodes.PlayStatus.STATUS_PERMISSION_LIMITED);
        return 0;
      }
    }
    return 1;
  }

  @Override
  protected View createContentView(LayoutInflater inflater, ViewGroup container) {
    // The upgrade check starts before the view exists. Only the optional dialog checks isAttached.
    loadDevices();
    return inflater.inflate(R.layout.media_fragment_play_live_single, container, false);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onEventMessage(EventMessage msg) {
    switch (msg.what) {
      case 311:
        // Code 311: dismiss any upgrade dialog, drop the device in msg.obj (a DeviceItem) from
        // deviceList, then start play.
        if (dialog != null) {
          dialog.dismiss();
          dialog = null;
        }
        if (deviceList != null && deviceList.size() > 0) {
          DeviceItem item = (DeviceItem) msg.obj;
          for (int i = 0; i < deviceList.size(); i++) {
            if (((DeviceItem) deviceList.get(i)).physical_id.equals(item.physical_id)) {
              deviceList.remove(i);
              break;
            }
          }
        }
        refreshAfterChange(PlayStatusCodes.PlayStatus.STATUS_START_PLAY);
        break;
      // Code 310 does the same and also marks the device ignored, but only when deviceList is
      // non-empty. The new version data is copied onto the stored device, and bit 0x40000000L is
      // set in device_supply_capacity before saving.
      case 310:
        if (dialog != null) {
          dialog.dismiss();
          dialog = null;
        }
        if (deviceList != null) {
          if (deviceList.size() > 0) {
            DeviceItem item = (DeviceItem) msg.obj;
            for (int i = 0; i < deviceList.size(); i++) {
              if (((DeviceItem) deviceList.get(i)).physical_id.equals(item.physical_id)) {
                deviceList.remove(i);
                deviceStore.addIgnored(item.physical_id);
                break;
              }
            }
            if (deviceItem.isGroup()) {
              for (int i = 0; i < deviceItem.devices.size(); i++) {
                DeviceItem deviceUnit = deviceItem.devices.get(i);
                if (!deviceUnit.physical_id.equals(item.physical_id)) continue;

                deviceUnit.last_version = item.last_version;
                deviceUnit.update_url = item.update_url;
                deviceUnit.update_state = item.update_state;
                deviceUnit.silence_upgrade = item.silence_upgrade;
                deviceUnit.device_supply_capacity |= 0x40000000L;
                if (deviceManager != null) deviceManager.saveDevice(deviceUnit, -1, null);
                break;
              }
              refreshAfterChange(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
            } else if (deviceItem.isNvr()) {
              if (deviceItem.physical_id.equals(item.physical_id)) {
                deviceItem.last_version = item.last_version;
                deviceItem.update_url = item.update_url;
                deviceItem.update_state = item.update_state;
                deviceItem.silence_upgrade = item.silence_upgrade;
                deviceItem.device_supply_capacity |= 0x40000000L;
                if (deviceManager != null) deviceManager.saveDevice(deviceItem, -1, null);
              } else {
                if (deviceItem.passive_device != null) {
                  ArrayList<AccessItem> access_list = deviceItem.passive_device;
                  for (AccessItem accessItem : access_list) {
                    if (!accessItem.physical_id.equals(item.physical_id)) continue;
                    if (deviceManager != null) {
                      // The accessory is loaded and saved asynchronously, so the refresh below may
                      // run before the save.
                      deviceManager.getDeviceAsync(accessItem.physical_id, new DeviceManager.DeviceItemCallback() {

                        @Override
                        public void onDevice(DeviceItem temp_item) {
                          if (temp_item != null) {
                            temp_item.last_version = item.last_version;
                            temp_item.update_url = item.update_url;
                            temp_item.update_state = item.update_state;
                            temp_item.silence_upgrade = item.silence_upgrade;
                            temp_item.device_supply_capacity |= 0x40000000L;
                            deviceManager.saveDevice(temp_item, -1, null);
                          }
                        }
                      });
                    }
                    break;
                  }
                }
              }
              refreshAfterChange(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
            } else {
              if (deviceManager != null) {
                deviceManager.getDeviceAsync(deviceItem.physical_id, new DeviceManager.DeviceItemCallback() {

                  @Override
                  public void onDevice(DeviceItem item) {
                    if (item != null) {
                      // Replaces the fragment's device with the loaded copy. The refresh runs even
                      // if none was found.
                      deviceItem = item;
                      deviceItem.device_supply_capacity |= 0x40000000L;
                      deviceManager.saveDevice(deviceItem, -1, null);
                    }
                    refreshAfterChange(PlayStatusCodes.PlayStatus.STATUS_REFRESH_DEV_INFO);
                  }
                });
              }
            }
          }
        }
        break;
    }
  }

  private void startPlay(int channel) {

    Logger.logDebug();

    // May set PERMISSION_LIMITED and return before any channel switch.
    if (!checkPermission()) return;

    // The view and channel are switched before the player is read, so the player below belongs to
    // the new channel.
    cameraPlayView.onChannelChanged(channel);
    switchChannel(channel);
    DevicePlayer player = (DevicePlayer) getPlayer();
    if (player == null) return;

    int mediaType = player.getMediaType();

    Logger.logDebugMessage("---------startPlay-----mediaType:" + mediaType);
    Logger.logDebugMessage("---------startPlay----device type:" + deviceItem.type());
    // With a known media type: 0 upgrades to 1 when full-screen play is supported, 1 drops to 0
    // unless full-screen is supported and the device is not type 1, and other types are kept.
    if (mediaType != -1) {
      switch (mediaType) {
        case 0:
          if (getCurrentDevice().isSupportFullScreenPlay()) {
            player.startLive(1);
          } else {
            player.startLive(mediaType);
          }
          break;
        case 1:
          if (getCurrentDevice().isSupportFullScreenPlay() && deviceItem.type() != 1) {
            player.startLive(mediaType);
          } else { // LD
            player.startLive(0);
          }
          break;
        default:
          player.startLive(mediaType);
          break;
      }
      return;
    }

    // A media type of -1 falls back to the device type: type 1 gets 0; others get 1 with
    // full-screen support, else 0.
    switch (deviceItem.type()) {
      case 1: {
        Logger.logDebugMessage("-------DEV_TYPE_Nvr---LD-");
        player.startLive(0);
      }
      break;
      default: {
        if (deviceItem.type() != 1) {
          if (getCurrentDevice().isSupportFullScreenPlay()) {
            player.startLive(1);
          } else {
            player.startLive(0);
          }
        }
      }
      break;
    }
  }

  /**
   * Start player according to the H264/H265 stream.
   *
   * @param channel the current showing video channel.
   * @param streamType H264 or H265 stream type.
   */
  private void startPlayForStream(int channel, int streamType) {

    Logger.logDebug();

    if (!checkPermission()) return;

    cameraPlayView.onChannelChanged(channel);
    switchChannelWithType(channel, streamType);
    DevicePlayer player = (DevicePlayer) getPlayer();
    if (player == null) return;

    int mediaType = player.getMediaType();

    Logger.logDebugMessage("---------startPlay-----mediaType:" + mediaType);
    Logger.logDebugMessage("---------startPlay----device type:" + deviceItem.type());
    // With a known media type, 0 starts as 2 and anything else as 0; the requested codec is not
    // used in this case.
    if (mediaType != -1) {
      if (mediaType == 0) {
        player.startLive(2);
      } else {
        player.startLive(0);
      }
      return;
    }

    // A media type of -1 falls back to the device type. Type 1, and devices with extend flag 24,
    // map 0x01 to 0 and anything else to 2. Type 30 always gets 2. Other devices choose by
    // full-screen support.
    switch (deviceItem.type()) {
      case 1:
        if (streamType == 0x01) {
          Logger.logDebugMessage("---------DEV_TYPE_Nvr-----h264");
          player.startLive(0);
        } else {
          Logger.logDebugMessage("---------DEV_TYPE_Nvr-----h265");
          player.startLive(2);
        }
        break;
      case 30:
        player.startLive(2);
        break;
      default:
        if (deviceItem.type() != 1) {
          Logger.logDebugMessage("-------not--DEV_TYPE_Nvr-----");
          DeviceItem device = getCurrentDevice();
          if (deviceItem.isExtendValid(24, false)) {
            Logger.logDebug();

            if (streamType == 0x01) {
              player.startLive(0);
            } else {
              player.startLive(2);
            }

          } else {
            if (device.isSupportFullScreenPlay()) {
              player.startLive(1);
            } else {
              player.startLive(0);
            }
          }
        }
        break;
    }
  }

  /**
   * Stop current player from initializing or playing.
   */
  private void stopDevicePlayer() {
    // Safe to call before a player exists.
    DevicePlayer player = (DevicePlayer) getPlayer();
    if (player != null) {
      player.stopPlay();
    }
  }

  /**
   * Control the player by status. Refresh the player, stop it and then do some works.
   *
   * @param status Status to accomplish. Refer {@link PlayStatusCodes.PlayStatus}
   */
  private void refreshAfterChange(PlayStatus status) {
    // A non-empty upgrade list only re-runs the selection; the player is reset and the status set
    // only when the list is empty.
    if (!CommonUtils.isListEmpty(deviceList)) {
      updateDeviceSelection(false);
    } else {
      resetPlayer(getPlayType(), channelIndex);
      setPlayStatus(status);
    }
  }

  /** The accessory engine's replies go the way of the player's events. */
  @Override
  public void onSetResult(int op, boolean result, String data) {
    onPlayEvent(op, result, data);
  }
}
