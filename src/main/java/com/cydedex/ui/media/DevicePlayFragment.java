/*
 * Base fragment for playing a single device. It swaps the DevicePlayer engine when the play type
 * or channel changes, manages a sensor-driven orientation listener that follows the fragment's
 * start and stop, and keeps an IntervalTimer that is created lazily and cleared when the view is
 * destroyed. OnOrientationControl turns raw sensor angles into portrait or landscape requests to
 * the activity. It also lets a manual switch override the sensor until the device is physically
 * turned to match. In landscape the back key is routed through that switch instead of leaving the
 * screen.
 */
package com.cydedex.ui.media;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.OrientationEventListener;

import com.cydedex.data.MediaItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.IntervalTimer;

public abstract class DevicePlayFragment extends PlayFragment {
	protected static final int	MSG_UPDATE_TIME					= 0x01;
	protected static final int	MSG_REFRESH_DEVICE_DATA			= 0x02;
	protected static final int	MSG_PLAY_WAKEUP					= 0x03;
	protected static final int	MSG_PLAY_PLAY					= 0x04;
	protected static final int	MSG_PLAY_PAUSE					= 0x05;
	protected static final int	MSG_SLEEP_DEVICE_KEEP_PLAY_COUNT= 0x06;
	protected static final int	MSG_SEND_STOP_SMD				= 0x08;
	protected static final int MSG_AUTO_SCROLL					= 0x09;

	private boolean				mAutoOrientation				= true;
	protected OnOrientationControl	mOrientationControl			= null;

	protected int				mSelectedChannel			= 0;
	protected IntervalTimer mIntervalTimer = null;
	
	public static final long TERABYTE					= 0x0010000000000L;
	public static final long GIGABIT					= 0x0040000000L;
	public static final int MEGABIT						= 0x0100000;
	public static final int KILOBIT						= 0x0000400;
	
	/**
	 * Pairs a captured bitmap with a MediaItem built from the picture path, video path and channel
	 * data.
	 */
	public static class RecordBean {
		public Bitmap				image						= null;
		public MediaItem			media						= null;

		public RecordBean(String pic , String video , String name , String devId , int curChannel, int channel) {
			media = new MediaItem(pic , 1 , name , devId, curChannel, channel);
			media.setVideo(video);
		}

		public void setType(int type) {
			media.setType(type);
		}
	}

