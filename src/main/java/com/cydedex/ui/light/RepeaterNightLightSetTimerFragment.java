/*
 * Edits timer mode: an on time and an off time, shown as "HH:mm" in two rows and set with one
 * shared time picker. The times are submitted as light_mode 1 with light_from and light_to. Each
 * time is held twice: the mFromTime/mToTime strings that are sent, and mTurnOnTime/mTurnOffTime
 * seconds since midnight, which are used only to reject equal times. Tapping a row selects it and
 * reveals the picker, and picker changes update the selected row in both forms. When the view is
 * built and the device is not in mode 1, the stored times are submitted right away.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.RepeaterItem;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**定时模式
 * */
public class RepeaterNightLightSetTimerFragment extends RepeaterNightLightSetModeBaseFragment implements View.OnClickListener{
	// view elements
	private TextTextItemView mTurnon;
	private TextTextItemView mTurnoff;
	private TextView mTvTurnon;
	private TextView mTvTurnoff;
	/**
	 * This tip is visible whenever the picker and confirm button are hidden.
	 */
	private TextView mTvLightModeTimerTip;
	private CustomTimePicker mCustomTimePicker;
	private View mBtnConfirm;
	
	/**
	 * onCreate and getLongTime call trim on light_from and light_to, so both must be non-null.
	 */
	private RepeaterItem mDeviceItem;
	
	/**
	 * These are the strings sent on confirm. They start as the device's stored times and change
	 * with the picker.
	 */
	private String mFromTime;
	private String mToTime;
	
