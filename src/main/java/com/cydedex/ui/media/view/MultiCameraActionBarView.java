/*
 * Shows a bar with a full-screen button and a single-screen button for a multi-camera player.
 * Clicks go to the bound PlayerCallback as action codes 8 and 0x2000000. The same two bits choose
 * which buttons the setItems methods change, so one call can reach one button or both. The bar's
 * own visibility follows player status codes and screen orientation, and the remaining player
 * callbacks have no effect.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.playback2.PlayerFragment;
import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.Logger;

import app.player.PlayStatusCodes;
import app.player.PlayerCallback;

public class MultiCameraActionBarView extends LinearLayout implements View.OnClickListener, PlayStatusCodes {
	private ImageView fullScreenButton;
	private ImageView singleScreenButton;

	private PlayerCallback mActionListener;
	private DevicePlayer mPlayer;

	private PlayerFragment playbackContext;

	private Context context;

	public MultiCameraActionBarView(Context context) {
		this(context, null);
	}

	public MultiCameraActionBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MultiCameraActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Logger.logDebug();
		this.context = context;

		// Inflated into this bar itself, so the buttons become its children and the findViewById
		// lookups below only work after this call.
		View.inflate(context, AppResources.layout.media_view_camera_bar_multi, this);

		fullScreenButton = findViewById(AppResources.id.item_enter_full_screen);
		singleScreenButton = findViewById(AppResources.id.item_single_screen);

		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.ViewCameraBar);
		a.recycle();

		fullScreenButton.setOnClickListener(this);
		singleScreenButton.setOnClickListener(this);
	}

	@Override
	public void onError(int code, String error) {

	}

	@Override
	public void onStatusChanged(int status) {
		// Status 0 shows the bar and 1 to 5 hide it; any other value leaves the visibility
		// unchanged.
		switch (status) {
			case 0:
				setVisibility(VISIBLE);
				break;
			case 1:
				setVisibility(GONE);
				break;
			case 2:
				setVisibility(GONE);
				break;
			case 3:
				setVisibility(GONE);
				break;
			case 4:
				setVisibility(GONE);
				break;
			case 5:
				setVisibility(GONE);
				break;
		}
	}

	@Override
	public void onPlayInfo(int status, int fps) {

	}

	@Override
	public void onPlayStatus(PlayStatus playStatus) {
		switch (playStatus) {
			case STATUS_INITIAL:
			case STATUS_START_PLAY:
			case STATUS_DO_PLAYING:
			case STATUS_PAUSE_PLAYING:
			case STATUS_CHANGE_STREAM:
			case STATUS_RESUME_PLAYING:
			case STATUS_STOP_PLAYING:
			case STATUS_PERMISSION_LIMITED:
			case STATUS_CAMERA_OFF:
			case STATUS_CAMERA_OPEN_FAILED:
			case STATUS_OFFLINE:
			case STATUS_CONNECTION_BROKEN:
			case STATUS_CONNECTED_TIME_OUT:
			case STATUS_PLAY_FAILED:
			case STATUS_WAKE_UP_FAILED:
			case STATUS_SLEEP:
				break;
		}
	}

	@Override
	public void onPlayEvent(int code, boolean result, String msg) {

	}

	@Override
	public void onMessage(int messageId, Message message) {

	}

	@Override
	public void onStreamChanged(int streamType) {

	}

	@Override
	public void stopPlayback() {

	}

	@Override
	public void onDeviceChanged(DeviceItem deviceItem) {

	}

	@Override
	public void bind(PlayerFragment playbackContext, DevicePlayer player, PlayerCallback actionListener) {
		this.playbackContext = playbackContext;
		mPlayer = player;
		mActionListener = actionListener;

		// Both bits are set, so binding shows both buttons.
		setItemsVisibility(0x2000000 | 8, VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// A click before bind has no listener to receive it, so it is logged and dropped.
		if (mActionListener == null) {
			Logger.logError("this.mActionListener == null");
			return;
		}
		int itemId = v.getId();

		if (itemId == AppResources.id.item_enter_full_screen) {
			// 8 is the full-screen bit also tested by the setItems methods, and 0x2000000 is the
			// single-screen bit.
			mActionListener.onPlayAction(8);
		} else if (itemId == AppResources.id.item_single_screen) {
			mActionListener.onPlayAction(0x2000000);
		}
	}

	@Override
	public void setPlayer(DevicePlayer player) {
		this.mPlayer = player;
	}

	public void setItemsEnable(int viewId, boolean enable) {
		// Each bit is tested on its own, so a mask with both bits changes both buttons and a mask
		// with neither changes nothing.
		if ((viewId & 8) != 0) {
			fullScreenButton.setEnabled(enable);
		}
		if ((viewId & 0x2000000) != 0 && singleScreenButton != null) {
			singleScreenButton.setEnabled(enable);
		}
	}

	public void setItemsImageRes(int viewId, int resId) {
		if ((viewId & 8) != 0) {
			fullScreenButton.setImageResource(resId);
		}
		if ((viewId & 0x2000000) != 0 && singleScreenButton != null) {
			singleScreenButton.setImageResource(resId);
		}
	}

	public void setItemsSelected(int viewId, boolean selected) {
		if ((viewId & 8) != 0) {
			fullScreenButton.setSelected(selected);
		}
		if ((viewId & 0x2000000) != 0 && singleScreenButton != null) {
			singleScreenButton.setSelected(selected);
		}
	}

	public void setItemsVisibility(int viewId, int visibility) {
		// Example: setItemsVisibility(8, GONE) hides only the full-screen button.
		if (((viewId & 0x2000000) != 0) && singleScreenButton != null) {
			singleScreenButton.setVisibility(visibility);
		}
		if ((viewId & 8) != 0 && fullScreenButton != null) {
			fullScreenButton.setVisibility(visibility);
		}
	}

	@Override
	public void onOrientationChanged(Configuration newConfig) {
		// Only portrait shows the bar; landscape and undefined orientations hide it.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
	}
}
