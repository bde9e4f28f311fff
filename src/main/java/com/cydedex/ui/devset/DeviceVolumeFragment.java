/*
 * Lets the user set a device's volume and, where the device supports it, talk to the device
 * through a player chosen by device type. loadVolume fetches the volume once from initViews, and
 * each seek-bar change writes it back, either as a hub update or as a single device option. Talk
 * runs in two stages: a press calls startTalk on the player, and only when onPlayEvent later
 * reports code 8 success while talking is still true does startTalkRecording stream microphone
 * data to that player. onTalkReleased is the shared teardown, reached from the button, from play
 * events, from updateTalkState and from onDestroy.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.common.AnimationFrames;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DbellPlayer;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.support.widget.SeekBarView;
import com.cydedex.support.widget.playview.AbsPlayView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.playback2.PlayerFragment;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.PermissionHelper;
import app.util2.ViewAnimations;
import audio.AudioRecorder;

/**
 * Device volume setting and talkback control.
 */
@SuppressLint("ValidFragment")
public class DeviceVolumeFragment extends PlayerFragment implements View.OnClickListener {
    /**
     * initViews sets the lowest selectable value to 1, and loadVolume moves the bar to the
     * device's stored volume once the response arrives.
     */
    private SeekBarView volumeSeekBar;
    private TextView tipText;
    private AnimateImage talkButton;
    private ImageView wave1View;
    private ImageView wave2View;

    /**
     * True from a successful press in onTalkPressed until onTalkReleased. toggleTalk reads it to
     * choose a direction, and event code 8 reads it to decide whether recording should still
     * start.
     */
    private boolean talking = false;
    /**
     * Shared by loadVolume and by every volume change. Each request replaces the reference, and
     * each callback dismisses whatever dialog the field holds when that callback runs.
     */
    private Dialog loadingDialog;

    /**
     * Created afresh in startTalkRecording, then released and set to null in onTalkReleased, so a
     * non-null value means a recorder may be feeding the player.
     */
    private AudioRecorder talkRecorder;
    /**
     * Created once in initViews and attached to the talk button each time recording starts, so the
     * wave views follow the button's talking animation.
     */
    private TalkAnimationListener animationListener;