	/**
	 * Seconds since midnight, for example "07:30" gives 27000. They are only compared in
	 * confirmSubmit.
	 */
	private long mTurnOnTime;
	private long mTurnOffTime;
	/**
	 * This must be set before any row is tapped, because onClick calls it without a check. The
	 * parent sets it every time the timer tab is shown.
	 */
	private OnTimerSettingListener mOnTimerSettingListener;
	// context
	private Context mContext = null;
	// layout view
	private View mLayoutView = null;
	public interface OnTimerSettingListener{
		public void onSrollToBottom();
	}
	public static RepeaterNightLightSetTimerFragment getInstance(DeviceItem deviceItem){
		RepeaterNightLightSetTimerFragment fragment=new RepeaterNightLightSetTimerFragment();
		Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_DEVICE_ITEM, deviceItem);
        fragment.setArguments(bundle);
		return fragment;
	}
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mDeviceItem = serializeFromArguments(EXTRA_DEVICE_ITEM);
    	// Both forms are seeded from the item before any view exists.
    	setTempTime(mDeviceItem.light_from, mDeviceItem.light_to);
    	initTimeLongValue(mDeviceItem.light_from,mDeviceItem.light_to);
    }

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		if (mLayoutView == null) {
			mLayoutView = inflater.inflate(R.layout.fragment_night_light_set_timer, null);
		}
		initView(mLayoutView);
		return mLayoutView;
	}

	@Override
	public void onDestroyView() {
		// Detaching the listener stops the picker from calling back into rows of a destroyed view.
		mCustomTimePicker.setOnTimePickerChangedListener(null);
		super.onDestroyView();
	}
	@SuppressWarnings("deprecation")
	private void initView(View root) {
		mTurnon = root.findViewById(R.id.item_turn_on);
		mTurnoff = root.findViewById(R.id.item_turn_off);
		mTvTurnon = mTurnon.getValueView();
		mTvTurnoff = mTurnoff.getValueView();
		mTvTurnon.setTextColor(getResources().getColorStateList(R.color.color_selector_black_accent));
		mTvTurnoff.setTextColor(getResources().getColorStateList(R.color.color_selector_black_accent));
		
		mTvLightModeTimerTip = root.findViewById(R.id.tv_light_mode_timer_tip);
		mCustomTimePicker = root.findViewById(R.id.time_picker);
		mBtnConfirm = root.findViewById(R.id.btn_confirm);
		
		mCustomTimePicker.setOnTimePickerChangedListener(mOnTimePickerChangedListener);
		// The picker starts hidden. Because setTimePicker moves it only while visible, the
		// switchFromTo call inside initTimeValue leaves the picker where it is.
		setTimePickerVisible(false);
		
		// Both rows and both forms are reset to the device's stored times with the on row
		// selected, so picker edits never confirmed before the view was rebuilt are dropped.
		initTimeValue(true);
		// check night light mode from beginning
		if (1 != mDeviceItem.light_mode) {
			confirmSubmit();
		}
		mTurnon.setOnClickListener(this);
		mTurnoff.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
	} 
	/**
	 * 设置定时灯光模式下选择时间已经找tip提示的显示隐藏切换
	 * @param visible是否选择时间的menu可见，若为true，时间menu可见，tip隐藏
	 */
	private void setTimePickerVisible(boolean visible){
		mTvLightModeTimerTip.setVisibility(visible?View.GONE:View.VISIBLE);
		mCustomTimePicker.setVisibility(visible?View.VISIBLE:View.GONE);
		mBtnConfirm.setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	/**
	 * 记录Timerpicker单步更改的时间，因为修改两个textItemView会覆盖对方已经更改的时间，故用两个变量全局保存
	 * @param from，灯光开启的时间
	 * @param to，灯光熄灭的时间
	 */
	private void setTempTime(String from, String to) {
		mFromTime = from;
		mToTime = to;
	}
	
	private void initTimeValue(boolean from){
		// This is only called with true. In that case the on row gets light_from and the off row
		// gets light_to.
		setFromToTime(mDeviceItem.light_from, from);
		setFromToTime(mDeviceItem.light_to, !from);
		initTimeLongValue(mDeviceItem.light_from, mDeviceItem.light_to);
		switchFromTo(from);
	}
	
	/**
	 * 根据是开灯时间还是关灯时间，设置对应TextItemView的时间文本
	 * @param from时间选择项是否为开灯时间
	 */
	private void setFromToTime(String time, boolean from){
		// Each branch passes the other stored string back to setTempTime, so editing one time
		// keeps the other.
		if (from) {
			setTempTime(time, mToTime);
			mTvTurnon.setText(time);
			Logger.d("time:"+time);
		} else {
			setTempTime(mFromTime, time);
			mTvTurnoff.setText(time);
		}
	}
	
	/**
	 * switch from、to selection
	 * @param from: true, switch from
	 */
	private void switchFromTo(boolean from) {
		// The picker is set to the current clock time, not to the selected row's stored time.
		Calendar c=Calendar.getInstance();  
		mTvTurnon.setSelected(from);
		mTvTurnoff.setSelected(!from);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		setTimePicker(hour,min);
	}
	
	/**
	 * 设置timepicker的时间
	 * @param hour，小时
	 * @param min，分钟
	 */
	private void setTimePicker(int hour,int min){
		// In onClick, setTimePickerVisible(true) runs before switchFromTo, so this branch is taken
		// there.
		if (mCustomTimePicker.getVisibility() == View.VISIBLE) {
			mCustomTimePicker.setCurrentTime(hour,min);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.item_turn_off:
				setTimePickerVisible(true);
				switchFromTo(false);
				mOnTimerSettingListener.onSrollToBottom();
				break;
			case R.id.item_turn_on:
				setTimePickerVisible(true);
				switchFromTo(true);
				mOnTimerSettingListener.onSrollToBottom();
				break;
			case R.id.btn_confirm:
				confirmSubmit();
				break;
		}
	}
	
	private void confirmSubmit() {
		// Equal times are rejected and no request is sent. For example, 08:00 to 08:00 gives 28800
		// == 28800, so the toast shows and the picker stays open.
		if(mTurnOffTime==mTurnOnTime){
			UIHelper.showToast(mContext, R.string.tip_device_set_notify_schedule_valid_unequal_tip);
		}else{
			setTimePickerVisible(false);
			final Dialog loadingDlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
			// Capturing the strings makes the callback record exactly the times that were sent,
			// even if the picker changes them while the request is pending.
			final String from = mFromTime;
			final String to = mToTime;
			DeviceRequest.modifyDeviceNightLight(mDeviceItem, createJson(1,from,to), new HttpResult.OnCommonListener() {
				@Override
				public void onResult(int result) {
					if (loadingDlg != null && loadingDlg.isShowing()) {
						loadingDlg.dismiss();
					}
					if (NetUtil.IsSuccess(result)) {
						mDeviceItem.light_mode = 1;
						mDeviceItem.light_from=from;
						mDeviceItem.light_to=to;
						// The callback relies on the mode listener the parent sets at creation.
						mOnModeChangeListener.OnModeChangeResult(mDeviceItem);
					} else {
						UIHelper.showToast(mContext, NetUtil.errorDetail(result));
					}
				}
			});
		}
	}
	
	/**
	 * This builds a body such as {"light_mode":1,"light_from":"07:30","light_to":"22:00"}.
	 */
	private String createJson(int mode,String from,String to){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("light_mode", mode);
			jsonObj.put("light_from", from);
			jsonObj.put("light_to", to);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
	
	CustomTimePicker.OnTimePickerChangedListener mOnTimePickerChangedListener=new CustomTimePicker.OnTimePickerChangedListener() {
		
		@Override
		public void onTimeChanged(CustomTimePicker view, final int hour, int minute) {
			// The selected row decides which time is updated. For example, hour 22 and minute 5
			// give 79500 seconds and the text "22:05".
			if (mTvTurnon.isSelected()) {
				mTurnOnTime=hour*60*60+minute*60;
			}else {
				mTurnOffTime=hour*60*60+minute*60;
			}
			setFromToTime(getTime(hour, minute),mTvTurnon.isSelected());
		}
	};
	
	private int getHour(String time){
		int hour=0;
		try {
			hour=Integer.parseInt(time.split(":")[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hour;
		
	}
	private int getMinute(String time){
		int min=0;
		try {
			min=Integer.parseInt(time.split(":")[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return min;
		
	}
	
	/**
	 * Both parts are zero-padded to two digits: (7, 5) gives "07:05" and (12, 30) gives "12:30".
	 */
	private String getTime(int hour,int minute){
		String min="";
		String hourText="";
		min=""+minute;
		hourText=""+hour;
		if (hour<10) {
			hourText="0"+hour;
		}
		if (minute<10) {
			min="0"+minute;
		}
		return hourText+":"+min;
	}
	
	public void setOnTimerSettingListener(OnTimerSettingListener onTimerSettingListener){
		this.mOnTimerSettingListener=onTimerSettingListener;
	}
    /**
     * 将灯光设定的起止时间转换为秒数保存
     */
    private void initTimeLongValue(String turnOn, String turnOff){
    	mTurnOnTime=getLongTime(turnOn);
    	mTurnOffTime=getLongTime(turnOff);
    }
	
	private long getLongTime(String time){
		long seconds=0;
		// Blank text counts as midnight, which is 0.
		if (TextUtils.isEmpty(time.trim())) {
			seconds=0;
		}else {
			// Text must be "H:mm" or "HH:mm". Missing parts or non-numbers throw here uncaught.
			// For example, "22:00" gives 22*3600 = 79200.
			String[] times=time.trim().split(":");
			
			int hour=Integer.parseInt(times[0].trim());
			int min=Integer.parseInt(times[1].trim());
			seconds=hour*60*60+min*60;
		}
		return seconds;
	}
}
