/*
 * Binds a list of on/off setting rows to an icon, a label and a switch whose first state comes
 * from a bit mask. bindItem gets the row's type through getItemIndex and styles its background by
 * its place in the list. It then sets the switch from bit `type` of settingsBits and attaches a
 * SwitchCheckedListener. That listener forwards each change to the OnSwitchActionListener, except
 * that turning type 7 or 8 on first shows a confirmation dialog. A cancelled dialog clears
 * alarmGuard or packageGuard and flips the switch back, and the cleared guard makes the next
 * callback for that type return without notifying anyone.
 */
package devicesettings;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import app.util2.CommonUtils;
import app.util2.DialogUtils;

public class SwitchAdapter extends TextSettingItemAdapter {
	private final String logTag = "SwitchAdaper";
	/**
	 * Set through setListener; every forwarding path dereferences it without a check, so it must
	 * be set before a user can change any switch.
	 */
	OnSwitchActionListener listener;
	/**
	 * Holds one bit per item type: bit n is the stored on/off state of type n, so a value of 5
	 * (binary 101) shows types 0 and 2 as on.
	 */
	private long settingsBits;
	
	/**
	 * While true, type-7 callbacks are handled normally; the alarm dialog's cancel path sets it
	 * false, so the next type-7 callback only sets it back to true and returns.
	 */
	boolean alarmGuard = true;
	/**
	 * Same one-shot guard as alarmGuard, used for type 8 and its dialog.
	 */
	boolean packageGuard = true;

	public SwitchAdapter(Context context, long itemFlags, int total, long bits) {
		super(context, itemFlags, total);
		settingsBits = bits;
	}
	
	public void setListener(OnSwitchActionListener listener) {
		this.listener = listener;
	}
	
	public interface OnSwitchActionListener {
		/**
		 * Receives the adapter position, not the item type, together with the new state: 1 for on,
		 * 0 for off.
		 */
		public void onStateChanged(int type, int state);
	}
	
	@Override
	public void bindItem(final int pos, TextTextItemView itemView) {
		// Maps the list position to one of the types 0 to 8 or to the empty index 255; 255 matches
		// no case, so the view keeps whatever icon and label it already had.
		int type = getItemIndex(pos);
		Logger.logDebugTagged(logTag,"type:"+type); 
		switch (type) {
		case 0:
			itemView.setIcon(AppResources.drawable.devset_night_light_new);
			itemView.setKeyText(AppResources.string.txt_setting_item_night_light);
			break;
		case 1:
			itemView.setIcon(AppResources.drawable.devset_microphone_new);
			itemView.setKeyText(AppResources.string.txt_setting_item_microphone);
			break;
		case 2:
			itemView.setIcon(AppResources.drawable.devicesetting_screen_nvered);
			itemView.setKeyText(AppResources.string.txt_setting_item_flipscreen);
			break;
		case 3:
			itemView.setIcon(AppResources.drawable.devset_chime_new);
			itemView.setKeyText(AppResources.string.txt_setting_item_chime);
			break;
		case 4:
			itemView.setIcon(AppResources.drawable.devset_infrared);
			itemView.setKeyText(AppResources.string.txt_setting_item_infrared);
			break;
		case 5:
			itemView.setIcon(AppResources.drawable.devset_360detect_new);
			itemView.setKeyText(AppResources.string.txt_setting_item_360detect);
			break;
		case 6:
			itemView.setIcon(AppResources.drawable.devicesetting_lowpower_light);
			itemView.setKeyText(AppResources.string.txt_setting_item_light);
			break;
		case 7:
			itemView.setIcon(AppResources.drawable.devset_alarm_off);
			itemView.setKeyText(AppResources.string.txt_setting_item_alarm);
			break;
		case 8:
			itemView.setIcon(AppResources.drawable.icon_alert_package_gray);
			itemView.setKeyText(AppResources.string.txt_setting_item_package);
			break;
		}
		
		// Rows change only through their switch, so the arrow is hidden and the row itself is made
		// unclickable.
		itemView.setRightArrowVisibility(false);
		itemView.getLoadingSwitchView().setVisibility(View.VISIBLE);
		itemView.setClickable(false);
		
		// Background depends on placement: a lone row gets mode_new, the first of several up2, the
		// last down2 and the rest lr; with 3 rows, positions 0, 1 and 2 get up2, lr and down2.
		if (pos == 0) {
		    if (itemCount == 1) {
		        itemView.setBgResColor(AppResources.drawable.bg_home_function_mode_new);
		    } else if (itemCount > 1) {
		        itemView.setBgResColor(AppResources.drawable.bg_home_function_mode_up2);
		    }
		} else {
			if (pos == itemCount - 1) {
				itemView.setBgResColor(AppResources.drawable.bg_home_function_mode_down2);
			} else {
				itemView.setBgResColor(AppResources.drawable.bg_home_function_mode_lr);
			}
            // Every row after the first also shows a top divider line.
            itemView.setTopLine2Visibility(true);
		}
        // The empty index has no bit in settingsBits, so its switch state is left as it is.
        if (type != 255) {
			boolean isOpen = CommonUtils.isBitSet(settingsBits, type);
			itemView.getLoadingSwitchView().setState(isOpen ? 1 : 0);			
		}
		// A new listener is made on each bind so that it captures this row's position and view.
		itemView.getLoadingSwitchView().setOnCheckedChangedListener(new SwitchCheckedListener(this, pos, itemView));
	}	
	
