/*
 * Shows a device's weekly schedule for one schedule type as seven day rows of time slices, with
 * switches that turn the schedule, and for type 2 the device_on setting, on or off. newInstance
 * puts the type and device into the arguments and onCreate reads them back. bindViews wires the
 * views and switch listeners, and initViewState picks labels and tips for the type and shareInfo,
 * then shows or hides the switches and loads the schedule. loadSchedule fills notificationSlices
 * and cameraSlices, and refreshSegments draws them into the rows. A switch change goes through
 * DeviceManager to SettingResultListener, which updates deviceItem and recomputes the rows and the
 * edit menu item; the schedule editor's result replaces notificationSlices.
 */
package app.schedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.R.drawable;
import com.cydedex.R.id;
import com.cydedex.R.string;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.TipsColorTextView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.TimeSliceView;
import com.cydedex.support.widget.timeview.TxtArrayView;
import com.cydedex.ui.devset.schedule.ScheduleEditActivity;

import java.io.Serializable;
import java.util.List;

import account.DeviceManager;

import app.http.ErrorCodes;

import app.api.DeviceApi;
import app.api.MomentCallbacks;

import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.ScheduleUtil;

// Schedule fragment
@SuppressLint("ValidFragment")
public class ScheduleSetFragment extends BaseFragment implements View.OnClickListener
{
	protected TxtArrayView weekArray;

	/**
	 * Sized from the static weekItemIds, which is set before instance fields are, so there is one
	 * row view per entry (seven), ordered Monday to Sunday.
	 */
	protected View[] segmentViews = new View[weekItemIds.length];
	protected View scheduleContainer;
	protected View colorTipsContainer;

	protected TipsColorTextView tipOn;
	protected TipsColorTextView tipOff;
	protected TipsColorTextView tipInvalid;

	protected View addButton;
	protected LoadingBtn clearAllButton;

	/**
	 * Picks the title, tips and which device setting each switch writes; the code handles 1, 2, 4
	 * and 8, and any other value takes the default branches.
	 */
	protected int scheduleType;
	protected TextTextItemView notificationItem;
	protected TextTextItemView cameraItem;
	protected LinearLayout switchContainer;

	protected LoadingSwitch notificationSwitch;
	protected LoadingSwitch cameraSwitch;

	/**
	 * Per-day slice lists indexed with Sunday at 0 and Monday at 1 (see toWeekIndex), so a
	 * non-null list needs at least seven entries; null leaves every row without slices.
	 */
	protected List notificationSlices = null;
	protected List cameraSlices = null;

	protected DeviceManager deviceSettingManager;
	protected DeviceItem deviceItem;

	/**
	 * Null means the device owner's own view. When set, the switch rows are hidden, the schedule
	 * and edit item are always shown, and user_id is sent with the schedule request. initViewState
	 * reads it, so it must be set before that runs.
	 */
	protected SharingInfo shareInfo = null;

	/**
	 * Ordered Monday to Sunday to match weekNameIds; bindViews gives the first and last rows their
	 * own line drawing.
	 */
	public static final int[] weekItemIds = 
	{
		id.item_mon, id.item_tue, id.item_wed, id.item_thu, id.item_fri, id.item_sat, id.item_sun
	};

	public static final int[] weekNameIds = 
	{
		string.mon, string.tue, string.wed, string.thu, string.fri, string.sat, string.sun
	};

	/**
	 * Seven hour labels in four-hour steps across the 0 to 24 scale of the day rows.
	 */
	public static final String[] hourLabels = 
	{
		"0", "4", "8", "12", "16", "20", "24"
	};


	/**
	 * Type and device travel in the arguments under "type" and "device_item", the keys onCreate
	 * reads back, so they are restored when the fragment is recreated.
	 */
	public static ScheduleSetFragment newInstance( int type, DeviceItem deviceItem )
	{
		ScheduleSetFragment newFragment = new ScheduleSetFragment();

		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putSerializable("device_item", deviceItem);
		newFragment.setArguments(args);

		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// A missing type reads as 0, which no case matches: the title is left unset and the
		// schedule is shown as enabled.
		scheduleType = intFromArguments("type", 0);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
	}

	@Override
	protected View createContentView( LayoutInflater inflater, ViewGroup container )
	{
		// The listeners installed in bindViews write settings through this manager.
		deviceSettingManager = DeviceManager.getInstance();
		return inflater.inflate(R.layout.fragment_schedule_set, null);
	}

