/*
 * Backs a list of alarm rows: incoming AlarmItem lists are wrapped in AlarmEntry objects that
 * carry a GMT date label and date-group flags, with some alarm types dropped and ids already held
 * skipped. getView inflates or reuses a row, picks its background by position and hands it to
 * bindView, which fills most of the row only after DeviceManager returns the alarm's device
 * through a callback. An optional select mode keeps a set of chosen AlarmItem objects, toggled per
 * row or all at once, and turns the type icon into a selection marker. The IAlertAdapter methods
 * delegate to the older methods and add notifyDataSetChanged where those lack it.
 */
package com.cydedex.ui.event.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.google.gson.Gson;
import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import account.AlarmRequestManager;
import account.DeviceManager;

import app.util2.CommonUtils;
import app.util2.DisplayUtil;
import app.util2.DateUtils;
import app.util2.UrlUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlarmAdapter extends BaseAdapter implements IAlertAdapter
{
	private AlarmRequestManager alarmRequestManager = null;
	
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Holds AlarmEntry wrappers, not AlarmItem objects, so every read casts; use getAlarmItem or
	 * getAlarmItems to get the alarms themselves.
	 */
	private List alarmItems;
	
	/**
	 * Holds AlarmItem references, not entries; stays null until select mode is turned on by the
	 * constructor or setEditMode(true).
	 */
	private Set selectedItems = null;
	private boolean selectMode;
	
	private DeviceManager deviceManager;
	
	/**
	 * Wraps one alarm with its day label; showHeader marks the first entry of a run of entries
	 * sharing the same label.
	 */
	private class AlarmEntry 
	{
		public AlarmItem alarm;
		public String dateText = null;
		
		public boolean showHeader = false;
		public boolean isGroupStart = false;
		public boolean isGroupEnd = false;
		
		public AlarmEntry(AlarmItem alarm)
		{
			this.alarm = alarm;
			// The label is formatted in the GMT zone, so entries are grouped by GMT calendar day
			// rather than the phone's local day.
			this.dateText = DateUtils.formatInGmtZone("MMM dd, yyyy", alarm.create_time);
		}
	}
	
	/**
	 * Get the alarm date text of last item
	 *  
	 * @return string key for a date group
	 */
	private String getLastDateLabel()
	{
		// Gives addAlarms the label of the current tail, so a new batch that continues the same
		// day adds no second header.
		if (!CommonUtils.isListEmpty(alarmItems))
		{
			return ((AlarmEntry)alarmItems.get(alarmItems.size() - 1)).dateText;
		}
		
		return null;
	}
	
	/**
	 * Show or hide the unread flag of an alarm
	 * 
	 * @param flagView - view of the flag
	 * @param item - target alarm
	 * @param disableUnread - hides the flag when true
	 */
	private void updateUnreadFlag(TextView flagView, AlarmItem item, boolean disableUnread)
	{
		// Native brands get the accent colour first; the night-mode branches below may then
		// replace it.
		if (BrandConfig.isNativeBrand()) 
		{
			flagView.setTextColor(context.getResources().getColor(AppResources.color.color_accent));
		}
		
		 // The flag appears only for main alarms (is_main 1) that are unread, not disabled by the
		 // caller and whose cloud_playback is not 2. Types 0, 16 and 26 keep whatever text the
		 // view already holds, while every other type gets the motion flag text.
		 if (item.is_main != 1) 
		{
			flagView.setVisibility(View.GONE);
		}
		else if (item.if_read == 0 && !disableUnread && item.cloud_playback != 2)
		{
			flagView.setVisibility(View.VISIBLE);
 			switch (item.type)
			{
				case 0:
				case 16:
				case 26:

					if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
					{
						flagView.setTextColor(context.getResources().getColor(AppResources.color.text_color_yellow_green_1));
					}

					break;
				default:
					if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
					{
						flagView.setTextColor(context.getResources().getColor(AppResources.color.text_color_yellow_green_1));
					}
					flagView.setText(AppResources.string.txt_update_flag_motion);
					break;
			}
		}
		else
		{
			flagView.setVisibility(View.GONE);
		}
		
		// Select mode hides the flag whatever the branches above decided.
		if (selectMode) flagView.setVisibility(View.GONE);
	}
	
	private void setWaterLevelIcon(ImageView typeIcon, int level)
	{
		// Covers levels -1 to 5; any other level leaves the image as it was.
		switch (level)
		{
		case -1:
			typeIcon.setImageResource(AppResources.drawable.alert_water_overflow);
			break;
		case 0:
			typeIcon.setImageResource(AppResources.drawable.alert_water_level_0);
			break;
		case 1:
			typeIcon.setImageResource(AppResources.drawable.alert_water_level_1);
			break;
		case 2:
			typeIcon.setImageResource(AppResources.drawable.alert_water_level_2);
			break;
		case 3:
			typeIcon.setImageResource(AppResources.drawable.alert_water_level_3);
			break;
		case 4:
			typeIcon.setImageResource(AppResources.drawable.alert_water_level_4);
			break;
		case 5:
			typeIcon.setImageResource(AppResources.drawable.alert_water_level_5);
			break;
		}
	}
	
	/**
	 * show icon of alarm according to alarm type
	 */
	private void setTypeIcon(ImageView typeIcon, AlarmItem item)
	{
		// if on select mode
		if (selectMode)
		{
			// In select mode the icon becomes the selection marker, and its selected state comes
			// from membership in selectedItems.
			typeIcon.setVisibility(View.VISIBLE);
			typeIcon.setImageResource(AppResources.drawable.alarm_select);
			typeIcon.setSelected(selectedItems.contains(item));
			return;
		}
		
 		// Outside select mode the icon is hidden, but an image is still chosen for the alarm type
 		// below.
 		typeIcon.setVisibility(View.GONE);
		
 		switch (item.type)
		{
			case 0:
			case 16:
			case 26:
				typeIcon.setImageResource(AppResources.drawable.alert_motion);
				break;
			case 17:
				typeIcon.setImageResource(AppResources.drawable.alert_smoke);
				break;
			case 18:
				typeIcon.setImageResource(AppResources.drawable.alert_gas);
				break;
				
			case 19:
				typeIcon.setImageResource(AppResources.drawable.alert_emergency_button);
				break;
				
			case 9:
				typeIcon.setImageResource(AppResources.drawable.alert_baby_cring);
				break;
				
			case 7:
				typeIcon.setImageResource(AppResources.drawable.alert_db_answer);
				break;
			case 10:
				typeIcon.setImageResource(AppResources.drawable.alert_db_refuse);
				break;
			case 20:
				typeIcon.setImageResource(AppResources.drawable.alert_mode_home);
				break;
				
			case 21:
				typeIcon.setImageResource(AppResources.drawable.alert_mode_away);
				break;
			case 22:
				typeIcon.setImageResource(AppResources.drawable.alert_mode_sleep);
				break;
			case 24:
				typeIcon.setImageResource(AppResources.drawable.alert_sound_light);
				break;
			case 25:
				typeIcon.setImageResource(AppResources.drawable.alert_buzzer_close);
				break;
			case 34:
				typeIcon.setImageResource(AppResources.drawable.alert_face_recognition);
				break;
			case 27:
				typeIcon.setImageResource(AppResources.drawable.alert_remoter);
				break;
			case 28:
				setWaterLevelIcon(typeIcon, item.water_level);
				break;
			case 12:
				typeIcon.setImageResource(AppResources.drawable.alert_dr_open);
				break;
			case 13:
				typeIcon.setImageResource(AppResources.drawable.alert_dr_close);
				break;

			case 38:
				typeIcon.setImageResource(AppResources.drawable.icon_alarm_smartlock_unlock);
				break;
			case 39:
				typeIcon.setImageResource(AppResources.drawable.icon_alarm_smartlock_lock);
				break;

			default:
				typeIcon.setImageResource(AppResources.drawable.alert_other);
				break;
		}
	}
	
	public AlarmAdapter(Context context)
	{
		// Starts empty and without select mode; selectedItems stays null until setEditMode(true).
		this(context, null, false);
	}

	public AlarmAdapter(Context context, List alarmItems, boolean useSelectMode)
	{
		// The list must exist before addAlarms runs, because addAlarms reads and appends to it.
		this.alarmItems = new ArrayList<AlarmEntry>();
		this.context = context;
		this.selectMode = useSelectMode;
 		this.inflater = LayoutInflater.from(context);
 		this.alarmRequestManager = AlarmRequestManager.getInstance();
		
		if (selectMode)
		{
			this.selectedItems = new HashSet();
		}
		
		// set alarms to dispaly
 		addAlarms(alarmItems);
	}
	
	public List getAlarmItems() 
	{
		// Unwraps the entries into a new list of AlarmItem; returns null rather than an empty list
		// when nothing is held.
		if (!CommonUtils.isListEmpty(alarmItems))
		{
			List list = new ArrayList();
			for (AlarmEntry alarm : (List<AlarmEntry>)alarmItems)
			{
				list.add(alarm.alarm);
			}
			return list;
		}
		
		return null;
	}

	/**
	 * Add alarms to the list
	 * 
	 * @return number of alarms that were already in the list
	 */
	public int addAlarms(List alarms)
 	{
 		// Counts incoming alarms whose id was found during the duplicate check; dropped types are
 		// not counted.
 		int count = 0;

		if (!CommonUtils.isListEmpty(alarms))
		{
			String lastDateLabel = getLastDateLabel();
			
			// once an alarm is not found in list, the following ones are added without checking
			boolean needAdd = false;
			
			for (AlarmItem alarm : (List<AlarmItem>)alarms)
			{
				// Alarms of types 11, 24, 25, 31, 32 and 33 are dropped here and never shown.
				if (!(alarm.type == 11 || alarm.type == 24 
						|| alarm.type == 25 || alarm.type == 31 || alarm.type == 32
						|| alarm.type == 33)) 
				{
					// in case of items duplication in list
					if (!needAdd)
					{
						// The scan runs from the tail, where an overlapping batch repeats items.
						// Once one alarm is missing, needAdd stays true and no later alarm is
						// checked. Example: held ids a, b, c and batch c, d, c: the first c is
						// found (count 1), d is appended, and the last c is appended unchecked,
						// giving a, b, c, d, c and a return of 1.
						needAdd = true;
						for (int i = alarmItems.size() - 1; i >= 0; i--)
						{
							if (((AlarmEntry)alarmItems.get(i)).alarm.id.equals(alarm.id))
							{
								count++;
								needAdd = false;
								break;
							}
						}
					}
						
					if (needAdd)
		 			{
		 				AlarmEntry item = new AlarmEntry(alarm);
		 				// A header starts whenever the label differs from the previous entry's
		 				// label, so input must be in date order for one header per day. Example:
		 				// tail label A, batch labels A, B, B: the A entry joins the old group, the
		 				// first B closes it and gets the header, and the second B does not.
		 				if (!item.dateText.equals(lastDateLabel)) 
		 				{
		 					if (!CommonUtils.isListEmpty(alarmItems) && alarmItems.size() > 0) 
		 					{
			 					((AlarmEntry)alarmItems.get(alarmItems.size() - 1)).isGroupEnd = true;
		 					}
		 					
		 					item.isGroupStart = true;
		 					item.showHeader = true;
		 					lastDateLabel = item.dateText;
		 				}
		 				alarmItems.add(item);
		 			}
				}
			}
		}
		
		return count;
 	}

	@Override
	public int getCount()
	{
		// Guards against a null list even though the constructors always create one.
		return alarmItems != null ? alarmItems.size() : 0;
	}

	@Override
	public AlarmEntry getItem(int idx)
	{
		// Returns the wrapper; callers wanting the alarm read its alarm field or use getAlarmItem.
		return (AlarmEntry)alarmItems.get(idx);
	}
	
	public Set getSelectedItems()
	{
		// Returns null outside select mode, even if a set still exists from before.
		return selectMode ? selectedItems : null;
	}

	@Override
	public long getItemId(int idx)
	{
		// Uses the position as id, so ids shift after removals.
		return idx;
	}
	
	/**
	 * Only the video icon and date header are set at once; texts, cloud icon, image, unread flag
	 * and type icon are set in the device callback, so a recycled row shows its previous content
	 * until then.
	 */
	public void bindView(final ViewHolder holder, final AlarmEntry entry)
	{
		// configure flag icon for video record status
		holder.videoIcon.setVisibility((entry.alarm.isVideo() || entry.alarm.cloud_playback == 1) ? View.VISIBLE : View.GONE);
		
		// configure date group label
		if (entry.showHeader)
		{
			holder.dateLabel.setVisibility(View.VISIBLE);
			holder.dateLabel.setText(entry.dateText);
		}
		else
		{
			holder.dateLabel.setVisibility(View.GONE);
		}

		
		// Fetched lazily on the first bind.
		if(deviceManager == null)
		{
			deviceManager = DeviceManager.getInstance();
		}

		// Tagging the text view with this entry lets the callback detect that the row was rebound
		// to another entry before the device arrived, and drop the stale result.
		holder.typeText.setTag(entry);
		deviceManager.getDeviceAsync(entry.alarm.from_id, new DeviceManager.DeviceItemCallback()
		{
			@Override
			public void onDevice(DeviceItem deviceItem)
			{
				if (holder.typeText.getTag() != entry) return;
				String access_device_name = "";
				// Takes the name of a passive device of type 29 whose physical id matches the
				// alarm's passive_id; if several match, the last one wins.
				if( deviceItem.passive_device != null)
				{
					for(AccessItem accessItem:deviceItem.passive_device)
					{
						if(accessItem.physical_id.contentEquals(entry.alarm.passive_id)
								&& accessItem.device_type == 29)
						{
							access_device_name = accessItem.device_name;
						}
					}
				}

				holder.typeText.setText(entry.alarm.getDescribe(deviceItem));
				// The second line is the GMT time in 12-hour form plus a name, chosen in order:
				// access device name, the alarm's device name, then the device's own name, e.g.
				// "03:15:42 PM - Front door".
				if(TextUtils.isEmpty(access_device_name) )
				{
					if(TextUtils.isEmpty(entry.alarm.getDeviceName(deviceItem)) )
					{
						holder.descText.setText(String.format("%s - %s", DateUtils.formatInGmtZone("hh:mm:ss a", entry.alarm.create_time), deviceItem.getDeviceName()));
					}
					else
					{
						holder.descText.setText(String.format("%s - %s", DateUtils.formatInGmtZone("hh:mm:ss a", entry.alarm.create_time), entry.alarm.getDeviceName(deviceItem)));
					}
				}
				else
				{
					holder.descText.setText(String.format("%s - %s", DateUtils.formatInGmtZone("hh:mm:ss a", entry.alarm.create_time), access_device_name));
				}

				// configure description texts
				holder.typeText.setText(entry.alarm.getDescribe(deviceItem));

				// configr cloud flag
				boolean disableUnread = true;
				// With a video URL or cloud_playback other than 1, the cloud icon shows only the
				// expired mark for cloud_playback 2 and the unread flag stays enabled. Otherwise
				// the icon follows cloudPeriod: 7, 30, 60 and 61 get their marks, but
				// disableUnread is cleared only outside the 7 and 30 branches, so for those two
				// periods the unread flag stays hidden.
				if (!TextUtils.isEmpty(entry.alarm.video_url) || entry.alarm.cloud_playback != 1)
				{
					if (entry.alarm.cloud_playback == 2)    //过期
					{
						holder.cloudIcon.setVisibility(View.VISIBLE);
						holder.cloudIcon.setImageResource(AppResources.drawable.cloud_expire);
					}
					else
					{
						holder.cloudIcon.setVisibility(View.GONE);
					}

					disableUnread = false;
				}
				else //显示该图标
				{
					if (deviceItem.cloudPeriod() == 7)
					{
						holder.cloudIcon.setVisibility(View.VISIBLE);
						holder.cloudIcon.setImageResource(AppResources.drawable.alarm_cloud_7_day);
					}
					else if (deviceItem.cloudPeriod() == 30)
					{
						holder.cloudIcon.setVisibility(View.VISIBLE);
						holder.cloudIcon.setImageResource(AppResources.drawable.alarm_cloud_30_day);
					}
					else
					{
						if (deviceItem.cloudPeriod() == 60)
						{
							holder.cloudIcon.setVisibility(View.VISIBLE);
							holder.cloudIcon.setImageResource(AppResources.drawable.alarm_cloud_60_day);
						}
						else if (deviceItem.cloudPeriod() == 61)
						{
							holder.cloudIcon.setVisibility(View.VISIBLE);
							holder.cloudIcon.setImageResource(AppResources.drawable.alarm_cloud_60_day_new);
						}
						else
						{
							holder.cloudIcon.setVisibility(View.GONE);
						}

						disableUnread = false;
					}
				}

				Logger.logDebugMessage("image count = " + entry.alarm.imageCount() + " -- url = " + entry.alarm.getUrl(3));

				// Without images, door events (types 12 and 13) get the access placeholder and all
				// others the default background.
				if (entry.alarm.imageCount() <= 0)
				{
					if (entry.alarm.type == 12 || entry.alarm.type == 13)
					{
						holder.image.setImageResource(AppResources.drawable.default_access_alarm);
					}
					else
					{
						holder.image.setImageResource(AppResources.drawable.default_bg);
					}
				}
				else
				{
					String imageUrl = entry.alarm.image_url;
					// A value starting with "[" is read as a JSON array of ImageInfo, and the
					// first URL is written back into the alarm so later binds skip the parsing; a
					// parse failure is ignored and the value is kept as it was.
					if (imageUrl.startsWith("["))
					{
						try
						{
							Gson gson = new Gson();
							Type type = new com.google.gson.reflect.TypeToken<ArrayList<ImageInfo>>(){}.getType();
							List<ImageInfo> imageInfos = gson.fromJson(imageUrl, type);
							entry.alarm.image_url = imageInfos.get(0).image_url;
						}
						catch(Exception e){}
					}

					// The placeholder is set first so a recycled row does not show the previous
					// alarm's picture while the new one loads.
					holder.image.setTag(entry.alarm);
					if (entry.alarm.type == 12 || entry.alarm.type == 13)
					{
						holder.image.setImageResource(AppResources.drawable.default_access_alarm);
					}
					else
					{
						holder.image.setImageResource(AppResources.drawable.default_bg);
					}

					// A new hierarchy with 4 dp rounded corners is built on every bind and applied
					// after the load request is made.
					RoundingParams roundingParams = new RoundingParams();
					roundingParams.setCornersRadius(DisplayUtil.dpToPx(context, 4));

					GenericDraweeHierarchyBuilder builder =
							new GenericDraweeHierarchyBuilder(context.getResources());

					GenericDraweeHierarchy hierarchy = builder.build();
					hierarchy.setRoundingParams(roundingParams);

					ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(entry.alarm.getUrl(3)),holder.image, 178, 100);
					holder.image.setHierarchy(hierarchy);

				}

				// update if_read flag
				updateUnreadFlag(holder.updateFlag, entry.alarm, disableUnread);
				// The type icon, including the select-mode marker, is set only here, after the
				// device lookup returns.
				setTypeIcon(holder.typeIcon, entry.alarm);
			}
		});
 	}

	/**
	 * Linear scan by id; returns -1 for a null or empty id or when no entry matches.
	 */
	public int indexOfId(String id)
	{
		if (!TextUtils.isEmpty(id))
		{
			int count = alarmItems.size();

			for (int i = 0; i < count; i++)
			{
				if (id.equals(((AlarmEntry)alarmItems.get(i)).alarm.id))
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Each id costs a linear search, and removal also drops the alarm from the selection; the list
	 * is refreshed only when both lists were non-empty.
	 */
	public void removeAlarms(List alarmIds)
	{
		if (!CommonUtils.isListEmpty(alarmItems) && !CommonUtils.isListEmpty(alarmIds))
		{
			for (String id : (List<String>)alarmIds)
			{
				int index = indexOfId(id);
				if (index >= 0)
				{
					AlarmEntry entry = (AlarmEntry)alarmItems.get(index);

					if (this.selectMode)
					{
						selectedItems.remove(entry.alarm);
					}

					// the header label should be moved to next item if the item needs to be deleted
					if (entry.showHeader && index + 1 < alarmItems.size())
					{
						((AlarmEntry)alarmItems.get(index + 1)).showHeader = true;
					}

					alarmItems.remove(index);
				}
			}

			super.notifyDataSetChanged();
		}
	}
	
	public void toggleSelectAll()
	{
		if (!selectMode)
		{
			return;
		}
		
		// If the selection size equals the row count, everything is cleared; otherwise the set is
		// rebuilt to hold every alarm. With no rows the sizes are both 0, so the clear branch
		// runs.
		if (selectedItems.size() == getCount())
		{
			this.selectedItems.clear();
			super.notifyDataSetChanged();
		}
		else
		{
			if (!CommonUtils.isListEmpty(alarmItems))
			{
				this.selectedItems.clear();
				
				for (AlarmEntry item : (List<AlarmEntry>)alarmItems)
				{
					selectedItems.add(item.alarm);
				}
				
				super.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Toggle item selection state
	 */
	public void toggleSelection(View container, int position)
	{
		if (!selectMode)
		{
			return;
		}
		
		try
		{
			// The current state is read from the row's icon rather than the set, and the icon is
			// updated directly without a refresh; a bad position or a row without a ViewHolder tag
			// is caught and only logged.
			AlarmItem item = getItem(position).alarm;
 			ViewHolder holder = (ViewHolder)container.getTag();
			if (holder.typeIcon.isSelected())
			{
				selectedItems.remove(item);
				holder.typeIcon.setSelected(false);
			}
 			else
 			{
				selectedItems.add(item);
				holder.typeIcon.setSelected(true);
 			}
 		}
 		catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Retrieve a AlarmItem with its index
	 */
	public AlarmItem getAlarmItem(int position)
	{
		if (!CommonUtils.isListEmpty(alarmItems))
		{
			// Returns null for an empty list or an out-of-range position instead of throwing.
			if (position >= 0 && position < alarmItems.size())
			{
				return ((AlarmEntry)alarmItems.get(position)).alarm;
			}
		}
		
		return null;
	}
	
	/**
	 * Change data source to new list
	 * @param alarmItems
	 */
	public void setItems(List alarmItems)
	{
		// Clears the entries and the selection before adding, but does not refresh the view;
		// setAlerts adds the refresh.
		this.alarmItems.clear();
		if (selectMode) selectedItems.clear();
		
		addAlarms(alarmItems);
	}
	
	// IAlertAdapter: the alert-list screens of com.cydedex.ui.event use these names.
	@Override
	public void setAlerts(List<AlarmItem> lst)
	{
		setItems(lst);
		// Needed because setItems itself does not notify.
		super.notifyDataSetChanged();
	}

	@Override
	public int addAlerts(List<AlarmItem> lst)
	{
		int count = addAlarms(lst);
		// Returns the count of already-held alarms from addAlarms after refreshing the list.
		super.notifyDataSetChanged();
		return count;
	}

	@Override
	public void deleteAlerts(List<String> lst)
	{
		// No refresh here, because removeAlarms refreshes whenever it changes anything.
		removeAlarms(lst);
	}

	@Override
	public List<AlarmItem> getAlerts()
	{
		return getAlarmItems();
	}

	@Override
	public Set<AlarmItem> getSelected()
	{
		return getSelectedItems();
	}

	@Override
	public void switchSelected()
	{
		toggleSelectAll();
	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view, int pos)
	{
		toggleSelection(view, pos);
	}

	/**
	 * Each row holds one alarm, so a row's index in getAlerts() is its position; -1 outside the list.
	 */
	public int getRealIndex(int pos)
	{
		return pos >= 0 && pos < getCount() ? pos : -1;
	}

	public void setEditMode(boolean edit)
	{
		// Turning edit mode on creates the set if missing; turning it off empties it but keeps the
		// set. The refresh rebinds rows so icons and flags switch.
		this.selectMode = edit;
		if (edit && selectedItems == null)
		{
			selectedItems = new HashSet();
		}
		else if (!edit && selectedItems != null)
		{
			selectedItems.clear();
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Target type for the Gson parse in bindView; only image_url is read.
	 */
	public class ImageInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public int image_size;

		public String image_url;
	}

	/**
	 * Cached in the row's tag so a reused row skips the view lookups.
	 */
	private class ViewHolder
	{
		public RelativeLayout root = null;
		
		public ImageView videoIcon = null;
		public ImageView typeIcon = null;
		public ImageView cloudIcon = null;
		public SimpleDraweeView image = null;

		public View timelineUpper = null;
		public View timelineUnder = null;
		public View underline = null;
		
		public TextView typeText = null;
		public TextView descText = null;
		public TextView dateLabel = null;
		public TextView updateFlag = null;
	}
	
	@Override
	public View getView(final int position, View container, ViewGroup parent) 
	{
		final ViewHolder holder;
		if (container == null)
		{
			holder = new ViewHolder();
			container = inflater.inflate(AppResources.layout.item_layout_alarm, parent, false);
			holder.root = container.findViewById(AppResources.id.rl_alarm);
			holder.typeIcon = container.findViewById(AppResources.id.alarm_type_icon);
			holder.dateLabel = container.findViewById(AppResources.id.tv_item_date);
			holder.image = container.findViewById(AppResources.id.iv_alarm_image);
			holder.videoIcon = container.findViewById(AppResources.id.iv_video_icon);
			holder.cloudIcon = container.findViewById(AppResources.id.alarm_cloud_type);
			holder.typeText = container.findViewById(AppResources.id.tv_alarm_type);
			holder.descText = container.findViewById(AppResources.id.tv_alarm_desc);
			holder.updateFlag = container.findViewById(AppResources.id.tv_update_flag);

			holder.timelineUpper = container.findViewById(AppResources.id.timeline_upper);
			holder.timelineUnder = container.findViewById(AppResources.id.timeline_under);
			holder.underline = container.findViewById(AppResources.id.alert_underline);
			container.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) container.getTag();
		}
		// The first row gets the top background, the last row the bottom one and others the middle
		// one; a single row counts as first because position 0 is tested before the last position.
		if (position == 0)
		{
			holder.root.setBackgroundResource(AppResources.drawable.bg_home_function_mode_up2);
			
		}
		else if (position == getCount() - 1)
		{
			holder.root.setBackgroundResource(AppResources.drawable.bg_home_function_mode_down2);
		}
		else
		{
			holder.root.setBackgroundResource(AppResources.drawable.bg_home_function_mode_lr);
		}

		// Bound on every call, whether the row is new or recycled.
		bindView(holder, getItem(position));
		return container;
	}
	
}
