/*
 * Overlays the video area with a status icon, message, loading spinner, camera power switch or
 * subscribe/upgrade link, chosen from the playback status passed to setPlayStatus. setPlayStatus
 * stores that status as the view tag, maps it to a DisplayState plus an icon and a text resource,
 * and applyState shows and hides the child views to match. onPlayerAttached must run before the
 * first status that reaches applyState, because applyState reads the fragment's device on every
 * call. Clicks on the icon, switch and link go to the attached PlayerCallback, and the icon click
 * carries the stored tag.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.animation.Rotation3DAnimation;

import app.playback.LocalPlaybackFragment;
import app.playback2.PlayerFragment;

import app.player.PlayerCallback;
import app.player.PlayStatusCodes;

import app.util2.CommonUtils;

/**
 * 播放状态覆盖view
 */
public class CameraStatusView extends LinearLayout implements View.OnClickListener, PlayStatusCodes
{
	private Context context;
	
	/**
	 * Set by onConfigChanged. It is only used to choose small text while in multi-screen.
	 */
	private boolean portrait = false;
	
	/**
	 * Gates text resizing on rotation. While false, onConfigChanged leaves the text size alone.
	 */
	private boolean inMultiScreen = false;
	
	private LinearLayout statusContainer;
	
	private ImageView statusIcon;
	
	private TextView statusInfo;

    private TextView subscribeText;
    
    private LinearLayout switchContainer;
    
    private LoadingSwitch itemSwitch;
    
    private TextView switchInfo;
    
    private ProgressBar progressBar;
    
    /**
     * Pixel size of the status text as inflated, used to restore it after small text.
     */
    private float defaultTextSize;
    
    /**
     * Null until onPlayerAttached. applyState and onClick dereference it.
     */
    private PlayerFragment playerState;
    
    private PlayerCallback callback;

    /**
     * Last state applied. It starts null, so the first applyState always runs in full.
     */
    private DisplayState displayState;

    
    /**
     * Each value selects which children applyState shows. UPGRADE, EXPIRED_SUBSCRIBE and SUBSCRIBE
     * share one layout and differ only in the link label.
     */
    private enum DisplayState {
    	NORMAL,
    	LOADING,
    	SWITCH,
    	SUBSCRIBE,
    	EXPIRED_SUBSCRIBE,
    	UPGRADE
    };
    
    
    public CameraStatusView(Context context) {
		this(context, null);
	}
    
    public CameraStatusView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
    
    public CameraStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflate(context, AppResources.layout.media_view_camera_status, this);

        statusContainer = findViewById(AppResources.id.ll_status_container);
        statusIcon = findViewById(AppResources.id.status_iv);
        statusInfo = findViewById(AppResources.id.status_tv_info);
        subscribeText = findViewById(AppResources.id.txt_subscribe);
        switchContainer = findViewById(AppResources.id.item_switch_container);
        itemSwitch = findViewById(AppResources.id.item_switch);
        switchInfo = findViewById(AppResources.id.item_switch_info);
        progressBar = findViewById(AppResources.id.status_progressbar);

        // Captured before any resize, and in pixels, so setSmallTextSize(false) can restore it
        // exactly.
        defaultTextSize = statusInfo.getTextSize();
        