	@Override
	protected void bindViews()
	{
		setTitleByType();

		clearAllButton = (LoadingBtn) findView(R.id.button_clear_all);
		switchContainer = (LinearLayout) findView(R.id.item_switch_container);
		cameraItem = (TextTextItemView) findView(R.id.item_camera);
		cameraSwitch = cameraItem.getLoadingSwitchView();
		notificationItem = (TextTextItemView) findView(R.id.item_notification);
		notificationSwitch = notificationItem.getLoadingSwitchView();

		scheduleContainer = findView(R.id.schedule_container);
		colorTipsContainer = findView(R.id.color_tips_container);
		weekArray = (TxtArrayView) findView(R.id.tav_weeks);

		// For each day row, looks up the row, sets its day name and adjusts its grid lines. The
		// Monday row draws no line above itself, and the Sunday row draws no line below but closes
		// the grid with a bottom line.
		for (int i = 0; i < weekItemIds.length; i++)
		{
			segmentViews[i] = scheduleContainer.findViewById(weekItemIds[i]);

			TextView textView = (TextView) segmentViews[i].findViewById(R.id.tv_day);
			textView.setText(weekNameIds[i]);

			TimeSliceView segDay = (TimeSliceView) segmentViews[i].findViewById(R.id.segment_day);

			if (i == 0) // monday
			{
				segDay.setDrawLineOverTop(false);
			}
			else if (i == weekItemIds.length - 1) // sunday
			{
				segDay.setDrawLineOverBottom(false);
				segDay.setDrawBottomLine(true);
			}

			segDay.invalidate();
		}

		tipOn = colorTipsContainer.findViewById(R.id.color_tip_on);
		tipOff = colorTipsContainer.findViewById(R.id.color_tip_off);
		tipInvalid = colorTipsContainer.findViewById(R.id.color_tip_invalid);

		addButton = findView(R.id.btn_add_schedule);

		weekArray.setStrings(hourLabels);

		cameraSwitch.setOnCheckedChangedListener( new LoadingSwitch.OnCheckedChangedListener()
		{

			@Override
			public void onCheckedChanged( View view, int value )
			{
				// Shows loading before the write. Only type 2 writes device_on, and its result
				// listener clears the loading state.
				cameraSwitch.setLoading(true);

				if (scheduleType == 2)
				{
					deviceSettingManager.updateDeviceSetting(deviceItem, "device_on", value, new SettingResultListener("device_on", value));
				}
			}
		});

		notificationSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener()
		{
			@Override
			public void onCheckedChanged( View view, int value )
			{
				// A value of 1 maps to 1 and any other value maps to 0 for the notification and
				// answering writes.
				boolean checked = value == 1;
				int checkValue = checked ? 1 : 0;
				notificationSwitch.setLoading(true);

				if (scheduleType == 2)
				{
					// Switching on writes 2 (the schedule bit) and switching off writes 0. On
					// success, onResult stores that same value in device_schedule.
					int scheduleChoice = value == 1 ? 2 : 0;
					deviceSettingManager.updateDeviceSetting(deviceItem, "device_schedule", scheduleChoice, new
							SettingResultListener("device_schedule", scheduleChoice));
				}
				else if (scheduleType == 1)
				{
					// Type 1 writes "notification" and type 8 writes "answering", both as 0 or 1
					// through setDeviceNotification.
					deviceSettingManager.setDeviceNotification(deviceItem, "notification", checkValue, new SettingResultListener(
							"notification", checkValue));
				}
				else if (scheduleType == 8)
				{
					deviceSettingManager.setDeviceNotification(deviceItem, "answering", checkValue, new SettingResultListener(
							"answering", checkValue));
				}
				else
				{
					// Other types have no setting to write: the switch goes back as it was.
					notificationSwitch.cancel();
				}
			}
		});

