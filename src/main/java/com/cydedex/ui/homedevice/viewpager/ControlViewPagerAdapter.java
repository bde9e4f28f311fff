/*
 * Turns a ControlModeInfo's infoMap into pages, one per map key (a device type), each holding a
 * grid of that type's BaseInfo entries through ControlModeGvAdapter. getItemType maps a page
 * position to a key by walking the key set in its iteration order. Both page content and titles go
 * through it, so page order follows the map's iteration order. Titles are localized strings chosen
 * by type.
 */
package com.cydedex.ui.homedevice.viewpager;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.mode.ControlModeInfo;
import com.cydedex.ui.homedevice.displaymode.ControlModeGvAdapter;

import java.util.List;
import java.util.Set;

public class ControlViewPagerAdapter extends PagerAdapter  {
	private Context mContext;
	private ControlModeInfo mControlModeInfo;


	public ControlViewPagerAdapter(Context context, ControlModeInfo controlModeInfo){
	    mContext = context;
		this.mControlModeInfo = controlModeInfo;

	}

	@Override
	public int getCount() {
		// A null model or null map gives zero pages, so the pager never calls initView against
		// missing data.
		return (mControlModeInfo == null || mControlModeInfo.infoMap == null ) ? 0 : mControlModeInfo.infoMap.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = initView(position);
		container.addView(view);
		return view;
	}
	
	public View initView(int position) {
		View view = View.inflate(mContext, R.layout.newdevicelist_fragment_default, null);
		GridView gv = view.findViewById(R.id.gv);
		int type = getItemType(position);
		// The type comes from the map's own key set, so this lookup returns whatever list is
		// stored under that key.
		List<BaseInfo> infos = mControlModeInfo.infoMap.get(type);
		ControlModeGvAdapter myGvAdapter = new ControlModeGvAdapter(mContext, infos, type);
		gv.setAdapter(myGvAdapter);
		return view;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return getTitle(position);
	}

	protected CharSequence getTitle(int position) {
		int type = getItemType(position);
		// Any type not listed in the switch below keeps this empty title.
		String name = "";
		switch (type){
			case BaseInfo.TYPE_LIVE:
				name = mContext.getString(R.string.default_device_list_functon_live);
				break;
			case BaseInfo.TYPE_MOTION:
				name = mContext.getString(R.string.default_device_list_functon_motion);
				break;
			case BaseInfo.TYPE_RING_ALERT:
				name = mContext.getString(R.string.default_device_list_functon_ring_alert);
				break;
			case BaseInfo.TYPE_WINDOW:
				name = mContext.getString(R.string.default_device_list_functon_window);
				break;
			case BaseInfo.TYPE_TEMPERATURE:
				name = mContext.getString(R.string.default_device_list_functon_temperature);
				break;
			case BaseInfo.TYPE_HUMIDITY:
				name = mContext.getString(R.string.default_device_list_functon_humidity);
				break;
			case BaseInfo.TYPE_REPEATER:
				name = mContext.getString(R.string.default_device_list_functon_repeater);
				break;
			case BaseInfo.TYPE_LIGHT:
				name = mContext.getString(R.string.default_device_list_functon_light);
				break;
			case BaseInfo.TYPE_BLUETOOTH:
				name = mContext.getString(R.string.default_device_list_functon_bluetooth);
				break;
			case BaseInfo.TYPE_SMOKE:
				name = mContext.getString(R.string.default_device_list_functon_smoke);
				break;
			case BaseInfo.TYPE_COMBUSTIBLE_GAS:
				name = mContext.getString(R.string.default_device_list_functon_combusitible_gas);
				break;
			case BaseInfo.TYPE_EMERGENCY_BUTTON:
				name = mContext.getString(R.string.default_device_list_functon_emergency_button);
				break;
			case BaseInfo.TYPE_BUZZER_SETTING:
				name = mContext.getString(R.string.default_device_list_functon_buzzer_setting);
				break;
		}
		return name;
	}

	// 通过遍历获得当前视图types下标对应的type值
	// 主要记录不同type对应不同的页面
	public int getItemType(int position) {
		// Returned unchanged when the map is empty or position is at or past its size, so type 0
		// doubles as "no match".
		int type = 0;
		if(mControlModeInfo == null || mControlModeInfo.infoMap == null || mControlModeInfo.infoMap.size() <= 0){
			return type;
		}

		Set<Integer> keyset = this.mControlModeInfo.infoMap.keySet();
		int index = 0;
		// Linear walk to the position-th key; e.g. keys iterated as {3, 5, 9} give 5 for position
		// 1 and 0 for position 4.
		for (int key : keyset) {
			if(index == position){
				type = key;
				break;
			}
			index++;
		}
		return type;
	}
	
	  @Override
	    public void destroyItem(ViewGroup container, int position, Object obj) {
	        // Pairs with instantiateItem, which put this same view into the container.
	        container.removeView((View)obj);
	    }
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