	/**
	 * Rebuilds the engine when the requested play type or channel differs from the running
	 * DevicePlayer, or when the channel differs from mSelectedChannel. The old player's state is
	 * saved into a Bundle first and then overridden with the new play_type and dev_channel. Only
	 * after that is the old player shut down and a new one created, restored and initialised from
	 * the same Bundle. For example, with the engine on type 0 and channel 2, adjustChannel(3)
	 * rebuilds with type 0 and channel 3 and returns true. A negative channel, or an engine that
	 * is not a DevicePlayer, returns false with no change.
	 */
	public boolean adjustPlayer(int play_type, int channel) {
		boolean changed = false;
		if (channel >= 0 && mPlayEngine != null && mPlayEngine instanceof DevicePlayer) {
			DevicePlayer devPlayer = (DevicePlayer) mPlayEngine;
			if (devPlayer.getPlayType() != play_type ||  getChannel() != channel || mSelectedChannel != channel) {
				Bundle instance = new Bundle();
				devPlayer.saveInstanceState(instance);
				instance.putInt("play_type", play_type);
				instance.putInt("dev_channel", channel);
				devPlayer.Uninit();
				mPlayEngine = createVideoPlayer(instance);
				mPlayEngine.resumeInstanceState(instance);
				mPlayEngine.Init(this);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Keeps the current play type and changes only the channel.
	 */
	public boolean adjustChannel(int channel) {
		return adjustPlayer( getPlayType(), channel);
	}
	
	public boolean adjustPlayType(int play_type) {
		return adjustPlayer(play_type, getChannel());
	}

	@Override
	public void onStart() {
		// A new listener is built on each start because disable() drops its activity, so a stopped
		// instance cannot be enabled again.
		super.onStart();
		if (mAutoOrientation) {
			if (null != mOrientationControl) {
				mOrientationControl.disable();
			}
			mOrientationControl = new OnOrientationControl(getActivity());
			mOrientationControl.enable();
		}
	}

	@Override
	public void onStop() {
		if (null != mOrientationControl) {
			mOrientationControl.disable();
			mOrientationControl = null;
		}
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		clearTimer();
		super.onDestroyView();
	}

	/**
	 * In landscape the back key is always consumed. When a listener exists it flips the screen
	 * back through onSwitchClick, so the user returns to portrait before leaving.
	 */
	@Override
	public boolean onBackPressed() {
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (null != mOrientationControl) {
				mOrientationControl.onSwitchClick();
			}
			return true;
		}
		return super.onBackPressed();
	}
	
	/**
	 * Returns 0 when no DevicePlayer engine is present, so callers cannot tell that case apart
	 * from play type 0. getChannel below behaves the same way.
	 */
	public int getPlayType() {
		return mPlayEngine != null && mPlayEngine instanceof DevicePlayer
				? ((DevicePlayer) mPlayEngine).getPlayType() : 0;
	}
	
	public int getChannel() {
		return mPlayEngine != null && mPlayEngine instanceof DevicePlayer
				? ((DevicePlayer) mPlayEngine).getChannel() : 0;
	}

	public void setAutoOrientation(boolean auto) {
		mAutoOrientation = auto;
	}
	
	/**
	 * Also clears the auto flag, so a later onStart does not recreate the listener.
	 */
	public void stopOrientationControl() {
		setAutoOrientation(false);
		if (null != mOrientationControl) {
			mOrientationControl.disable();
			mOrientationControl = null;
		}
	}
	
	public void startOrientationControl() {
		setAutoOrientation(true);
		if (null != mOrientationControl) {
			mOrientationControl.disable();
		}
		mOrientationControl = new OnOrientationControl(getActivity());
		mOrientationControl.enable();
	}

	protected boolean hasTimer(IntervalTimer.OnTimerListener listener) {
		return mIntervalTimer != null ? mIntervalTimer.hasTimer(listener) : false;
	}

	/**
	 * The timer is created on first use; clearTimer discards it, and the next add or post creates
	 * a fresh one.
	 */
	protected void addTimer(IntervalTimer.OnTimerListener listener,  long delayMillis) {
		if (mIntervalTimer == null) {
			mIntervalTimer = new IntervalTimer();
		}
		mIntervalTimer.addTimer(listener, delayMillis);
	}

	protected void postTimer(IntervalTimer.OnTimerListener listener,  long delayMillis) {
		if (mIntervalTimer == null) {
			mIntervalTimer = new IntervalTimer();
		}
		mIntervalTimer.postTimer(listener, delayMillis);
	}

	protected void removeTimer(IntervalTimer.OnTimerListener listener) {
		if (mIntervalTimer != null) {
			mIntervalTimer.removeTimer(listener);
		}
	}
	
	protected void clearTimer() {
		if (mIntervalTimer != null) {
			mIntervalTimer.clearTimer();
			mIntervalTimer = null;
		}
	}

	/**
	 * mIsLand records the orientation last requested. mClick marks a pending manual switch, and
	 * mClickLand or mClickPort is false while that switch waits for the device to be turned to
	 * match.
	 */
	public static final class OnOrientationControl extends OrientationEventListener {
		private Activity	mActivity;
		private boolean		mIsLand		= false;
		private boolean		mClick		= false;
		private boolean 	mClickLand	= true;
		private boolean 	mClickPort	= true;

		public OnOrientationControl(Activity activity) {
			super(activity);
			mActivity = activity;
		}

		/**
		 * Drops the activity reference; onSwitchClick and sensor callbacks both need it, so this
		 * object is not enabled again after disable.
		 */
		@Override
		public void disable() {
			mActivity = null;
			super.disable();
		}

		/**
		 * Example: from portrait, a click requests landscape and sets mClickLand to false.
		 * Portrait readings are then ignored until a landscape reading arrives, which clears
		 * mClick and restores normal sensor following.
		 */
		public void onSwitchClick() {
			mClick =true;
			if (!mIsLand) {
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				mIsLand = true;
				mClickLand = false;
			} else {
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				mIsLand = false;
				mClickPort = false;
			}
		}

		@Override
		public void onOrientationChanged(int orientation) {
			int state = calcOrientationState(orientation);
			switch (state) {
			// Without a pending click, a landscape reading takes effect only when leaving
			// portrait, and it keeps the normal or reverse direction that was sensed.
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				if (mClick) {
					if (mIsLand || mClickPort) {
						mClickLand = true;
						mClick = false;
						mIsLand = true;
					}
				} else if (!mIsLand) {
					mActivity.setRequestedOrientation(state);
					mIsLand = true;
					mClick = false;
				}
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				// Portrait readings always request plain PORTRAIT, even when the device is upside
				// down.
				if (mClick) {
					if (!mIsLand || mClickLand) {
						mClickPort = true;
						mClick = false;
						mIsLand = false;
					}
				} else if (mIsLand) {
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mIsLand = false;
					mClick = false;
				}
				break;
			}
		}

		/**
		 * Maps the angle in degrees to a state. For example, 270 gives LANDSCAPE and 90 gives
		 * REVERSE_LANDSCAPE. Angles in the gaps between ranges, such as 45, and the sensor's
		 * negative unknown value return -1, which matches no case in onOrientationChanged and is
		 * ignored.
		 */
		private int calcOrientationState(int orientation) {
			if ((orientation >= 0 && orientation <= 30) || orientation >= 330) {
				// PORTRAIT
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (150 <= orientation && orientation <= 210) {
				// BACK PORTRAIT
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else if (240 <= orientation && orientation <= 300) {
				// LAND
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (60 <= orientation && orientation <= 120) {
				// BACK LAND
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			return -1;
		}
	}
}
