/*
 * Builds one grid page per RoomModeInfo in mDatas, filled by RoomModeGvAdapter, on top of
 * BaseViewPagerAdapter, which supplies mContext and mDatas. Titles are room names shortened the
 * same way as device names in DeviceViewPagerAdapter.
 */
package com.cydedex.ui.homedevice.viewpager;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.data.newdata.mode.RoomModeInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.homedevice.displaymode.RoomModeGvAdapter;

import java.util.List;

public class RoomViewPagerAdapter extends BaseViewPagerAdapter<RoomModeInfo> {

	public RoomViewPagerAdapter(Context context, List<RoomModeInfo> tempDatas) {
		super(context, tempDatas);
	}

	@Override
	public View initView(int position) {
		View view = View.inflate(mContext, R.layout.newdevicelist_fragment_default, null);
		GridView gv = view.findViewById(R.id.gv);
		RoomModeInfo roomInfo = mDatas.get(position);
		RoomModeGvAdapter myGvAdapter = new RoomModeGvAdapter(mContext, roomInfo);
		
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
			RoomModeInfo roomInfo = mDatas.get(position);
			String name = roomInfo.name;
			// Names over 14 characters are cut to 11 plus "...", so a shortened title is always
			// exactly 14 characters.
			if (name.length() > 14) {
				name = name.substring(0, 11) + "...";
			}
			return name;
		}
	}
}