        // All three clickable children route to onClick, which tells them apart by id.
        statusIcon.setOnClickListener(this);
        itemSwitch.setOnClickListener(this);
        subscribeText.setOnClickListener(this);
	}
    
    public void setIsInMultiScreen(boolean _isInMultiScreen)
    {
    	inMultiScreen = _isInMultiScreen;
    }
    
    public void setSmallTextSize(boolean isSmall)
    {
    	// The one-argument setTextSize(10) is in scaled pixels. The restore passes COMPLEX_UNIT_PX
    	// because getTextSize returned pixels, and passing that pixel value as sp would scale it
    	// again.
    	if(isSmall){
			statusInfo.setTextSize(10);
            subscribeText.setTextSize(10);
    	} else {
    	statusInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            subscribeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
    	}
    }

	@Override
	public void onConfigChanged(Configuration newConfig) {
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		portrait = true;
    	} else {
    		portrait = false;
    	}
    	// In multi-screen, portrait gets the 10sp text and landscape gets back the default size.
    	if(inMultiScreen)
    	{
    		this.setSmallTextSize(portrait);
    	}
	}

	public void setItemsVisibility(int index, int flag) {
		
	}
	
	public void setItemsEnable(int index, boolean enable) {
		
	}
	
	public void setItemsImageRes(int index, int id) {
		
	}
	
	public void setItemsSelected(int index, boolean selected) {
		
	} 
	
	/**
	 * Makes the overlay visible and sets each child for the state. An iconRes or textRes of zero
	 * or less skips the update: the icon keeps its previous image and the text is hidden. Callers
	 * pass -1 for this.
	 */
	private void applyState(DisplayState state, int iconRes, int textRes) {
		// A repeated LOADING returns here so the rotation animation is not restarted. For example,
		// STATUS_INITIAL followed by STATUS_START_PLAY keeps the first animation and text. Any
		// other repeated state redoes the full refresh.
		if (displayState == state && displayState == DisplayState.LOADING) {
			// do not refresh loading when does not change state
			return;
		}
		
		displayState = state;
		
		setVisibility(View.VISIBLE);
		
	    switch (state) {
		case NORMAL:
			progressBar.setVisibility(View.GONE);
			statusIcon.setVisibility(View.VISIBLE);
			switchContainer.setVisibility(View.GONE);
			subscribeText.setVisibility(View.GONE);

	        if(iconRes > 0) {
	        	statusIcon.setImageResource(iconRes);
	        }
			
			if(textRes > 0){
				statusInfo.setVisibility(View.VISIBLE);
				statusInfo.setText(textRes);
			}else{
				statusInfo.setVisibility(View.GONE);
			}
			break;
		case LOADING:
			progressBar.setVisibility(View.VISIBLE);
			statusIcon.setVisibility(View.VISIBLE);
			switchContainer.setVisibility(View.GONE);
			subscribeText.setVisibility(View.GONE);
	        
	        if(iconRes > 0) {
	        	statusIcon.setImageResource(iconRes);
	        }
			
			if(textRes > 0){
				statusInfo.setVisibility(View.VISIBLE);
				statusInfo.setText(textRes);
			}else{
				statusInfo.setVisibility(View.GONE);
			}
			break;
			
		case SWITCH:
			progressBar.setVisibility(View.GONE);
			statusIcon.setVisibility(View.VISIBLE);
			switchContainer.setVisibility(View.VISIBLE);
			// The power switch inside the container shows only for owned devices. The icon stays
			// visible either way.
			itemSwitch.setVisibility(playerState.deviceItem.isOwned() ? View.VISIBLE : View.GONE);
			subscribeText.setVisibility(View.GONE);
	        
	        if(iconRes > 0) {
	        	statusIcon.setImageResource(iconRes);
	        }
			
			if(textRes > 0){
				statusInfo.setVisibility(View.VISIBLE);
				statusInfo.setText(textRes);
			}else{
				statusInfo.setVisibility(View.GONE);
			}
			break;
		
		case UPGRADE:
		case EXPIRED_SUBSCRIBE:
		case SUBSCRIBE:
			progressBar.setVisibility(View.GONE);
			statusIcon.setVisibility(View.GONE);
			switchContainer.setVisibility(View.GONE);
			// The link appears only for devices that are not low-power. Otherwise only the message
			// text is shown.
			if (!playerState.deviceItem.isLowpowerDevice()) {
				subscribeText.setVisibility(View.VISIBLE);
			}
			
			if(iconRes > 0) {
				statusIcon.setImageResource(iconRes);
			}
		
			if(textRes > 0){
				statusInfo.setVisibility(View.VISIBLE);
				statusInfo.setText(textRes);
			}else{
				statusInfo.setVisibility(View.GONE);
			}
			
			// Each of these states sets the link label, so a previous label does not carry over.
			if (state == DisplayState.EXPIRED_SUBSCRIBE || state == DisplayState.SUBSCRIBE) {
				subscribeText.setText(AppResources.string.go_to_subscribe);
			}
			
			if (state == DisplayState.UPGRADE) {
				subscribeText.setText(AppResources.string.go_to_upgrade);
			}
			break;
		}
	    
		// Rotation3DAnimation with a repeat count of -1 (Animation.INFINITE) spins until a later
		// non-loading state clears it.
		if (state == DisplayState.LOADING) {
			Animation anim = new Rotation3DAnimation();
			anim.setRepeatCount(-1);
			statusIcon.startAnimation(anim);
		} else {
			if (statusIcon.getAnimation() != null) {
				statusIcon.clearAnimation();
			}
		}
		
		// Runs after the switch, so it overrides every state and hides the switch container for
		// device type 37 on a custom brand. It reads playerState on every call.
		if (playerState.deviceItem.device_type == 37
				&& BrandConfig.isCustomBrand()) {
			// this device type shows no switch on this brand
			switchContainer.setVisibility(View.GONE);
		}
	}

	@Override
    public void onClick(View v) {
		// Each clickable child sends its own callback code, passed unchanged.
		if (v.getId() == AppResources.id.item_switch) {
			callback.onControlAction(32);
		} else if (v.getId() == AppResources.id.status_iv) {
			// The icon acts only in cloud playback (URL or time mode) or when the device is
			// online. Local playback also needs isTimeInRange.
			if ((playerState.isCloudUrlMode() || playerState.isCloudTimeMode())
					|| !playerState.isDeviceOffline()) {
				if (!(playerState instanceof LocalPlaybackFragment) ||
						((LocalPlaybackFragment) playerState).isTimeInRange()) {
					Message msg = new Message();
					// The tag is the last PlayStatus set by setPlayStatus, so the receiver learns
					// which status was showing.
					msg.obj = getTag();
					callback.onMessageAction(524288, msg);
				}
			}
		} else if (v.getId() == AppResources.id.txt_subscribe) {
			callback.onControlAction(262144);
		}
    }

	@Override
	public void onPlayStopped() {
	}

	@Override
	public void onPlayProgress(int progress) {
	}

	@Override
	public void onPlayerReady(DevicePlayer player) {
	}
	
	@Override
	public void onPlayerAttached(PlayerFragment fragment, DevicePlayer player,
			PlayerCallback callback) {
		// Until this runs, applyState and clicks would dereference null.
		playerState = fragment;
		this.callback = callback;
	}

	@Override
	public void onPlayInfo(int num1, int num2) {
	}

	@Override
	public void onPlayEvent(int type, boolean success, String message) {
        // Only a successful event of type 5 hides the overlay. Other types and failures leave it
        // as it is.
        if (type == 5 && success) {
        	setVisibility(View.GONE);
        }
    }

	@Override
	public void onError(int type, String message) {
	}

	@Override
	public void onMessage(int type, Message msg) {
	}

	@Override
	public void onDeviceStatus(int type) {
	}

	@Override
	public void onDeviceChanged(DeviceItem deviceItem) {
	}

	@Override
	public void setPlayStatus(PlayStatus playStatus) {
		// The tag is stored before the network check, so an icon click reports the requested
		// status even while the network message shows.
		setTag(playStatus);
		
		// With no network, every status is replaced by the retry icon and the network-unavailable
		// text.
		if (!CommonUtils.isNetworkAvailable(getContext())) {
			Logger.logDebugMessage("--updateStatus--network not ok");
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.tip_network_unavailable);
			return;
		}

		switch (playStatus) {
		case STATUS_INITIAL:
		case STATUS_INIT_DATE:
		case STATUS_CHANGE_DATE:
		case STATUS_REFRESH_DEV_INFO:
		case STATUS_START_PLAY:
		case STATUS_DO_WAKE_UP:
			// STATUS_DO_PLAYING hides the overlay without going through applyState, so
			// displayState can still be LOADING. Setting VISIBLE here matters because applyState's
			// early return would otherwise leave the overlay hidden.
			if (getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
			}
			
			applyState(DisplayState.LOADING, AppResources.drawable.icon_secure, AppResources.string.txt_video_loading);
			return;
		case STATUS_DO_PLAYING:
			// Hides the overlay directly, leaving displayState at its last value.
			setVisibility(View.GONE);
			break;
		case STATUS_PAUSE_PLAYING:
			// Only non-live playback shows the paused icon. A live pause leaves the overlay
			// unchanged.
			if (!playerState.isLive()) {
				applyState(DisplayState.NORMAL, AppResources.drawable.icon_play_paused, -1);
			}
			break;
		case STATUS_RESUME_PLAYING:
			// For a live device that is off, the switch state is shown. Otherwise the view is made
			// visible for the same early-return reason as above and shows the wait text.
			if (playerState.isLive() && !playerState.isDeviceOn()) {
				applyState(DisplayState.SWITCH, AppResources.drawable.play_status_turnoff, -1);
				break;
			} else {
				setVisibility(View.VISIBLE);
			}
			
			applyState(DisplayState.LOADING, AppResources.drawable.icon_secure, AppResources.string.txt_wait_loading);
			return;
		case STATUS_CHANGE_STREAM:
			// Resetting displayState forces applyState past its early return. A stream change
			// therefore swaps the text to the wait message even while loading is already showing.
			displayState = DisplayState.NORMAL;
			applyState(DisplayState.LOADING, AppResources.drawable.icon_secure, AppResources.string.txt_wait_loading);
			return;
		case STATUS_CAMERA_OFF:
			if (playerState.isLive()) {
				applyState(DisplayState.SWITCH, AppResources.drawable.play_status_turnoff, -1);
			}
			break;
		case STATUS_CAMERA_OPENING:
			// Only play type 0 sets the switch to state 2 and shows it. Other play types change
			// nothing.
			if (playerState.getPlayType() == 0) {
				itemSwitch.setState(2);
				applyState(DisplayState.SWITCH, AppResources.drawable.play_status_turnoff, -1);
			}
			break;
		case STATUS_CAMERA_OPEN_FAILED:
			// An open failure sets the switch to state 3 and shows it, whatever the play type.
			itemSwitch.setState(3);
			applyState(DisplayState.SWITCH, AppResources.drawable.play_status_turnoff, -1);
			break;
		case STATUS_OFFLINE:
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_offline, AppResources.string.txt_play_status_offline);
			break;
		case STATUS_PERMISSION_LIMITED:
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_failed, AppResources.string.txt_play_status_limited);
			break;
		case STATUS_CONNECTION_BROKEN:
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.txt_play_status_connect_broken);
			break;
		case STATUS_CONNECTED_TIME_OUT:
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.tip_play_connection_timeout);
			break;
		case STATUS_PLAY_FAILED:
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.txt_video_play_failed);
			break;
		case STATUS_WAKE_UP_FAILED:
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.txt_play_status_wake_up_failed);
			break;
		case STATUS_SLEEP:
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.txt_play_status_sleep);
			break;
		case STATUS_NO_RECORD:
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_failed, AppResources.string.tip_sdplay_no_record);
			break;
		case STATUS_GET_RECORD_FAILED:
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_failed, AppResources.string.txt_get_record_list_failed);
			break;
		case STATUS_NOT_SUB_CLOUD_SERVICE:
			applyState(DisplayState.SUBSCRIBE, AppResources.drawable.play_status_failed, AppResources.string.txt_play_status_not_subscribe_cloud_service);
			break;
		case STATUS_SUB_CLOUD_SERVICE_EXPIRED:
			applyState(DisplayState.EXPIRED_SUBSCRIBE, AppResources.drawable.play_status_failed, AppResources.string.txt_play_status_subscribe_cloud_service_expired);
			break;
		case STATUS_NO_RECORD_CLOUD:
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_failed, AppResources.string.cloud_record_not_exist_in_the_day);
			break;
		case STATUS_NO_RECORD_CLOUD_NOW:
			// When if_cvr is 2, the upgrade state is shown, with its text chosen by low-power.
			// Such low-power devices get no link, because applyState skips it for them. Any other
			// value shows the plain no-record message.
			if (playerState.deviceItem.if_cvr == 2) {
				if (playerState.deviceItem.isLowpowerDevice()) {
					applyState(DisplayState.UPGRADE, AppResources.drawable.play_status_failed, AppResources.string.tip_lowpower_no_record);
				} else {
					applyState(DisplayState.UPGRADE, AppResources.drawable.play_status_failed, AppResources.string.cloud_record_not_exist_upgrade);
				}
			} else {
				applyState(DisplayState.NORMAL, AppResources.drawable.play_status_failed, AppResources.string.cloud_record_not_exist);
			}
			break;
		case STATUS_NETWORK_UNAVAILABLE:
			applyState(DisplayState.NORMAL, AppResources.drawable.play_status_retry, AppResources.string.tip_network_unavailable);
			break;
		case STATUS_PLAY_FINISHED:
			applyState(DisplayState.NORMAL, AppResources.drawable.icon_play_paused, -1);
			break;
		default:
			break;
		}
	}
}
