/*
 * Builds one grid page per DeviceModeInfo in mDatas, filled by DeviceModeGvAdapter, on top of
 * BaseViewPagerAdapter, which supplies mContext and mDatas. Page titles are device names cut down
 * for the tab strip.
 */
package com.cydedex.ui.homedevice.viewpager;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.data.newdata.mode.DeviceModeInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.homedevice.displaymode.DeviceModeGvAdapter;

import java.util.List;

public class DeviceViewPagerAdapter extends BaseViewPagerAdapter<DeviceModeInfo> {

	public DeviceViewPagerAdapter(Context context, List<DeviceModeInfo> tempDatas) {
		super(context, tempDatas);
	}

	@Override
	public View initView(int position) {
		View view = View.inflate(mContext, R.layout.newdevicelist_fragment_default, null);
		GridView gv = view.findViewById(R.id.gv);
		DeviceModeInfo deviceModeInfo = mDatas.get(position);
		
		DeviceModeGvAdapter myGvAdapter = new DeviceModeGvAdapter(mContext, deviceModeInfo);
		
		Logger.d("mDatas=" + mDatas.size());
		gv.setAdapter(myGvAdapter);
		return view;
	}

	@Override
	protected CharSequence getTitle(int position) {
		// An out-of-range position yields a null title rather than an IndexOutOfBoundsException.
		if (position >= mDatas.size()) {
			return null;
		} else {
			DeviceModeInfo deviceModeInfo = mDatas.get(position);
			String name = deviceModeInfo.deviceName;
			// Names longer than 14 characters become their first 11 plus "...", 14 in total; e.g.
			// a 20-character name shows as 11 characters and the dots, while a 14-character name
			// is kept whole.
			if (name.length() > 14) {
				name = name.substring(0, 11) + "...";
			}
			return name;
		}
	}
	
}
