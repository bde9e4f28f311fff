/*
 * Playback fragment that keeps a DevicePlayer for one device and channel, answers what the current
 * device supports and drives screen rotation. getCurrentDevice maps channelIndex to a group member
 * or an NVR child, and most capability checks read that device; some read the top-level
 * deviceItem. A channel switch destroys the player, copies its state into a Bundle with the new
 * play type and channel, and builds a replacement from that Bundle. A lazily created
 * CountdownTimer serves timer listeners until the view is destroyed. An AutoRotateListener made in
 * onStart turns sensor angles into requested orientations.
 */
package app.playback2;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.OrientationEventListener;

import account.DeviceManager;

import com.cydedex.BrandConfig;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.NetPlayer;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;

import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.CountdownTimer;

public abstract class PlayerFragment extends BasePlayFragment implements CountdownTimer.TimerCallback {

    /**
     * When false, onStart creates no orientation listener. It is changed through setAutoRotate,
     * enableAutoRotate and disableAutoRotate.
     */
    private boolean autoRotate = true;
    protected AutoRotateListener orientationListener = null;

    /**
     * Used as a list position for groups and for type-30 backlight, but as a channel_id when
     * looking up an NVR child.
     */
    public int channelIndex = 0;
    /**
     * Channel the last rebuilt player was created for; adjustPlayer compares against it to decide
     * whether a rebuild is needed.
     */
    public int oldChannel = 0;
    public long timestamp = 0;
    public DeviceItem deviceItem = null;
    public AlarmItem alarmItem = null;

    /**
     * Created on the first add and dropped by releaseSession, so a later add starts a new timer.
     */
    protected CountdownTimer videoSession = null;

    public abstract void onDeviceReady();

	/**
	 * Returns false and changes nothing for a negative channel or when the player is not a
	 * DevicePlayer. Mode 0 rebuilds only if the play type, the player's channel or oldChannel
	 * differ. For example, with channel 2 playing and oldChannel 2, switchChannel(2) returns false
	 * while switchChannel(3) rebuilds. Any other mode always rebuilds through createWithMode.
	 */
	private boolean adjustPlayer(int play_type, int newChannel, int mode) {
		Logger.logDebugMessage("adjustPlayer---- play_type:" + play_type
				+ "  newChannel:" + newChannel + " type:" + mode);
		if (newChannel >= 0 && player != null && player instanceof DevicePlayer) {
			NetPlayer player = (DevicePlayer) this.player;
			Logger.logDebugMessage("adjustPlayer---- player.getPlayType():"
					+ player.getPlayType() + "  getChannel():"
					+ getPlayerPackage() + " mOldChannel:" + oldChannel);

			if (mode == 0) {
				if (player.getPlayType() != play_type
						|| getPlayerPackage() != newChannel
						|| oldChannel != newChannel) {
					return createNewPlayer(play_type, newChannel, mode);
				}
				return false;
			} else {
				return createNewPlayer(play_type, newChannel, mode);
			}
		}
		return false;
	}

	/**
	 * The argument is ignored: auto play is on only when the current device is not a new-platform
	 * device. Nothing is set while deviceItem is null.
	 */
	@Override
	protected void setAutoPlay(boolean mAuto) {
		if (deviceItem != null) {
			boolean autoPlaying = !getCurrentDevice().isNewPlatformDevice();
			super.setAutoPlay(autoPlaying);
		}
	}

	@Override
	public void onTimer(int key) {
    }

    /**
     * The listener is added to the shared timer, which is created here if it doesn't exist yet.
     */
    public void addListener(CountdownTimer.TimerCallback listener, long interval) {
        if (videoSession == null) videoSession = new CountdownTimer();
        videoSession.addTimer(listener, interval);
    }

    public boolean switchChannel(int channel) {
		return adjustPlayer(getPlayType(), channel, 0);
    }

	public boolean switchChannelWithType(int channel, int type) {
		return adjustPlayer(getPlayType(), channel, type);
    }

