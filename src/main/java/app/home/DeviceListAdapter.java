/*
 * Shows the home screen's device list as one row per device, and turns taps on a row or its
 * buttons into the matching screen or player launch. setDevices copies a filtered list into the
 * adapter's own list and updates a stored alert flag. getView then binds each row through the
 * update helpers and tags every clickable view with its row position. The single onClick handler
 * reads that tag back to index the list, so a position is only valid while the list stays
 * unchanged. The DeviceManager singleton supplies hub and accessory lookups, some of them
 * asynchronous.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.smartlock.SmartLockEntryActivity;
import com.cydedex.thermostat.mainpage.ThermostatHomeActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.room.RoomLiveFragment;
import com.cydedex.ui.sensor.ceilinglamp.CeilingLampActivity;
import com.cydedex.ui.sensor.curtain.CurtainSettingActivity;
import com.cydedex.ui.sensor.curtain.CurtainThirdSettingActivity;

import app.api.OpReporter;
import app.devset.SharedDeviceSettingFragment;
import app.http.HttpRequestManager.OnHttpResultListener;
import app.http.UrlConfig;
import app.playback2.CameraPlayLauncher;
import app.prefs.UserPrefs;
import app.util.TypeChecks;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.UrlUtils;
import account.CloudDeviceCache;
import account.DeviceManager;
import alert.home.AlarmListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class DeviceListAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Each Intent is started from this context, and the row layouts are inflated with it.
	 */
	private Context				context;
	/**
	 * The adapter's own list, filled only by setDevices; getCount treats null as empty.
	 */
	private List				devices;
	private DeviceManager		dm;
	/**
	 * Key under which every clickable view of a row stores its row position for onClick.
	 */
	private static final int	viewTagKey	= AppResources.id.view_tag_index;
	/**
	 * The date is read once, in the constructor, so the seasonal icon check uses the day the
	 * adapter was built. month is zero-based, as Calendar.MONTH returns it.
	 */
	private int					month, day;
	/**
	 * When false, onClick ignores every tap; setClickable changes it.
	 */
	private boolean				clickable	= true;

	public DeviceListAdapter(Context context, List devs)
	{
		this.context = context;
		dm = DeviceManager.getInstance();
		setDevices(devs);
		final Calendar calendar = Calendar.getInstance();
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		Logger.logDebugMessage("month:" + month + "   day:" + day);
	}

	/**
	 * Stores "Alert" if any device has no_read_num above zero, and an empty string otherwise. Both
	 * setDevices and openDeviceDetail call this after changing unread counts.
	 */
	private void updateAlertState(List devices)
	{
		boolean hasnewAlert = false;
		for (DeviceItem d : (List<DeviceItem>) devices)
		{
			if (d.no_read_num > 0)
			{
				hasnewAlert = true;
			}
		}
		if (hasnewAlert)
		{
			UserPrefs.putUserString("key_alarm_info_new", "Alert");
		}
		else
		{
			UserPrefs.putUserString("key_alarm_info_new", "");
		}
	}

	/**
	 * Caches the row's child views so that a recycled convertView skips the findViewById calls.
	 */
	private class ViewHolder
	{
		SimpleDraweeView	deviceIcon;
		TextView			nameText;
		TextView			statusText;

		View				playBackView;
		View				playLiveView;
		ImageView			playLiveIcon, playBackIcon;
		View				lightView;
		View				itemLayout;
		View				irrigationView;														// schedule
	}

	@Override
	public int getCount()
	{
		return devices != null ? devices.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
			// A new row is inflated only when no recycled view is offered, and its holder is
			// stored as the view's plain tag for reuse.
			convertView = View.inflate(context, AppResources.layout.item_home_device_mode, null);
			holder = new ViewHolder();
			holder.itemLayout = convertView.findViewById(AppResources.id.ll);
			holder.deviceIcon = convertView.findViewById(AppResources.id.iv_device_icon);
			holder.nameText = convertView.findViewById(AppResources.id.tv_device_name);
			holder.statusText = convertView.findViewById(AppResources.id.tv_status);

			holder.playBackView = convertView.findViewById(AppResources.id.ll_play_back);
			holder.playLiveView = convertView.findViewById(AppResources.id.ll_play_live);
			holder.lightView = convertView.findViewById(AppResources.id.ll_light);
			holder.irrigationView = convertView.findViewById(AppResources.id.ll_irrigation);
			holder.playLiveIcon = convertView.findViewById(AppResources.id.iv_play_live);
			holder.playBackIcon = (ImageView) convertView.findViewById(AppResources.id.iv_play_back);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// 圣诞节
		if ((month + 1 == 12 && day >= 22) || (month + 1 == 1 && day <= 15))
		{
			holder.playLiveIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.playBackIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.playLiveIcon.setImageResource(AppResources.drawable.ic_playlive_chrismes);
			holder.playBackIcon.setImageResource(AppResources.drawable.ic_playback_chrismes);
		}
		// An exception while binding is printed and swallowed, so the row is still returned,
		// possibly only partly bound.
		try
		{
			bindItem(position, convertView, holder);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}

	private void bindItem(int position, View convertView, ViewHolder holder)
	{
		// The caller must pass a position below getCount; the cast assumes every entry is a
		// DeviceItem, as setDevices ensures.
		DeviceItem device = (DeviceItem) devices.get(position);

		updateIcon(holder, device);

		holder.nameText.setText(device.getDeviceName());

		updateStatusText(holder, device);
		updateButtonVisibility(holder, device);
		hideLightView(holder, device);
		updateIrrigationVisibility(holder, device);

		// The position is written on every bind, not only on inflate, because a recycled row can
		// now stand for a different device.
		convertView.setTag(viewTagKey, position);
		holder.itemLayout.setTag(viewTagKey, position);
		holder.itemLayout.setOnClickListener(this);
		holder.playLiveView.setTag(viewTagKey, position);
		holder.playLiveView.setOnClickListener(this);
		holder.playBackView.setTag(viewTagKey, position);
		holder.playBackView.setOnClickListener(this);
		holder.lightView.setTag(viewTagKey, position);
		holder.lightView.setOnClickListener(this);
		holder.irrigationView.setTag(viewTagKey, position);
		holder.irrigationView.setOnClickListener(this);
	}

	private void updateIrrigationVisibility(ViewHolder holder, DeviceItem device)
	{
		// Only type 25 shows the irrigation button; onClick opens IrrigationActivity for it.
		if (device.type() == 25)
		{
			holder.irrigationView.setVisibility(View.VISIBLE);
		}else
		{
			holder.irrigationView.setVisibility(View.GONE);
		}
	}

	private void hideLightView(ViewHolder holder, DeviceItem device)
	{
		if (device.type() != 6 && device.type() != 14)
		{
			holder.lightView.setVisibility(View.GONE);
		} else
		{
			holder.lightView.setVisibility(View.GONE);
		}
	}

	private void updateButtonVisibility(ViewHolder holder, DeviceItem device)
	{
		// Both playback buttons are hidden for target types and types 15, 16 and 19. Type 31 keeps
		// only live view and type 25 hides both, while every other type shows both.
		if (TypeChecks.isTargetType(device.type()) || device.type() == 15 || device.type() == 16 || device.type() == 19)
		{
			holder.playLiveView.setVisibility(View.GONE);
			holder.playBackView.setVisibility(View.GONE);

		} else if(device.type() == 31)
		{
			holder.playLiveView.setVisibility(View.VISIBLE);
			holder.playBackView.setVisibility(View.GONE);
		}else if(device.type() == 25)
		{
			holder.playLiveView.setVisibility(View.GONE);
			holder.playBackView.setVisibility(View.GONE);
		}
		else
		{
			holder.playLiveView.setVisibility(View.VISIBLE);
			holder.playBackView.setVisibility(View.VISIBLE);
		}
	}

	private void updateStatusText(ViewHolder holder, DeviceItem device)
	{
		// Chooses the status line per type: online state for 15/16, temperature and humidity for
		// 19, next schedule for 25 and lock state for 29. For any other type a switched-off device
		// shows that, and otherwise the line comes from the unread alert count.
		if (device.type() == 15 || device.type() == 16)
		{
			holder.statusText.setText(device.isOnline() ? AppResources.string.online : AppResources.string.offline);
		} else if (device.type() == 19)
		{
			if (device.isOnline())
			{
				// A temp_show_type of 0 shows current_temp as it is; any other value converts it
				// first. The int cast truncates, so 21.9 shows as 21.
				int showTemperature = device.temp_show_type == 0 ? (int) device.current_temp : (int) CommonUtils.fahrenheitToCelsius(device.current_temp);
				int humidity = (int) device.current_hum;
				String temperatureString = AppUtils.getStringRes(AppResources.string.txt_thermostat_temp_humi);
				temperatureString = String.format(temperatureString, showTemperature, humidity);
				holder.statusText.setText(temperatureString);
			} else
			{
				holder.statusText.setText(AppResources.string.offline);
			}
		} else if (device.type() == 25)
		{
			if(device.isOnline())
			{
				if(device.next_water_time!=0) {
					// next_water_time holds seconds, so it is scaled to milliseconds; the long
					// literal keeps large timestamps from overflowing int.
					holder.statusText.setText(context.getResources().getString(AppResources.string.txt_schedule_next) + DateUtils.formatLocal("dd/MM hh:mm a", device.next_water_time * 1000L));
				}else
					holder.statusText.setText(context.getResources().getString(AppResources.string.txt_schedule_no_plan));
			}else
				holder.statusText.setText(AppResources.string.offline);
		} else if (device.type() == 29)
		{
			if(device.isOnline())
			{
				if(device.locked==0)
					holder.statusText.setText(AppResources.string.txt_smartlock_device_list_status_unlocked);
				else
					holder.statusText.setText(AppResources.string.txt_smartlock_device_list_status_locked);
			}else
				holder.statusText.setText(AppResources.string.offline);
		} else if (!device.isDeviceon())
		{
			holder.statusText.setText(AppResources.string.device_is_turnoff);
		} else
		{
			// A count of -1 shows "no new alerts" only for target types and is blank for the rest.
			// 0 means no new alerts, and 1 or any other value, including other negatives, falls to
			// "has new alert".
			switch (device.no_read_num)
			{
				case -1:
				{
					if (TypeChecks.isTargetType(device.type()))
					{
						holder.statusText.setText(AppResources.string.no_new_alerts);
					} else
					{
						holder.statusText.setText("");
					}
				}
					break;
				case 0:
					holder.statusText.setText(AppResources.string.no_new_alerts);
					break;
				case 1:
					holder.statusText.setText(AppResources.string.has_new_alert);
					break;
				default:
					holder.statusText.setText(AppResources.string.has_new_alert);
					break;
			}
		}
	}

	private void updateIcon(ViewHolder holder, DeviceItem device)
	{
		// Types 65535, 32, 33 and 29 get fixed drawables. Other types use the accessory icon when
		// they have no device_model and are target types; otherwise the icon is fetched by model.
		if (device.type() == 65535)
		{
			holder.deviceIcon.setImageResource(AppResources.drawable.dev_icon_group);
		} else if (device.type() == 32)
		{
			holder.deviceIcon.setImageResource(AppResources.drawable.dev_icon_ceiling_lamp);
		} else if (device.type() == 33)
		{
			holder.deviceIcon.setImageResource(AppResources.drawable.dev_icon_curtain_third);
		} else if (device.type() == 29)
		{
			holder.deviceIcon.setImageResource(AppResources.drawable.product_icon_lock);
		} else
		{
			if (TextUtils.isEmpty(device.device_model) && TypeChecks.isTargetType(device.type()))
			{
				holder.deviceIcon.setImageResource(AccessItem.getAccIcon(device.type()));
			} else
			{
				// The placeholder is set before the asynchronous load so that a recycled row does
				// not keep the previous device's picture while the request runs.
				holder.deviceIcon.setImageResource(AppResources.drawable.dev_icon_ipc);

				// The model's icon URL is signed with the user token and loaded at 100x100 into
				// the same view.
				ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrl(device.device_model)), holder.deviceIcon, 100, 100);
			}
		}
	}

	/**
	 * Launches playback for the tapped row in the given mode; onPlayLiveClick passes 0 and the
	 * playback paths pass 2.
	 */
	private void openDevice(View view, final int mode)
	{
		int index = (Integer) view.getTag(viewTagKey);
		final DeviceItem device = (DeviceItem) devices.get(index);
		if (device.type() == 65535)
		{
			// For type 65535 the member devices are fetched first, and the launch happens only in
			// the callback, after fillDevices has attached them to the item.
			dm.queryDevicesByIds(device.members, new DeviceManager.DeviceListCallback()
			{
				@Override
				public void onResult(List result)
				{
					device.fillDevices(result);

					CameraPlayLauncher.launch(context, device, 0, mode, 0L);
				}
			});
		} else if (device.type() == 8)
		{
			// For type 8 the first passive device is requested with no callback, before the launch
			// and without waiting for it.
			ArrayList<AccessItem> passive_devices = device.passive_device;
			if (passive_devices != null && passive_devices.size() > 0)
			{
				String passiveId = device.passive_device.get(0).physical_id;
				dm.getDeviceAsync(passiveId, null);
			}

			if (mode == 2)
			{
				CameraPlayLauncher.launchPlayer(context, device, 0, mode, 0L, false);
			} else
			{
				CameraPlayLauncher.launch(context, device, 0, mode, 0L);
			}
		} else if (device.type() == 31)
		{
			// For type 31 the hub is looked up asynchronously. Nothing is launched if the hub is
			// not found.
			final String hub_id = device.hub_id;
			dm.getDeviceAsync(hub_id, new DeviceManager.DeviceItemCallback()
			{
				@Override
				public void onDevice(DeviceItem hubDevice)
				{
					if (hubDevice != null)
					{
						// The hub item is copied, not edited, so the cached hub keeps its own
						// values. The copy takes this child's channel, name, hub and battery
						// fields, and the player opens at the child's channel_id.
						DeviceItem copy = (DeviceItem) hubDevice.copy();
						int channelId = copy.channel_id = device.channel_id;
						copy.real_name = device.device_name;
						copy.device_name = copy.real_name;
						copy.hub_id = device.hub_id;
						copy.hub_type = device.hub_type;
						copy.battery_level = device.battery_level;
						copy.device_extend_capacity = device.device_extend_capacity;
						copy.device_supply_capacity = device.device_supply_capacity;
						CameraPlayLauncher.launch(context, copy, channelId, mode, 0L);
					}

				}
			});
		} else if (device.type() == 36 || device.type() == 38)
		{
			CameraPlayLauncher.launch(context, device, 0, mode, 0L);
		} else
		{
			if (mode == 2)
			{
				CameraPlayLauncher.launchPlayer(context, device, 0, mode, 0L, false);
			} else
			{
				CameraPlayLauncher.launch(context, device, 0, mode, 0L);
			}

		}
	}

	/**
	 * Opens the alert list for the device and then sets that row's unread count to 0. It refreshes
	 * the list and the stored alert flag, so the badge clears as the screen opens.
	 */
	private void openDeviceDetail(DeviceItem item, int position)
	{
		Intent intent = new Intent(context, StandardActivity.class);
		intent.putExtra("extra_fragment", AlarmListFragment.class);
		if (!TextUtils.isEmpty(item.hub_id))
		{
			// A type 0 item whose hub lists it as a passive device is sent with its own
			// physical_id as the hub id and no separate device id. In every other case with a
			// hub_id, both hub_id and physical_id are passed.
			if (item.type() == 0)
			{
				DeviceItem hubDevice = findHubDevice(item);
				if (hubDevice != null)
				{
					intent.putExtra("extra_hub_physical_id", item.physical_id);
				} else
				{
					intent.putExtra("extra_hub_physical_id", item.hub_id);
					intent.putExtra("extra_physical_id", item.physical_id);
				}
			} else
			{
				intent.putExtra("extra_hub_physical_id", item.hub_id);
				intent.putExtra("extra_physical_id", item.physical_id);
			}
		} else
		{

			intent.putExtra("extra_hub_physical_id", item.physical_id);
		}
		if (item.type() == 65535)
		{
			intent.putExtra("extra_is_group", true);
		}
		context.startActivity(intent);
		DeviceItem deviceItem = (DeviceItem) devices.get(position);
		deviceItem.no_read_num = 0;
		notifyDataSetChanged();
		updateAlertState(devices);
	}

	/**
	 * Returns the cached hub only if its passive_device list contains an entry whose physical_id
	 * matches the accessory's, ignoring case. Otherwise, or when hub_id is empty, it returns null.
	 */
	public DeviceItem findHubDevice(DeviceItem accessory)
	{
		if (!TextUtils.isEmpty(accessory.hub_id))
		{
			DeviceItem hub = DeviceManager.getInstance().getDevice(accessory.hub_id);
			int channel_id = -1;
			if (hub != null && hub.passive_device != null)
			{
				for (int i = 0; i < hub.passive_device.size(); i++)
				{
					// The loop keeps scanning after a match, so the last matching entry's
					// channel_id wins. Only whether a match was found affects the result.
					if (accessory.physical_id.equalsIgnoreCase(hub.passive_device.get(i).physical_id))
					{
						channel_id = hub.passive_device.get(i).channel_id;
					}
				}
			}
			if (channel_id != -1)
			{
				return hub;
			}
		}
		return null;
	}

	private void openLightControl(View view)
	{
		int index = (Integer) view.getTag(viewTagKey);
		DeviceItem device = (DeviceItem) devices.get(index);
		Intent intent = new Intent(context, LightControlActivity.class);
		intent.putExtra("extra_device_id", device.physical_id);
		context.startActivity(intent);
	}

	/**
	 * Does nothing when hub_id is empty, the hub is not found, or the hub has no accessory with
	 * this physical_id.
	 */
	private void openCeilingLamp(DeviceItem lamp)//吸顶灯
	{
		final String hub_id = lamp.hub_id;
		final String physicalId = lamp.physical_id;

		if (!TextUtils.isEmpty(hub_id))
		{
			dm.getDeviceAsync(hub_id, new DeviceManager.DeviceItemCallback()
			{
				@Override
				public void onDevice(DeviceItem device)
				{
					if (device != null)
					{
						AccessItem ceiling_lamp = device.getAccessItem(physicalId);

						if (ceiling_lamp != null)
						{
							Intent intent = new Intent(context, CeilingLampActivity.class);
							intent.putExtra("device_item", device);
							intent.putExtra("extra_access_item", ceiling_lamp);
							// The start happens inside an asynchronous callback, and NEW_TASK lets
							// it start when the context is not an Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}
				}
			});
		}
	}

	private void openUnownedDevice(DeviceItem device)
	{
		Intent it = new Intent(context, StandardActivity2.class);
		// Owned devices open DeviceSettingFragment by physical id. Others open
		// SharedDeviceSettingFragment with the whole item passed in the Intent.
		if (device.isOwned())
		{
			it.putExtra("extra_fragment", DeviceSettingFragment.class);
			it.putExtra("extra_physical_id", device.physical_id);
		} else
		{
			it.putExtra("extra_fragment", SharedDeviceSettingFragment.class);
			it.putExtra("device_item", device);
		}
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}

	private void openRoomLive(DeviceItem device)
	{
		ArrayList<String> idList = new ArrayList<String>();
		// Requires passive_device to be non-null; each passive device's physical_id is passed on
		// as the list of rooms to show live.
		for (int i = 0; i < device.passive_device.size(); i++)
		{
			idList.add(device.passive_device.get(i).physical_id);
		}

		Intent intentLive = new Intent(context, StandardActivity.class);
		intentLive.putExtra("extra_fragment", RoomLiveFragment.class);
		intentLive.putExtra("all_device", false);
		intentLive.putStringArrayListExtra("extra_id_list", idList);
		intentLive.putExtra("extra_title", device.getDeviceName());
		intentLive.putExtra("extra_hub_device", device);
		intentLive.putExtra("extra_show_setting", true);
		context.startActivity(intentLive);
	}

	private void onItemClick(View view)
	{
		int index = (Integer) view.getTag(viewTagKey);
		final DeviceItem device = (DeviceItem) devices.get(index);

		// Sends a row tap to a type-specific screen, and any type not listed here goes to the
		// alert list through openDeviceDetail.
		if (device.type() == 15 || device.type() == 16)
		{
			openUnownedDevice(device);
		} else if (device.type() == 30)
		{
			openRoomLive(device);
		}else if (device.type() == 28)
		{
			openCurtainSetting(device);
		}else if(device.type() == 33)
		{
			openCurtainThirdSetting(device);
		}else if(device.type() == 29)
		{
			openSmartLock(device);
		}else if(device.type() == 32)
		{
			openCeilingLamp(device);
		}else if(device.type() == 19)
		{
			openThermostat(device);
		}else
		{
			openDeviceDetail(device, index);
		}
	}

	/**
	 * 打开智能窗帘
	 */
	public void openCurtainSetting(DeviceItem device)
	{
		// Offline devices get a toast and no screen; openCurtainThirdSetting, openSmartLock and
		// openThermostat follow the same rule.
		if (!device.isOnline())
		{
			AppUtils.showCenteredToastRes(AppResources.string.device_is_offline);
			return;
		}
		Intent intent = new Intent(context, CurtainSettingActivity.class);
		intent.putExtra("extra_device_id", device.physical_id);
		intent.putExtra("extra_device_type", device.type());
		context.startActivity(intent);
	}

	public void openCurtainThirdSetting(DeviceItem device)
	{
		if (!device.isOnline())
		{
			AppUtils.showCenteredToastRes(AppResources.string.device_is_offline);
			return;
		}
		Intent intent = new Intent(context, CurtainThirdSettingActivity.class);
		intent.putExtra("extra_device_id", device.physical_id);
		intent.putExtra("extra_device_type", device.type());
		// Unlike openCurtainSetting, this also passes the hub id and hub type.
		intent.putExtra("extra_device_hub_id", device.hub_id);
		intent.putExtra("extra_device_hub_type", device.hub_type);
		context.startActivity(intent);
	}

	private void onLightClick(View view)
	{
		openLightControl(view);
	}

	private void onPlayLiveClick(View view)
	{
		openDevice(view, 0);
	}

	/**
	 * Picks the playback path from ownership, CVR support, whether CVR is on, and the cached cloud
	 * status. Devices not owned always go through openDevice in mode 2.
	 */
	private void onPlayBackClick(View view)
	{
		int index = (Integer) view.getTag(viewTagKey);
		DeviceItem item = (DeviceItem) devices.get(index);

		if (item.type() == 14)
		{
			// Type 14 is treated as supporting CVR by setting the flag on the list's own item, so
			// the change stays on that item after this call.
			item.support_cvr = 1;
		}

		if (item.isOwned())
		{
			if (item.support_cvr != 0)
			{
				if (item.if_cvr != 0)
				{
					Log.e("aaa", "A00C");
					openDevice(view, 2);
				} else // 未开启云
				{
					// With CVR off, the cloud cache status picks the launch mode. Statuses 2 and 6
					// use mode 4, statuses 0, 1, 3, 4 and 5 use mode 3, and any other status or a
					// missing cache entry falls back to openDevice in mode 2. For example, status
					// 2 launches mode 4 at channel 0.
					CloudDeviceItem cloudDevice = CloudDeviceCache.getInstance().findDevice(item.physical_id);
					if (cloudDevice != null)
					{
						Log.e("aaa", "A001");
						switch (cloudDevice.status)
						{
							case 0:
							{
								Log.e("aaa", "A002");
								CameraPlayLauncher.launch(context, item, 0, 3, 0L);
							}
								break;
							case 1:
							{
								Log.e("aaa", "A003");
								CameraPlayLauncher.launch(context, item, 0, 3, 0L);
							}
								break;
							case 2:
							{
								Log.e("aaa", "A004");

								CameraPlayLauncher.launch(context, item, 0, 4, 0L);
							}
								break;
							case 3:
								Log.e("aaa", "A005");

								CameraPlayLauncher.launch(context, item, 0, 3, 0L);
								break;
							case 4:
							{
								Log.e("aaa", "A006");
								CameraPlayLauncher.launch(context, item, 0, 3, 0L);
							}
								break;
							case 5:
							{
								Log.e("aaa", "A007");
								CameraPlayLauncher.launch(context, item, 0, 3, 0L);
							}
								break;
							case 6:
							{
								Log.e("aaa", "A008");
								CameraPlayLauncher.launch(context, item, 0, 4, 0L);
							}
								break;
							default:
							{
								Log.e("aaa", "A009");
								openDevice(view, 2);
							}
								break;
						}
					} else
					{
						Log.e("aaa", "A010");
						openDevice(view, 2);
					}
				}
			} else // 不支持CVR
			{
				// Without CVR support, type 65535 goes through openDevice so its members are
				// loaded; other types open the player directly in mode 1.
				if (item.type() == 65535)
				{
					Log.e("aaa", "A00A");
					openDevice(view, 2);
				} else
				{
					Log.e("aaa", "A00B");
					CameraPlayLauncher.launchPlayer(context, item, 0, 1, 0L, false);
				}
			}
		} else
		{
			openDevice(view, 2);
		}
	}

	public void setClickable(boolean clickable)
	{
		this.clickable = clickable;
	}

	/**
	 * Reuses the existing list by clearing it, or creates one on first use, then copies the input
	 * into it. Entries whose device_type is 30 or whose is_owner is 5 are dropped, and a null
	 * input leaves the list empty.
	 */
	public void setDevices(List devices)
	{
		if (this.devices != null)
		{
			this.devices.clear();
		} else
		{
			this.devices = new ArrayList();
		}

		if (devices != null)
		{
			for (int i = 0; i < devices.size(); i++)
			{
				if (((DeviceItem) devices.get(i)).device_type != 30 && ((DeviceItem) devices.get(i)).is_owner != 5)
				{
					this.devices.add((DeviceItem) devices.get(i));
				}
			}
		}

		// The alert flag is recomputed from the filtered list, so dropped entries never set it.
		updateAlertState(this.devices);
	}

	/**
	 * 智能门锁
	 */
	public void openSmartLock(DeviceItem device)
	{
		if (!device.isOnline())
		{
			AppUtils.showCenteredToastRes(AppResources.string.device_is_offline);
			return;
		}
		Intent intent = new Intent(context, SmartLockEntryActivity.class);
		intent.putExtra("device_item", device);
		context.startActivity(intent);
	}

	/**
	 * 恒温器
	 */
	public void openThermostat(DeviceItem device)
	{
		if (!device.isOnline())
		{
			AppUtils.showCenteredToastRes(AppResources.string.device_is_offline);
			return;
		}
		Intent intent = new Intent(context, ThermostatHomeActivity.class);
		intent.putExtra("device_item", device);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v)
	{
		// Every branch routes by the clicked view's id, and each handler reads the row position
		// from the same tag.
		if (clickable)
		{
			if (v.getId() == AppResources.id.ll_play_live)
			{
				onPlayLiveClick(v);
			} else if (v.getId() == AppResources.id.ll_play_back)
			{
				onPlayBackClick(v);
			} else if (v.getId() == AppResources.id.ll_light)
			{
				onLightClick(v);
			} else if (v.getId() == AppResources.id.ll_irrigation)
			{
				// The hub is read from the cache without waiting. If it is missing, the accessory
				// extra is sent as null and the device item is still passed.
				DeviceItem device = (DeviceItem) devices.get((Integer) v.getTag(viewTagKey));
				DeviceItem hub = dm.getDevice(device.hub_id);
				context.startActivity(new Intent(context, com.cydedex.ui.sensor.irrigation.IrrigationActivity.class).putExtra("device_item", device)
						.putExtra("extra_access_item", hub == null ? null : hub.getAccessItem(device.physical_id)));
			} else if (v.getId() == AppResources.id.ll)
			{
				onItemClick(v);
				// A row tap is also reported with code 9 and the current time in seconds. The
				// result is only logged, so a failed report does not affect the tap.
				OpReporter.reportOperation("", 9, System.currentTimeMillis() / 1000L, "ok", new OnHttpResultListener()
				{
					@Override
					public void onHttpResult(int mark, JSONObject result)
					{
						Logger.logDebugTagged("op_report", "CODE_START_APP result:" + mark);
					}
				});
			}
		}
	}
}