    /**
     * Each reported value sends one request. The result only produces a toast, and nothing here
     * moves the seek bar back when saving fails.
     */
    private SeekBarView.OnValueChangedListener volumeChangedListener = new SeekBarView.OnValueChangedListener()
    {

        @Override
        public void onValueChanged(int value)
        {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
            // Type 31 devices are saved through the hub update with the array from
            // buildVolumeJson, and every other device sets the single "device_volume" option. This
            // test reads the device_type field, while loadVolume uses type().
            if(deviceItem.device_type == 31)
            {
                DeviceApi.updateHubDevicesAsync(deviceItem, buildVolumeJson(value), new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int code) {
                        loadingDialog.dismiss();
                        if(ErrorCodes.isSuccess(code))
                        {
                            // Both outcomes dismiss the dialog first. Success shows a fixed string
                            // resource, and failure shows the message that ErrorCodes maps from
                            // the code.
                            AppUtils.showShortToastRes(AppResources.string.errcode_100100074);
                        }
                        else
                        {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(code));
                        }
                    }
                });
            }
            else
            {
                DeviceApi.setDeviceOptionItem(deviceItem, "device_volume", value, new MomentCallbacks.ResultListener() {

                    @Override
                    public void onResult(final int code)
                    {
                        loadingDialog.dismiss();
                        if(ErrorCodes.isSuccess(code))
                        {
                            AppUtils.showShortToastRes(AppResources.string.errcode_100100074);
                        }
                        else
                        {
                            AppUtils.showShortToast(ErrorCodes.getErrorMessage(code));
                        }
                    } // End of method onResult

                }); // End of anonymous class
            }
        } // End of method onValueChanged

    }; // End of anonymous class

    // Hold-to-talk: press starts talking, release or cancel stops it
    private View.OnTouchListener talkTouchListener = new View.OnTouchListener()
    {
        // The touch is consumed only while the button is enabled, so a disabled button passes
        // touches on and cannot start talk. Moves between down and up are consumed but do nothing.
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            if (view.isEnabled())
            {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN)
                {
                    onTalkPressed();
                }
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                {
                    // Cancel is treated like release, so talk also stops when the system takes the
                    // gesture away, for example when a parent view starts scrolling.
                    onTalkReleased();
                }
                return true;
            }
            return false;
        } // End of method onTouch

    }; // End of anonymous class

    /**
     * create a new instance of DeviceVolumeFragment
     */
    public static DeviceVolumeFragment newInstance(DeviceItem item)
    {
        // Logs the item's JSON, then stores the item as a Serializable under "device_item".
        Logger.logDebugMessage("item = " + item.toJsonObj().toString());
        DeviceVolumeFragment fragment = new DeviceVolumeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);

        return fragment;
    } // End of method newInstance

    @Override
    protected void initExtra(Bundle bundle)
    {
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        // Picks a player by deviceItem.type(). Types 3 and 8 get a doorbell player with sound off,
        // type 65535 plays getCurrentDevice(), and every other type except 1 plays this device on
        // channel 0.
        VideoPlayer player = null;
        switch (deviceItem.type()) {
            case 1:
                // Saved state wins over the "dev_channel" argument even when the key is missing,
                // because Bundle.getInt then returns 0. Without either source, the inherited
                // channelIndex is kept.
                if (null != savedInstanceState)
                    channelIndex = savedInstanceState.getInt("dev_channel");
                else if (null != getArguments())
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);

                // This local deviceItem shadows the field, which is why the fallback writes
                // this.deviceItem. A child device for the channel is played on channel 0;
                // otherwise the parent plays the chosen channel, so channel 2 gives
                // DevicePlayer(parent, 0, 2).
                DeviceItem deviceItem = getNvrChildDevice(channelIndex);
                if(null != deviceItem)
                {
                    player = new DevicePlayer(deviceItem, 0, 0);
                }
                else
                {
                    player = new DevicePlayer(this.deviceItem, 0, channelIndex);
                }
                break;

            case 3:
            case 8:
                DbellPlayer dbellPlayer = new DbellPlayer(this.deviceItem);
                dbellPlayer.setSoundEnabled(false);
                player = dbellPlayer;
                break;

            case 65535:
                player = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;

            default:
                player = new DevicePlayer(this.deviceItem, 0, 0);
                break;
        }

        return player;
    }

    @Override
    protected AbsPlayView createPlayView(View view)
    {
        return null;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(AppResources.layout.fragment_set_device_volume, container, false);
    } // End of method createView

    @Override
    protected void initViews()
    {
        setTitle(AppResources.string.dev_setting_volume_upper);
        volumeSeekBar = (SeekBarView) findView(AppResources.id.seekbar_volume);
        volumeSeekBar.setOnValueChangedListener(volumeChangedListener);
        volumeSeekBar.setMinValue(1);

        tipText = (TextView) findView(AppResources.id.tv_talk_tip);
        talkButton = (AnimateImage) findView(AppResources.id.btn_talk);
        wave1View = (ImageView) findView(AppResources.id.iv_talking_wave1);
        wave2View = (ImageView) findView(AppResources.id.iv_talking_wave2);

        setAutoRotate(false);

        // The volume request goes out before the talk listeners are attached, and the seek bar
        // only takes the device value when the response arrives.
        loadVolume();

        animationListener = 	new TalkAnimationListener();

        // Talk controls get a listener only when isSupportTalk() is true; otherwise the
        // button stays inert. isDuplexTalk() chooses tap-to-toggle over hold-to-talk, and
        // onTalkReleased uses the same test to restore the matching tip.
        if (isSupportTalk())
        {
            if (isDuplexTalk())
            {
                tipText.setText(AppResources.string.txt_talkback_click_talk);
                talkButton.setOnClickListener(this);
            }
            else
            {
                tipText.setText(AppResources.string.txt_talkback_hold_talk);
                talkButton.setOnTouchListener(talkTouchListener);
            }
        }
    }

    /**
     * load volume
     */
    private void loadVolume() {
        // For type 31 the request uses hub_id, and the volume is read from the access entry in
        // each returned item that matches this device's physical_id. For other types, qualifying
        // items go to updateDeviceInfo, and the seek bar is then set from
        // deviceItem.device_volume.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());

        String ids = deviceItem.physical_id;
        if(deviceItem.type() == 31)
        {
            ids = deviceItem.hub_id;
        }
        DeviceApi.getDeviceListByIds(ids, new HttpRequestManager.OnHttpResultListener()
        {
            @Override
            public void onHttpResult(int code, JSONObject retObj)
            {
                loadingDialog.dismiss();
                if (ErrorCodes.isSuccess(code))
                {
                    try
                    {
                        JSONArray array = retObj.getJSONArray("data");
                        for (int i = 0; i < array.length(); ++i)
                        {
                            JSONObject obj = array.getJSONObject(i);
                            boolean isDDevice = true;
                            // An item counts as direct only when gid is absent or 0, so gid 5
                            // skips it for non-hub devices. Hub devices ignore this flag.
                            if (obj.has("gid") && obj.getInt("gid") != 0)
                                isDDevice = false;

                            if(deviceItem.type() == 31)
                            {
                                DeviceItem subItem = DeviceItem.createFromJson(obj);
                                AccessItem item = subItem.getAccessItem(deviceItem.physical_id);
                                // When the array holds several items, the last one processed
                                // decides the volume.
                                deviceItem.device_volume = item.device_volume;
                            }
                            else if (isDDevice)
                            {
                                updateDeviceInfo(DeviceItem.createFromJson(obj));
                            }
                        } // End of for
                    } // End of try block
                    catch (JSONException e)
                    {
                        // A parse error ends the loop but not the seek-bar update below, which
                        // then uses whatever volume deviceItem already holds.
                        e.printStackTrace();
                    }

                    if (deviceItem != null)
                    {
                        volumeSeekBar.setValue(deviceItem.device_volume);
                    }
                    else
                    {
                        AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                    } // End of else
                }
                else
                {
                    AppUtils.showShortToastRes(AppResources.string.errcode_100100107);
                }
            } // End of method onHttpResult

        }); // End of anonymous class
    } // End of method loadVolume

    /**
     * start talk recording
     */
    private void startTalkRecording() {
        // Reached only on event code 8 success while talking is true. The animation listener is
        // set before the animation starts so the wave views appear with it, and any earlier
        // recorder is released before a new one is made.
        Logger.logDebug();
        tipText.setText(AppResources.string.txt_talkback_talking);
        talkButton.setImageResources(AnimationFrames.TALKING_ANIMATE_FRAMES_B);
        talkButton.setOnAnimationListener(animationListener);
        talkButton.startAnimation(280L, true);

        // Final so the audio callback can capture it, which means every buffer goes to the player
        // that was current when recording began.
        final DevicePlayer player = (DevicePlayer) getPlayer();

        if(talkRecorder != null)
        {
            talkRecorder.release();
        } // End of if block
        // Create a new instance of AudioRecorder
        talkRecorder = new AudioRecorder(
            new AudioRecorder.AudioDataListener()
            {
                @Override
                public void onAudioData(final byte[] buffer, final int length)
                {
                    // Each buffer is handed on with its length as reported by the recorder.
                    player.sendTalkData(buffer, length);
                } // End of method onAudioData

            } // End of anonymous class
        );

        setRecording(true);
    } // End of method startTalkRecording

    /**
     * set recording
     */
    private void setRecording(boolean record)
    {
        // With no recorder, both branches do nothing. False only pauses, and onTalkReleased
        // releases the recorder right after.
        if (talkRecorder != null && record)
        {
            talkRecorder.start();
        }
        else if (talkRecorder != null && !record)
        {
            talkRecorder.pause();
        }
    } // End of method setRecording

    @Override
    public void onClick(View v)
    {
        if (v.getId() == AppResources.id.btn_talk)
        {
            // Taps within 500 ms of the last accepted tap are dropped. With taps at 1000, 1300 and
            // 1600 ms, the 1300 tap is dropped (300 ms) and the 1600 tap toggles (600 ms), because
            // timestamp moves only on accepted taps.
            if(System.currentTimeMillis() - timestamp < 500)
                return;
            timestamp = System.currentTimeMillis();

            toggleTalk();
        } // End of if block
    } // End of method onClick

    /**
     * toggle talk
     */
    protected void toggleTalk()
    {
        if (talking)
        {
            onTalkReleased();
        } // End of if block
        else
        {
            onTalkPressed();
        } // End of else
    } // End of method toggleTalk

    /**
     * on talk button pressed
     */
    private void onTalkPressed()
    {
        // If the permission set 16 is missing, only the request is made, so the user must press
        // again after granting. The talking flag is set after startTalk so that, when event code 8
        // arrives, recording starts only if no release came in between.
        DevicePlayer player = (DevicePlayer) getPlayer();

        if (player != null)
        {
            if(!PermissionHelper.hasPermissions(getContext(), 16))
            {
                PermissionHelper.requestMissingPermissionsFromFragment(this, 16, 0);
                return;
            }
            player.startTalk();
            talking = true;
            tipText.setText(AppResources.string.txt_talkback_initiating);
            talkButton.setSelected(true);
        }
    } // End of method onTalkPressed

    /**
     * on talk button released
     */
    private void onTalkReleased()
    {
        // UI state is reset first, then the animation, recorder and player are wound down.
        // Recorder steps are skipped when no recorder exists, but stopTalk is still sent whenever
        // a player exists.
        talking = false;
        talkButton.setSelected(false);

        // Restores the same tip that initViews chose for this talk mode.
        if (isDuplexTalk())
        {
            tipText.setText(AppResources.string.txt_talkback_click_talk);
        } // End of if block
        else
        {
            tipText.setText(AppResources.string.txt_talkback_hold_talk);
        } // End of else

        if (talkButton != null && talkButton.isRunning())
        {
            talkButton.stopAnimation(true);
        } // End of if block

        setRecording(false);

        if(talkRecorder != null)
        {
            talkRecorder.release();
        } // End of if block

        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null)
        {
            player.stopTalk();
        } // End of if block

        talkRecorder = null;
    } // End of method onTalkReleased

    /**
     * build volume Json
     */
    private String buildVolumeJson(int value)
    {
        // Value 5 for physical_id "A1" gives [{"physical_id":"A1","device_volume":5}]. If building
        // the object throws, the array stays empty and "[]" is returned.
        JSONArray array = new JSONArray();
        try
        {
            JSONObject devObj = new JSONObject();
            devObj.put("physical_id", deviceItem.physical_id);
            devObj.put("device_volume", value);
            array.put(devObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return array.toString();
    } // End of method buildVolumeJson

    @Override
    public void onDestroy()
    {
        // Ends any talk and releases the recorder before super.onDestroy runs, so leaving mid-talk
        // does not leave recording running.
        onTalkReleased();
        super.onDestroy();
    } // End of method onDestroy

    @Override
    public void onResume()
    {
        super.onResume();
    } // End of method onResume

    private class TalkAnimationListener implements AnimateImage.OnAnimationStatusListener
    {
        @Override
        public void onAnimationStart() {
            wave1View.setVisibility(View.VISIBLE);
            wave2View.setVisibility(View.VISIBLE);
            wave1View.startAnimation(ViewAnimations.createScaleFadeAnimation());
            // The second wave uses the delayed variant so the two waves animate out of step.
            wave2View.startAnimation(ViewAnimations.createDelayedScaleFadeAnimation());
        } // End of method onAnimationStart

        @Override
        public void onAnimationStop()
        {
            wave1View.setVisibility(View.GONE);
            wave2View.setVisibility(View.GONE);
            // Both views are cleared when the first has an animation, because onAnimationStart
            // always starts them as a pair.
            if(wave1View.getAnimation() != null)
            {
                wave1View.clearAnimation();
                wave2View.clearAnimation();
            } // End of if block
        } // End of method onAnimationStop

    } // End of class TalkAnimationListener

    @Override
    public void onPlayEvent(int nCode, boolean success, String message)
    {
        // Base handling always runs. Everything below is skipped once the player is gone or the
        // fragment is no longer valid.
        super.onPlayEvent(nCode, success, message);

        if(!isPlayerReady())
            return;

        Logger.logInfoMessage("code = " + nCode);
        switch(nCode)
        {
            // Code 2 success turns talk off through updateTalkState(false), then disables the
            // button again when the play state is 1 or 6.
            case 2:
                if(success)
                {
                    updateTalkState(false);
                    disableTalkIfUnsupported();
                }
                break;

            case 10:
                if(!success)
                {
                    onTalkReleased();
                    // A message equal to "Talk is not enable", in any letter case, is replaced by
                    // a localized tip. Other messages are shown as received.
                    AppUtils.showShortToast(message.equalsIgnoreCase("Talk is not enable") ? getResources().getString(AppResources.string.tip_play_talk_switch_not_turnon):message);
                }
                break;

            case 8:
                if(success)
                {
                    // Recording starts only if the user has not released in the meantime. The
                    // button is re-enabled whether opening talk succeeded or failed.
                    if(talking)
                    startTalkRecording();
                }
                else
                {
                    AppUtils.showShortToastRes(AppResources.string.open_talking_failed);
                }
                talkButton.setEnabled(true);
                break;

            case 9:
                if(success)
                {
                    onTalkReleased();
                }
                break;

            case 16:
                // Code 16 sets talk availability from success. On success the player's sound is
                // closed, and the button is disabled again for play states 1 and 6.
                updateTalkState(success);
                if(success)
                {
                    getPlayer().closeSound();
                    disableTalkIfUnsupported();
                }
                break;

            case 1:
            case 33:
                // Only failures of codes 1 and 33 act here, turning talk off.
                if(!success)
                {
                    updateTalkState(success);
                    disableTalkIfUnsupported();
                }
                break;
        }
    } // End of method onPlayEvent

    /**
     * Talk is enabled or disabled together with its tip, and any talk in progress is ended.
     * Without isSupportTalk(), talk stays hidden and disabled whatever the result.
     */
    protected void updateTalkState(final boolean success)
    {
        Logger.logDebug();
        if (isSupportTalk())
        {
            // INVISIBLE rather than GONE keeps the tip's space in the layout, so the page does not
            // shift when talk availability changes.
            tipText.setVisibility(success ? View.VISIBLE : View.INVISIBLE);
            talkButton.setEnabled(success);
            onTalkReleased();
        } // End of if block
        else
        {
            tipText.setVisibility(View.INVISIBLE);
            talkButton.setEnabled(false);
        } // End of else
    } // End of method updateTalkState

    /**
     * disable talk
     */
    private void disableTalkIfUnsupported()
    {
        // Expects a player to exist, which onPlayEvent has checked through isPlayerReady. Play
        // states 1 and 6 disable the button, and any other state leaves it as updateTalkState set
        // it.
        final DevicePlayer player = (DevicePlayer) getPlayer();
        int state = player.getPlayState();
        if(state == 1 || state == 6)
        {
            talkButton.setEnabled(false);
        }
    } // End of method disableTalkIfUnsupported

    @Override
    public void onDeviceReady()
    {

    }
    /** The page still shows and its player exists: the player's events concern it. */
    private boolean isPlayerReady()
    {
        return player != null && isFragmentValid();
    }
} // End of class DeviceVolumeFragment