	/**
	 * Every registered listener is cancelled before the timer is dropped.
	 */
	protected void releaseSession() {
		if (videoSession != null) {
			videoSession.cancelAll();
			videoSession = null;
		}
	}

    /**
     * The current player must be a DevicePlayer. It is destroyed first, then its state is saved
     * and play_type and dev_channel are overwritten. The new player therefore resumes with all
     * other saved state unchanged.
     */
    protected boolean resetPlayer(int play_type, int newChannel) {
		DevicePlayer oldPlayer = (DevicePlayer) this.player;
		oldPlayer.destroy();

		Bundle saved = new Bundle();
		oldPlayer.saveState(saved);
		saved.putInt("play_type", play_type);
		saved.putInt("dev_channel", newChannel);

		this.player = createPlayer(saved);
		this.player.restoreState(saved);
		this.player.create(this);
		oldChannel = newChannel;
		return true;
	}

	/**
	 * Same rebuild as resetPlayer, except that the new player starts through createWithMode with
	 * the given mode.
	 */
	protected boolean createNewPlayer(int play_type, int newChannel, int type) {
		Logger.logDebugMessage("createNewPlayer---channel:" + newChannel
				+ " type:" + type);

		DevicePlayer oldPlayer = (DevicePlayer) this.player;
		oldPlayer.destroy();

		Bundle saved = new Bundle();
		oldPlayer.saveState(saved);
		saved.putInt("play_type", play_type);
		saved.putInt("dev_channel", newChannel);

		this.player = createPlayer(saved);
		this.player.restoreState(saved);
		this.player.createWithMode(this, type);
		oldChannel = newChannel;
		return true;
	}

    /**
     * For type 30 the value is stored in the passive_device entry at position channelIndex, not on
     * the device itself; setBacklight writes to the same place.
     */
    public int getBacklight() {
		DeviceItem device = getCurrentDevice();
		if (device.type() == 30)
			return device.passive_device.get(channelIndex).device_backlight;

		return device.device_backlight;
    }

    /**
     * Channel reported by the DevicePlayer, or 0 when there is no player.
     */
    public int getPlayerPackage() {
		if (player != null && player instanceof DevicePlayer)
			return ((DevicePlayer) player).getChannel();
        return 0;
    }

    /**
     * A group returns its member at channelIndex when that index is in range; an out-of-range
     * index falls through to the NVR check and then to deviceItem. An NVR returns its cached child
     * for the channel, or itself if there is none. The result is null only when deviceItem is
     * null.
     */
    public DeviceItem getCurrentDevice() {
		if (deviceItem != null) {
			if (deviceItem.isGroup() && channelIndex < deviceItem.channelCount())
				return deviceItem.getDevice(channelIndex);

			if (deviceItem.isNvr()) {
				DeviceItem child = getNvrChildDevice(channelIndex);
				return child != null ? child : deviceItem;
			}
			return deviceItem;
		}
		return null;
    }

	/**
	 * Returns the hub only when the hub's passive list contains this device's physical id,
	 * compared ignoring case. It returns null when there is no hub_id, the hub is unknown or no
	 * entry matches.
	 */
	public DeviceItem getHubDevice(DeviceItem currentDevice) {
		if (!TextUtils.isEmpty(currentDevice.hub_id)) {
			DeviceItem hubDevice = DeviceManager.getInstance().getDevice(currentDevice.hub_id);
			int channel = -1;
			if (hubDevice != null && hubDevice.passive_device != null) {
				for (int i = 0; i < hubDevice.passive_device.size(); i++) {
					if (currentDevice.physical_id.equalsIgnoreCase(hubDevice.passive_device.get(i).physical_id))
						channel = hubDevice.passive_device.get(i).channel_id;
				}
			}
			if (channel != -1)
				return hubDevice;
		}
		return null;
	}

