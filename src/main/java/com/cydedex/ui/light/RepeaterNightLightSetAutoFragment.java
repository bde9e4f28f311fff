/*
 * Shows the auto-mode delay choices (30, 60 and 120 seconds) and switches the device to mode 2
 * with the chosen delay. The device item is read from the arguments in onCreate. When the view is
 * built, the button for the stored delay is highlighted. If the device is not already in mode 2,
 * the view sends a request at once with the stored delay. Each tap on a different delay sends the
 * same kind of request. Only a successful result changes the item, moves the highlight and hands
 * the item to the mode listener.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.RepeaterItem;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**感应模式
 * */
public class RepeaterNightLightSetAutoFragment extends RepeaterNightLightSetModeBaseFragment implements View.OnClickListener{
	// view elements
	private View[] mAutoTimeBtns;//自动模式下定时开关的时间按钮
	// context
	private Context mContext = null;
	// layout view
	private View mLayoutView = null;
	/**
	 * The item is read from the arguments and changed in place after each successful request. The
	 * same object is then passed to OnModeChangeResult.
	 */
	private RepeaterItem mDeviceItem;
	
	/**
	 * The item is stored under EXTRA_DEVICE_ITEM. onCreate assigns it to a RepeaterItem field
	 * through an unchecked generic cast, so callers must pass a RepeaterItem or that assignment
	 * throws ClassCastException.
	 */
	public static RepeaterNightLightSetAutoFragment getInstance(DeviceItem item) {
		RepeaterNightLightSetAutoFragment fragment = new RepeaterNightLightSetAutoFragment();
		Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_DEVICE_ITEM, item);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mDeviceItem = serializeFromArguments(EXTRA_DEVICE_ITEM);
    }

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		// The layout is inflated once per fragment instance. Later onCreateView calls return the
		// same view, and initView binds its listeners again.
		if (mLayoutView == null) {
			mLayoutView = inflater.inflate(R.layout.fragment_night_light_set_auto, null);
		}
		initView(mLayoutView);
		return mLayoutView;
	}

	@SuppressWarnings("deprecation")
	private void initView(View root) {
		View autoTime30s = root.findViewById(R.id.tv_turn_off_after_30s);
		View autoTime60s = root.findViewById(R.id.tv_turn_off_after_60s);
		View autoTime120s = root.findViewById(R.id.tv_turn_off_after_120s);
		// add click listener
		autoTime30s.setOnClickListener(this);
		autoTime60s.setOnClickListener(this);
		autoTime120s.setOnClickListener(this);
		mAutoTimeBtns = new View[] {
				autoTime30s,
				autoTime60s,
				autoTime120s,
		};
		initBtnsStatus();
		// check night light mode from beginning
		if (2 != mDeviceItem.light_mode) {
			setmAutoTime(mDeviceItem.light_off_after);
		}
	} 
	
	/**
	 * init current status of buttons
	 */
	private void initBtnsStatus() {
		switchNightLightModeAutoTime(mDeviceItem.light_off_after);
	}
	
	/**
	 * to show different status of buttons for style
	 * @param time : turn-off delay in seconds (30|60|120)
	 */
	private void switchNightLightModeAutoTime(int time) {
		// Any delay other than 30, 60 or 120 falls to the default branch and keeps position 0. For
		// example, 90 highlights the 30-second button.
		int position=0;
		switch (time) {
		case 30:
			position=0;
			break;
		case 60:
			position=1;
			break;
		case 120:
			position=2;
			break;
		default:
			break;
		}
		// Exactly one of the three buttons ends up selected.
		for (int i = 0; i < mAutoTimeBtns.length; i++) {
			mAutoTimeBtns[i].setSelected(i == position);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_turn_off_after_30s:
			// Tapping the delay that is already stored sends no request.
			if(30!=mDeviceItem.light_off_after){
				setmAutoTime(30);
			}
			break;
		case R.id.tv_turn_off_after_60s:
			if(60!=mDeviceItem.light_off_after){
				setmAutoTime(60);
			}
			break;
		case R.id.tv_turn_off_after_120s:
			if(120!=mDeviceItem.light_off_after){
				setmAutoTime(120);
			}
			break;
		}
	}
	
	/**
	 * switch to auto mode with the given turn-off delay
	 * @param time : turn-off delay in seconds
	 */
	private void setmAutoTime(final int time) {
		// The dialog covers the request and is dismissed in the callback on both success and
		// failure.
		final Dialog loadingDlg = DlgHelper.showLoadingDlg(mContext, R.string.txt_wait_loading);
		DeviceRequest.modifyDeviceNightLight(mDeviceItem, createJson(2,time), new HttpResult.OnCommonListener() {
			@Override
			public void onResult(int result) {
				if (loadingDlg != null && loadingDlg.isShowing()) {
					loadingDlg.dismiss();
				}
				// On failure the item and the highlighted button keep their old values, and only
				// an error toast is shown.
				if (NetUtil.IsSuccess(result)) {
					mDeviceItem.light_mode=2;
					mDeviceItem.light_off_after=time;
					switchNightLightModeAutoTime(time);
					// A listener must have been set before a successful result arrives. The parent
					// fragment sets it when it creates this fragment.
					mOnModeChangeListener.OnModeChangeResult(mDeviceItem);
				} else {
					UIHelper.showToast(mContext, NetUtil.errorDetail(result));
				}
			}
		});
	}
	/**
	 * This builds a body such as {"light_mode":2,"light_off_after":30}. A JSONException is logged,
	 * and the object built so far is still returned.
	 */
	private String createJson(int mode,int interest){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("light_mode", mode);
			jsonObj.put("light_off_after", interest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
}