		addButton.setOnClickListener(this);
	}

	/**
	 * Types other than 1, 2, 4 and 8 leave the title unchanged.
	 */
	private void setTitleByType()
	{
		switch (scheduleType)
		{
		case 1:
			setTitle(string.title_schedule_notify);
			break;
		case 2:
			setTitle(string.title_schedule_camera);
			break;
		case 8:
			setTitle(string.title_schedule_answer);
			break;
		case 4:
			setTitle(string.title_schedule_livevideo);
			break;
		}
	}

	/**
	 * Keeps the key and value that were written, so onResult can store exactly that value on
	 * deviceItem only after the device accepts it.
	 */
	final class SettingResultListener implements MomentCallbacks.ResultListener
	{
		final String key;
		final int value;

		public SettingResultListener( String key, int value )
		{
			this.key = key;
			this.value = value;
		}

		/**
		 * Every setting change reports here. The switch that sent it (the camera switch for
		 * device_on, else the notification switch) stops loading; on failure it is reverted with
		 * cancel and nothing on deviceItem changes. In both cases the switch rows and the edit
		 * menu item are recomputed from deviceItem.
		 */
		@Override
		public void onResult( int errCode )
		{
			LoadingSwitch loadingSwitch = key.equals("device_on") ? cameraSwitch : notificationSwitch;
			loadingSwitch.setLoading(false);
			if (ErrorCodes.isSuccess(errCode))
			{
				// The field updated depends on scheduleType as well as on key. For type 8 the
				// answering value is stored only for device types 3 and 8.
				if (scheduleType == 2)
				{
					if (key.equals("device_schedule"))
					{
						deviceItem.device_schedule = value;
					}
					else
					// device_on
					{
						deviceItem.device_on = value;
					}
				}
				else if (scheduleType == 1)
				{
					deviceItem.notification = value;
				}
				else if (scheduleType == 8)
				{
					if (deviceItem.type() == 3 || deviceItem.type() == 8)
					{
						deviceItem.answering = value;
					}
				}
			}
			else
			{
				loadingSwitch.cancel();
				AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
			}
			updateSwitchVisibility();
			// Makes onPrepareOptionsMenu run again, so the edit item's visibility follows the
			// deviceItem state just stored.
			getActivity().supportInvalidateOptionsMenu();
		}
	};

	public List getSlices( boolean camera )
	{
		return camera ? cameraSlices : notificationSlices;
	}

	public void setSlices( List notificationSlices, List cameraSlices )
	{
		this.notificationSlices = notificationSlices;
		this.cameraSlices = cameraSlices;
	}

	public SharingInfo getShareInfo()
	{
		return shareInfo;
	}

	public void setShareInfo( SharingInfo share )
	{
		this.shareInfo = share;
	}

	/**
	 * Maps a display row (Monday at 0) to a slice-list index (Sunday at 0). For example, row 0
	 * (Monday) gives 1, row 5 (Saturday) gives 6, and row 6 (Sunday) or any higher value gives 0.
	 */
	public static int toWeekIndex( int i )
	{
		return i >= 6 ? 0 : i + 1;
	}

	protected TimeSliceView findSegmentView( int i )
	{
		return (TimeSliceView) segmentViews[i].findViewById(R.id.segment_day);
	}

	/**
	 * Called after a load, on dialog cancel and on an editor result; each call pushes the current
	 * lists into all seven rows.
	 */
	protected synchronized void refreshSegments()
	{
		for (int i = 0; i < segmentViews.length; i++)
		{
			int j = toWeekIndex(i);
			TimeSliceView segment = findSegmentView(i);
			// A null list gives the row null slices instead of reading an index.
			segment.setNotificationSlices(notificationSlices != null ? (List) notificationSlices.get(j) : null);
			segment.setCameraSlices(cameraSlices != null ? (List) cameraSlices.get(j) : null);
		}
	}

	@Override
	protected void initViewState( Bundle savedInstanceState )
	{
		// In the owner's view the notification row is shown, and the camera row appears only for
		// type 2, which also gets a top line. In a shared view both rows are hidden.
		if (shareInfo == null)
		{
			notificationItem.setVisibility(View.VISIBLE);
			if (scheduleType == 2)
			{
				cameraItem.setVisibility(View.VISIBLE);
				notificationItem.setTopLineVisibility(true);
			}
			else
			{
				cameraItem.setVisibility(View.GONE);
				notificationItem.setTopLineVisibility(false);
			}
		}
		else
		{
			notificationItem.setVisibility(View.GONE);
			cameraItem.setVisibility(View.GONE);
		}

		switch (scheduleType)
		{
		case 1:
			notificationItem.setKeyText(string.txt_one_key_schedule_use_schedule);
			cameraItem.setKeyText(string.txt_one_key_schedule_Notifications);

			tipOn.setTips(string.tip_schedule_notify_on);
			tipOff.setTips(string.tip_schedule_notify_off);

			// For type 1, a shared device shows the restricted-range tip. Otherwise, a non-null
			// shareInfo swaps in the permission tips, and device types 3, 8, 15 and 16 hide the
			// invalid tip.
			if (deviceItem.isShared())
			{
				tipInvalid.setTips(string.tip_schedule_doorbell_restricted_range);
			}
			else
			{
				if (shareInfo != null)
				{
					tipOn.setTips(string.tip_schedule_permission_on);
					tipOff.setTips(string.tip_schedule_permission_off);
				}
				tipInvalid.setTips(string.tip_schedule_camera_off);
				if (deviceItem.type() == 3 || deviceItem.type() == 8 || deviceItem.type() == 15 || deviceItem.type() == 16)
				{
					tipInvalid.setVisibility(View.GONE);
				}
			}

			break;
		case 2:
			notificationItem.setKeyText(string.txt_notify_schedule_camera);
			cameraItem.setKeyText(string.txt_one_key_schedule_camera);

			tipOn.setTips(string.tip_schedule_camera_on);
			tipOff.setTips(string.tip_schedule_camera_off);
			tipInvalid.setVisibility(View.GONE);

			break;
		case 8:
			notificationItem.setKeyText(R.string.txt_one_key_schedule_answering);
			cameraItem.setKeyText(R.string.txt_one_key_schedule_ring_alert);

			tipOn.setTips(string.tip_schedule_answer_on);
			tipOff.setTips(string.tip_schedule_answer_off);

			if (deviceItem.isShared())
			{
				tipInvalid.setTips(string.tip_schedule_doorbell_restricted_range);
			}
			else
			{
				tipInvalid.setVisibility(View.GONE);
			}
			break;
		case 4:
			tipOn.setTips(string.tip_schedule_livevideo_on);
			tipOff.setTips(string.tip_schedule_livevideo_off);
			tipInvalid.setTips(string.tip_schedule_restricted_range);
			tipInvalid.setVisibility(View.GONE);
			break;

		}

		// Switch states are set from deviceItem before the slices are fetched, so the rows appear
		// in the right visibility while loading.
		updateSwitchVisibility();
		loadSchedule();
	}

	/**
	 * Mirrors deviceItem state onto the switches and schedule area. For type 8 with a device type
	 * other than 3 or 8, nothing is changed, so the earlier state stays.
	 */
	protected void updateSwitchVisibility()
	{
		if (shareInfo == null)
		{
			switch (scheduleType)
			{
			case 1:
				updateScheduleVisibility(deviceItem.isAlerton());
				break;
			case 2:
				setCameraSwitchState(deviceItem.device_on == 1);
				break;
			case 8:
				if (deviceItem.type() == 3 || deviceItem.type() == 8)
				{
					updateScheduleVisibility(deviceItem.isAnsweron());
				}
				break;
			default:
				updateScheduleVisibility(true);
			}
		}
		else
		{
			updateScheduleVisibility(true);
		}
	}

	/**
	 * With device_on 0 the notification row and schedule are hidden. With device_on 1 but schedule
	 * off, the notification switch shows 0 and the grid is invisible.
	 */
	protected void setCameraSwitchState( boolean on )
	{
		cameraSwitch.setSwitchState(on ? 1 : 0);
		notificationItem.setVisibility(on ? View.VISIBLE : View.GONE);
		updateScheduleVisibility(on && deviceItem.isScheduleon());
	}

	/**
	 * Also sets the notification switch to match. The grid and tips use INVISIBLE so they keep
	 * their layout space, while the add button uses GONE.
	 */
	protected void updateScheduleVisibility( boolean timeSelectEnabled )
	{
		if (timeSelectEnabled)
		{
			notificationSwitch.setSwitchState(1);
			scheduleContainer.setVisibility(View.VISIBLE);
			colorTipsContainer.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.VISIBLE);
		}
		else
		{
			notificationSwitch.setSwitchState(0);
			scheduleContainer.setVisibility(View.INVISIBLE);
			colorTipsContainer.setVisibility(View.INVISIBLE);
			addButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the editor in edit mode with only the notification slices. The result returns under
	 * REQUEST_UPDATE_SCHEDULE.
	 */
	@Override
	public void onClick( View v )
	{
		if (v.getId() == R.id.btn_add_schedule)
		{
			Intent intent = new Intent(context, ScheduleEditActivity.class);
			intent.putExtra("edit_isedit", true);
			intent.putExtra("schedule_type", scheduleType);
			intent.putExtra("extra_device_id", deviceItem.physical_id);
			intent.putExtra("schedule_data", (Serializable) notificationSlices);
			intent.putExtra("share_info", shareInfo);

			this.startActivityForResult(intent, REQUEST_UPDATE_SCHEDULE);
		}
	};

	/**
	 * Both request codes replace notificationSlices with the "result" extra and redraw, while
	 * cameraSlices stays as loaded. Anything other than RESULT_OK with data changes nothing.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			if (requestCode == REQUEST_UPDATE_SCHEDULE || requestCode == REQUEST_ADD_PUBLIC_SCHEDULE)
			{
				notificationSlices = (List) data.getSerializableExtra("result");
				refreshSegments();
			}
		}
	}
	
	/**
	 * One code is used by the add button and the other by the edit menu item; onActivityResult
	 * treats them the same.
	 */
	private static final int REQUEST_UPDATE_SCHEDULE = 1, REQUEST_ADD_PUBLIC_SCHEDULE = 2;

	/**
	 * Shows a loading dialog while fetching. Cancelling it redraws the rows from whatever lists
	 * are held.
	 */
	protected void loadSchedule()
	{
		// load schedule
		final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				refreshSegments();
			}
		});

		// Passes the shared user's id only when viewing a share; otherwise it is null.
		String userId = shareInfo != null ? shareInfo.user_id : null;
		DeviceApi.getScheduleList(deviceItem, userId, scheduleType, new DeviceApi.ScheduleListListener()
		{
			@Override
			public void onScheduleList( int retCode, List detectInfos, List cameraInfos )
			{
				// On success both lists are rebuilt as day-colored slices. On failure a toast
				// shows and the previous lists stay. In both cases the rows are redrawn.
				dialog.dismiss();
				if (ErrorCodes.isSuccess(retCode))
				{
					List notificationSlices = ScheduleUtil.buildDayColoredSlices(context, detectInfos);
					List cameraSlices = ScheduleUtil.buildDayColoredSlices(context, cameraInfos);
					setSlices(notificationSlices, cameraSlices);
				}
				else
				{
					AppUtils.showShortToast(ErrorCodes.getErrorMessage(retCode));
				}
				refreshSegments();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater menuInflater )
	{
		// Item id 2 is the id that onPrepareOptionsMenu and onOptionsItemSelected look up.
		MenuItem item = menu.add(0, 2, 0, getString(string.edit));
		item.setIcon(drawable.menu_icon_edit);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		// Opens the editor in non-edit mode, sending the notification slices as schedule_data and
		// the camera slices as schedule_limit.
		if (id == 2)
		{
			List notification = getSlices(false);
			List camera = getSlices(true);

			Intent edit = new Intent(getActivity(), ScheduleEditActivity.class);
			edit.putExtra("edit_isedit", false);
			edit.putExtra("schedule_type", scheduleType);
			edit.putExtra("extra_device_id", deviceItem.physical_id);
			edit.putExtra("schedule_data", (Serializable) notification);
			edit.putExtra("schedule_limit", (Serializable) camera);
			edit.putExtra("share_info", getShareInfo());

			this.startActivityForResult(edit, REQUEST_ADD_PUBLIC_SCHEDULE);
			return true;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Uses the same rules as updateSwitchVisibility. For example, type 2 with device_on 1 and
	 * schedule off hides the item. Type 8 with a device type other than 3 or 8 leaves the item as
	 * it was.
	 */
	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem editItem = menu.findItem(2);
		if (editItem != null)
		{
			if (shareInfo == null)
			{
				if (scheduleType == 1)
				{
					editItem.setVisible(deviceItem.isAlerton());
				}
				else if (scheduleType == 2)
				{
					editItem.setVisible(deviceItem.device_on == 1 && deviceItem.isScheduleon());
				}
				else if (scheduleType == 8)
				{
					if (deviceItem.type() == 3 || deviceItem.type() == 8)
					{
						editItem.setVisible(deviceItem.isAnsweron());
					}
				}
				else
				{
					editItem.setVisible(true);
				}
			}
			else
			{
				editItem.setVisible(true);
			}
		}
	}
}