	/**
	 * Same search as getHubDevice, but yields the matching entry's channel_id, or -1 when there is
	 * none. If several entries match, the last one wins.
	 */
	public int getHubChannel(DeviceItem currentDevice) {
		int channel = -1;
		if (!TextUtils.isEmpty(currentDevice.hub_id)) {
			DeviceItem hubDevice = DeviceManager.getInstance().getDevice(currentDevice.hub_id);
			if (hubDevice != null && hubDevice.passive_device != null) {
				for (int i = 0; i < hubDevice.passive_device.size(); i++) {
					if (currentDevice.physical_id.equalsIgnoreCase(hubDevice.passive_device.get(i).physical_id))
						channel = hubDevice.passive_device.get(i).channel_id;
				}
			}
		}
		return channel;
	}

	/**
	 * Takes the first passive entry whose channel_id equals the channel. It returns only a device
	 * DeviceManager already knows, otherwise null.
	 */
	protected DeviceItem getNvrChildDevice(int channel) {
		if (deviceItem == null || !deviceItem.isNvr()) return null;

		ArrayList<AccessItem> passiveDevices = deviceItem.passive_device;
		if (passiveDevices != null) {
			String childId = null;
			for (AccessItem item : passiveDevices) {
				if (item.channel_id == channel) {
					childId = item.physical_id;
					break;
				}
			}
			if (!TextUtils.isEmpty(childId)) {
				DeviceItem childItem = DeviceManager.getInstance().getDevice(childId);
				if (childItem != null) return childItem;
			}
		}
		return null;
	}

	/**
	 * Builds a new item instead of looking one up. Identity, model, version and channel come from
	 * the access entry; the online, power, status and capacity fields are copied from the NVR.
	 */
	public DeviceItem createChildDeviceItem(int channel) {
		if (deviceItem == null || !deviceItem.isNvr()) return null;

		ArrayList<AccessItem> passiveDevices = deviceItem.passive_device;
		if (passiveDevices != null) {
			DeviceItem childItem = null;
			for (AccessItem item : passiveDevices) {
				if (item.channel_id == channel) {
					childItem = DeviceItem.newInstance(item.physical_id, item.device_type);
					childItem.aes_key = item.aes_key;
					childItem.device_online = deviceItem.device_online;
					childItem.device_on = deviceItem.device_on;
					childItem.device_status = deviceItem.device_status;
					childItem.device_extend_capacity = deviceItem.device_extend_capacity;
					childItem.device_supply_capacity = deviceItem.device_supply_capacity;
					childItem.device_name = item.device_name;
					childItem.device_model = item.device_model;
					childItem.hub_id = item.hub_id;
					childItem.time_zone = item.time_zone;
					childItem.device_version = item.device_version;
					childItem.frame_rate = item.frame_rate;
					childItem.device_channel = item.device_channel;
					return childItem;
				}
			}
		}
		return null;
	}

    /**
     * Returns 0 when there is no DevicePlayer, so isLive is also true without a player.
     */
    public int getPlayType() {
		if (player != null && player instanceof DevicePlayer)
			return ((DevicePlayer) player).getPlayType();
        return 0;
    }

    /**
     * Play type codes used here: 0 live, 1 device playback, 2 cloud URL, 4 cloud time.
     */
    public boolean isCloudTimeMode() {
        return getPlayType() == 4;
    }

    public boolean isCloudUrlMode() {
        return getPlayType() == 2;
    }

    public boolean isDeviceOn() {
        return getCurrentDevice().isDeviceon();
    }

    public boolean isDuplexTalk() {
        DeviceItem device = getCurrentDevice();
		return device != null && device.isExtendValid(27, false);
    }

	public boolean isLive() {
		return getPlayType() == 0;
	}

	public boolean is9vs16Device() {
        return getCurrentDevice().is_9vs16_Device();
    }

    public boolean isWideScreenDoorbell(DeviceItem device) {
        boolean result = false;
		if (device.type() == 3 || device.type() == 8) {
			if (!device.isSimpleDbell()) {
				result = device.isWideScreen();
			} else {
				device = device.getBindDevice();
				if (device != null) return device.isWideScreen();
				result = false;
			}
		}
        return result;
    }

