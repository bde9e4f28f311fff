/*
 * Doorbell call panel with voice-message, accept and refuse buttons; each tap goes to the shared
 * CallingController. bindPresenter must run before onStop or any click, since it fetches the
 * controller and stores the presenter they use. Its visibility codes are the opposite of the
 * action bar's for every code but 4, where both views are hidden. Its other interface callbacks do
 * nothing.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.ui.doorbell.CallingController;

import app.playback2.PlayerFragment;


import app.player.PlayerCallback;

public class CameraCallingView extends LinearLayout implements View.OnClickListener, CameraPlayInterface {
    private TextView voiceMsgText;
    private TextView refuseText;
    private TextView acceptText;
    private CallingController callingController;
    private PlayerFragment playPresenter;

    public CameraCallingView(Context context) {
        this(context, null);
    }

    public CameraCallingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraCallingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, AppResources.layout.media_view_doorbell_calling, this);
        voiceMsgText = findViewById(AppResources.id.calling_tv_voice_msg);
        refuseText = findViewById(AppResources.id.calling_tv_refuse);
        acceptText = findViewById(AppResources.id.calling_tv_accept);
        voiceMsgText.setOnClickListener(this);
        acceptText.setOnClickListener(this);
        refuseText.setOnClickListener(this);
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
    }

    @Override
    public void onPlayStatus(PlayStatus status) {
    }

    @Override
    public void onPlayInfo(int aInfoType, int aValue) {
    }

    @Override
    public void onPlayEvent(int sid, boolean success, String message) {
    }

    @Override
    public void onStop() {
        // Leaving the player ends the call through the controller.
        callingController.stopCalling();
    }

    @Override
    public void onDeviceStatus(int status) {

    }

    @Override
    public void onVisibilityChanged(int visible) {
        // Codes 1, 3 and 5 show the panel, 0, 2 and 4 hide it, and codes outside 0 to 5 leave it
        // unchanged.
        switch (visible) {
            case 0: {
                setVisibility(View.GONE);
                break;
            }
            case 1: {
                setVisibility(View.VISIBLE);
                break;
            }
            case 2:
                setVisibility(View.GONE);
                break;
            case 3:
                setVisibility(View.VISIBLE);
                break;
            case 4:
                setVisibility(View.GONE);
                break;
            case 5:
                setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    public void onError(int errCode, String message) {

    }

    @Override
    public void bindPresenter(PlayerFragment presenter, DevicePlayer devicePlayer, PlayerCallback callback) {
        this.playPresenter = presenter;
        callingController = CallingController.getInstance();
        // Only owned devices show the voice-message button.
        if (presenter.getCurrentDevice().isOwned())
            voiceMsgText.setVisibility(View.VISIBLE);
        else
            voiceMsgText.setVisibility(View.GONE);
    }

    @Override
    public void setDevicePlayer(DevicePlayer player) {

    }

    /**
     * These mask setters accept every mask and change nothing, as the panel has no items addressed
     * by mask.
     */
    public void setItemsEnable(int item, boolean enable) {

    }

    public void setItemsImageRes(int mask, int res) {

    }

    public void setItemsSelected(int mask, boolean select) {

    }

    public void setItemsVisibility(int mask, int visibility) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.id.calling_tv_voice_msg) {
            // The list opens on the presenter's activity and its support fragment manager, so the
            // presenter must be attached to an activity.
            callingController.showVoiceMsgList(playPresenter.getActivity(), playPresenter.getActivity().getSupportFragmentManager());
        } else if (id == AppResources.id.calling_tv_accept) {
            callingController.acceptCall();
        } else if (id == AppResources.id.calling_tv_refuse) {
            callingController.refuseCall();

        }
    }

    @Override
    public void onMessage(int msgId, Message msg) {
    }

    @Override
    public void onDeviceChanged(DeviceItem oldDevice) {

    }


}