	@Override
	protected int getSettingCount() {
		// Matches the nine types handled in bindItem and is also passed to flipBit as the width of
		// the mask.
		return 9;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	protected int getEmptyIndex() {
		return 255;
	}

	/**
	 * Flips only the local bit for the row's type, so a later rebind shows the new state; the
	 * listener is not notified here.
	 */
	public void toggleItem(int pos) {
		int type = getItemIndex(pos);
		settingsBits = CommonUtils.flipBit(settingsBits, type, getSettingCount());
	}
	
	static class SwitchCheckedListener implements LoadingSwitch.OnCheckedChangedListener{
		final SwitchAdapter adapter;
		final int position;
		final TextTextItemView view;
		
		SwitchCheckedListener(SwitchAdapter adapter, int position, TextTextItemView view){
			this.adapter = adapter;
			this.position = position;
			this.view = view;
		}
		
		// Item type 7 is the alarm switch, type 8 the package switch; both ask for confirmation before turning on.
		@Override
		public void onCheckedChanged(View wiget, final int currentState) {
			// A cleared guard swallows exactly one callback for its type and then re-arms itself;
			// if toggle() reports through this method, this absorbs the flip-back done by a
			// cancelled dialog.
			if(!adapter.alarmGuard && adapter.getItemIndex(position) == 7){
				adapter.alarmGuard = true;
				return;
			}
			
			if(!adapter.packageGuard && adapter.getItemIndex(position) == 8){
				adapter.packageGuard = true;
				return;
			}
			
			Logger.logDebugTagged(adapter.logTag,"----currentState:"+currentState);
			// Only a change to on (state 1) asks for confirmation; turning off goes straight to
			// the listener.
			if(adapter.getItemIndex(position) == 7){
				if(currentState == 1){
					// The state is handed to the dialog listener because this callback returns
					// before the user chooses; the listener is told only on confirmation.
					DialogUtils.showAlertDialogDefault(adapter.context,
							adapter.context.getResources().getString(AppResources.string.txt_setting_item_alarm_dialog_title),
							adapter.context.getResources().getString(AppResources.string.cancel),
							adapter.context.getResources().getString(AppResources.string.txt_setting_item_alarm_dialog_on),
							new AlarmDialogListener(this, currentState));
				}else{
					adapter.listener.onStateChanged(position, currentState);
				}
			}else if(adapter.getItemIndex(position) == 8){
				if(currentState == 1){
					DialogUtils.showAlertDialogDefault(adapter.context,
							adapter.context.getResources().getString(AppResources.string.txt_setting_item_package_dialog_title),
							adapter.context.getResources().getString(AppResources.string.cancel),
							adapter.context.getResources().getString(AppResources.string.txt_setting_item_alarm_dialog_on), 
							new PackageDialogListener(this, currentState));
				}else{
					adapter.listener.onStateChanged(position, currentState);
				}
			}else{
				adapter.listener.onStateChanged(position, currentState);
			}
		}
		
		static class AlarmDialogListener implements DialogInterface.OnClickListener{
			final SwitchCheckedListener checkedListener;
			final int state;
			
			AlarmDialogListener(SwitchCheckedListener checkedListener, int state){
				this.checkedListener = checkedListener;
				this.state = state;
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any button other than positive counts as refusal: the guard is cleared first,
				// then the switch is flipped back, and the listener is not told.
				if(which == DialogInterface.BUTTON_POSITIVE){
					checkedListener.adapter.listener.onStateChanged(checkedListener.position, state);
				}else{
					checkedListener.adapter.alarmGuard = false;
					checkedListener.view.getLoadingSwitchView().toggle();
				}
			}
		}
		
		static class PackageDialogListener implements DialogInterface.OnClickListener{
			final SwitchCheckedListener checkedListener;
			final int state;
			
			PackageDialogListener(SwitchCheckedListener checkedListener, int state){
				this.checkedListener = checkedListener;
				this.state = state;
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Same confirm-or-revert handling as AlarmDialogListener, using packageGuard.
				if(which == DialogInterface.BUTTON_POSITIVE){
					checkedListener.adapter.listener.onStateChanged(checkedListener.position, state);
				}else{
					checkedListener.adapter.packageGuard = false;
					checkedListener.view.getLoadingSwitchView().toggle();
				}
			}
		}
	}
}