    /**
     * During device playback, a device attached to a hub reports the hub's online state. This
     * applies to group members and to top-level items with device_type 0. Outside playback the
     * current device decides, and a null deviceItem counts as online.
     */
    public boolean isDeviceOffline() {
		boolean result;
		if (isDevicePlayback()) {
			if (deviceItem.isGroup()) {
				DeviceItem child = getCurrentDevice();
				DeviceItem itemHub = getHubDevice(child);
				int iChannel = getHubChannel(child);
				result = (itemHub != null && iChannel != -1) ? itemHub.isOnline() : child.isOnline();
			} else {
				if (deviceItem.device_type == 0) {
					DeviceItem itemHub = getHubDevice(deviceItem);
					int iChannel = getHubChannel(deviceItem);
					result = (itemHub != null && iChannel != -1) ? itemHub.isOnline() : deviceItem.isOnline();
				} else {
					result = deviceItem.isOnline();
				}
			}
			return !result;
        } else {
			DeviceItem device = null;
			if (deviceItem != null) {
				if (deviceItem.isGroup()) {
					device = getCurrentDevice();
				} else if (deviceItem.isNvr()) {
					if (deviceItem != null && deviceItem.isNvr()) {
						device = getCurrentDevice();
						if (device == null) device = createChildDeviceItem(channelIndex);
					}
				} else device = deviceItem;

				if (device != null) {
					result = !device.isOnline();
				} else result = false;
			} else result = false;
			return result;
        }
    }

    public boolean isDevicePlayback() {
        return getPlayType() == 1;
    }

    /**
     * Never allowed for type 14 or for NVR device playback. Custom brands need extend bit 16;
     * others need bit 0x0b or 0x10.
     */
    public boolean canShowSnapshot() {
        boolean mCheck = false;
        if (deviceItem != null) {
            if (!isDevicePlayback() || !deviceItem.isNvr()) {
                DeviceItem device = getCurrentDevice();
                if(device.type() != 14) {
                    if (BrandConfig.isCustomBrand()) {
                        mCheck = device.isExtendValid(16, false);
                    } else mCheck = device.isExtendValid(0x0b, false) || device.isExtendValid(0x10, false);
                }
            }
        }
        return mCheck;
    }

    /**
     * Returns 2 for type 30 and 1 when extend bit 3 is valid (defaulting to true); otherwise -1.
     */
    public int getPlayerMode() {
        int result = -1;
        if (deviceItem != null) {
            if (deviceItem.type() == 30) {
                result = 2;
            } else {
                if (getCurrentDevice().isExtendValid(3, true)) {
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * True for device_type 0xffff or for a device with more than one channel.
     */
    public boolean isMultiChannelDevice() {
        return  (deviceItem != null) && ((deviceItem.device_type == 0xffff) ||
                (1 < deviceItem.channelCount()));
    }

    /**
     * Type 14 is marked as supporting CVR on the device object itself, so the flag persists. With
     * CVR, owners may play back and others need the "pb" permission; without CVR the result is
     * false.
     */
    public boolean canPlaybackRecord() {
		boolean mPb = false;
		DeviceItem device = getCurrentDevice();
        if (device.type() == 14)
		    device.support_cvr = 1;
		if (device.support_cvr > 0) {
			if (device.isOwned()) {
				mPb = true;
			} else {
				mPb = device.hasPermission("pb");
			}
		} else {
			deviceItem.hasPermission("pb");
		}
		return mPb;
    }

    /**
     * && binds tighter than ||, so this means full-screen support, or type 6 that is not wide
     * screen.
     */
    public boolean canFullScreen() {
		return deviceItem != null && (deviceItem.isSupportFullScreenPlay() || deviceItem.type() == 6 && !deviceItem.isWideScreen());
    }

    /**
     * Permission checks use the top-level deviceItem. Types 1 and 2 pass once the shared check is
     * cleared; others need "pb" and extend bit 0x11 on the current device.
     */
    public boolean canUseCloudRecord() {
		DeviceItem device = getCurrentDevice();
		if (deviceItem.isShared() && !deviceItem.hasPermission("pb")) {
			return false;
		} else {
			if (deviceItem.type() == 1 || deviceItem.type() == 2) {
				return true;
			} else {
				if (!deviceItem.hasPermission("pb"))
					return false;
			}
			return device.isExtendValid(0x11, false);
		}
    }

    /**
     * Type 14 never supports talk, and neither does a multi-channel device other than type 30;
     * otherwise extend bit 11 decides.
     */
    public boolean isSupportTalk() {
        if (deviceItem != null) {
            DeviceItem device = getCurrentDevice();
            if (deviceItem.isGroup() && device.type() == 14) {
                return false;
            }

            if (1 < device.channelCount() && device.type() != 30)
                return false;
            if (device.type() == 14) {
                return false;
            }
            return device.isExtendValid(11, false);
        }
        return false;
    }

	public void toggleOrientationLock() {
		if (orientationListener != null)
			orientationListener.toggleOrientation();
	}

	public void addOneShotListener(CountdownTimer.TimerCallback listener, long interval) {
        if (videoSession == null) videoSession = new CountdownTimer();
        videoSession.postTimer(listener, interval);
    }

    public void removeListener(CountdownTimer.TimerCallback listener) {
        if (videoSession != null) {
            videoSession.removeTimer(listener);
        }
    }

	public void setAutoRotate(boolean auto) {
        this.autoRotate = auto;
    }

	public void setBacklight(int backlight) {
		DeviceItem device = getCurrentDevice();
		if (device.type() == 30) {
			device.passive_device.get(channelIndex).device_backlight = backlight;
		} else {
			device.device_backlight = backlight;
		}
    }

    /**
     * The options menu is enabled so the home item reaches onOptionsItemSelected.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    /** Reads the page's device from its "device_item" argument. */
    protected void initDevice(boolean refresh) {
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    /**
     * The listener reference is dropped and all timers are cancelled before the base view
     * teardown.
     */
    @Override
    public void onDestroyView() {
        orientationListener = null;
		releaseSession();

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
            onBackPressed();
			return true;
		} else return super.onOptionsItemSelected(item);
    }

    /**
     * Any previous listener is disabled before it is replaced, so two never run at once.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (autoRotate) {
            if (orientationListener != null) orientationListener.disable();
            orientationListener = new AutoRotateListener(getActivity());
            orientationListener.enable();
        }
    }

    /**
     * The listener is only disabled here, not dropped; onStart builds a fresh one.
     */
    @Override
    public void onStop() {
        if (orientationListener != null) orientationListener.disable();
        super.onStop();
    }

    public void enableAutoRotate() {
        setAutoRotate(true);
        if (orientationListener != null) orientationListener.disable();
        orientationListener = new AutoRotateListener(getActivity());
        orientationListener.enable();
    }

    public void disableAutoRotate() {
        setAutoRotate(false);
        if (orientationListener != null) orientationListener.disable();
    }

    public void updateDeviceInfo(DeviceItem device) {
		if (device != null) getCurrentDevice().updateSomeInfo(device);
    }

    /**
     * Tracks the requested orientation against the sensor. isPending marks a manual toggle that
     * how the device is held hasn't yet caught up with. canRotate and autoRestore record which way
     * that toggle went.
     */
    public static final class AutoRotateListener extends OrientationEventListener {
        private boolean isLandscape = false;
        private boolean isPending = false;
        private boolean canRotate = true;
        private boolean autoRestore = true;
        private Activity activity;

        public AutoRotateListener(Activity activity) {
            super(activity);
			this.activity = activity;
        }

        /**
         * Angles map to four 60-degree bands around 0, 90, 180 and 270; for example, 90 gives
         * reverse landscape and 270 gives landscape. Gaps between the bands, and the unknown angle
         * -1, give UNSPECIFIED, which onOrientationChanged ignores.
         */
        private int getOrientationFromAngle(int orientation) {
			if (orientation >= 0 && orientation <= 30 || orientation >= 330) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			if (150 <= orientation && orientation <= 210) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			if (240 <= orientation && orientation <= 300) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			if (60 <= orientation && orientation <= 120) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        /**
         * Exceptions from setRequestedOrientation are swallowed, and the flags are updated either
         * way.
         */
        public void toggleOrientation() {
            isPending = true;
			if (!isLandscape) {
				try {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} catch (Exception ex) {}
				isLandscape = true;
				canRotate = false;
			} else {
				try {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} catch (Exception ex) {}
				isLandscape = false;
				autoRestore = false;
			}
		}

		@Override
        public void onOrientationChanged(int orientation) {
            // Trace after a toggle to landscape: isLandscape is true, canRotate false and
            // isPending true. Portrait readings hit the break and keep landscape. The first
            // landscape reading clears pending and restores canRotate, after which a portrait
            // reading rotates back. A toggle to portrait works the same way through autoRestore:
            // landscape readings are ignored until a portrait reading sets autoRestore again.
            int screenOrientation = getOrientationFromAngle(orientation);
            switch (screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                if (isPending) {
					if (isLandscape || autoRestore) {
						canRotate = true;
						isPending = false;
						isLandscape = true;
					}
				} else if (!isLandscape) {
					// The sensor's side is followed, so reverse landscape is kept, while portrait
					// is always requested as normal portrait.
					try {
						activity.setRequestedOrientation(screenOrientation);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
                    isLandscape = true;
                    isPending = false;
                }
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                if (isPending) {
					if (isLandscape && !canRotate)
						break;
					autoRestore = true;
					isPending = false;
					isLandscape = false;
                } else if (isLandscape) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					isLandscape = false;
					isPending = false;
                }
                break;
            }
        }
    }

	/**
	 * Finds the child id for the channel, then asks DeviceManager for that device asynchronously.
	 * The callback copies support_cvr into the matching passive entry and notifies the listener
	 * even when no device came back. Returns the result of getDeviceAsync, or false when no child
	 * matches.
	 */
	public boolean loadChildCvr(int channel, OnFinishListener listener) {
		if (deviceItem == null || !deviceItem.isNvr()) return false;

		String mDeviceId = null;
		ArrayList<AccessItem> passiveDevices = deviceItem.passive_device;
		for (AccessItem item : passiveDevices) {
			if (item.channel_id == channel) {
				mDeviceId = item.physical_id;
				break;
			}
		}

		if (!CommonUtils.isNullOrEmpty(mDeviceId)) {
			return DeviceManager.getInstance().getDeviceAsync(mDeviceId, new DeviceManager.DeviceItemCallback() {
				@Override
				public void onDevice(DeviceItem device) {
					ArrayList<AccessItem> items = deviceItem.passive_device;
					for (AccessItem item : items) {
						if (device != null && device.physical_id.equals(item.physical_id)) {
							item.support_cvr = device.support_cvr;
							break;
						}
					}
					if (listener != null)
						listener.onCompleted();
				}
			});
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// AppUtils.isLandscape() is true in portrait: there back press exits through the base
		// handler. In landscape it toggles the orientation and consumes the event.
		if (AppUtils.isLandscape()) {
			return super.onBackPressed();
		} else {
            if (orientationListener != null)
                orientationListener.toggleOrientation();
            return true;
		}
	}

    /**
     * Pairs a MediaItem with a thumbnail that starts null. Both constructors pass 1 as MediaItem's
     * second argument and attach image_url through setVideo.
     */
    public static class MediaEntry {
        public Bitmap thumbnail = null;
        public MediaItem mediaItem = null;

		public MediaEntry(String id, String image_url, String play_url, String type, int w, int h, String desc) {
			mediaItem = new MediaItem(id, 1, play_url, type, w, h, desc);
			mediaItem.setVideo(image_url);
        }

        public void setMediaType(int mType) {
            mediaItem.setType(mType);
        }

		public MediaEntry(String id, String image_url, String play_url, String type, int w, int h, String desc, int t) {
			mediaItem = new MediaItem(id, 1, play_url, type, w, h, desc, t);
			mediaItem.setVideo(image_url);
        }
    }

	/**
	 * Called by loadChildCvr once the child lookup finishes.
	 */
	public interface OnFinishListener {
		void onCompleted();
	}
}
