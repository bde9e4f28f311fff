/*
 * Shows eight lamp color themes in a grid and lets the user apply one to the device held by the
 * host LightControlActivity. The adapter draws each cell from a fixed position-to-drawable table.
 * It puts a check mark on the cell whose id, position plus 49, equals the device's theme_id. A tap
 * turns the position into that same id, builds the color string with getThemeRgb and hands both to
 * applyColorSettings. Its callback then refreshes the grid so the check mark follows the device
 * state.
 */
package com.cydedex.ui.light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LightGrayImageView;

/**
 * Grid wiring happens in onCreateView through initPageViews; initData and release do nothing. The
 * host activity must be a LightControlActivity, since getView and onItemClick both cast to it.
 */
public class LightColorThemeFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private GridView themeGrid;
    private ColorThemeAdapter adapter;
    private View rootView;
    
    /**
     * Has no backing list: positions 0 to 7 are the data, and getItem and getItemId just echo the
     * position.
     */
    private class ColorThemeAdapter extends BaseAdapter {
        
        class ColorThemeViewHolder {
            LightGrayImageView icon;
            TextView nameText;
            ImageView checkMark;
        }

        @Override
        public int getCount() {
            // Must match the eight cases in getView; any higher position would hit the default
            // branch and leave the cell's views as they were last set.
            return 8;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ColorThemeViewHolder holder;
            if (convertView == null) {
                // Holder pattern: the three lookups run once per inflated cell, and the holder
                // rides on the view tag for reuse.
                convertView = View.inflate(getContext(), AppResources.layout.item_light_color_theme, null);
                holder = new ColorThemeViewHolder();
                holder.icon = convertView.findViewById(AppResources.id.lgiv);
                holder.nameText = convertView.findViewById(AppResources.id.tv_name);
                holder.checkMark = convertView.findViewById(AppResources.id.iv_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ColorThemeViewHolder) convertView.getTag();
            }
            
            // Read on every bind, so the check marks reflect theme_id as it stands when the grid
            // redraws.
            DeviceItem lampItem = ((LightControlActivity) getActivity()).getDevice();
            switch (position) {
            case 0:
                holder.icon.setImageResource(AppResources.drawable.light_breathing);
                holder.nameText.setText(AppResources.string.light_breathing);
                Logger.logDebugMessage("mColor=lampItem.breathe_switch="+lampItem.breathe_switch);
                // Each case sets both VISIBLE and GONE because a recycled cell may still show the
                // mark from another position. Example: position 3 is marked when theme_id is 52,
                // that is 3 + 49.
                if (lampItem.theme_id == 49) {
                	holder.checkMark.setVisibility(View.VISIBLE);
                }else{
                	holder.checkMark.setVisibility(View.GONE);
                }
				break;
			case 1:
				holder.icon.setImageResource(AppResources.drawable.light_candle);
				holder.nameText.setText(AppResources.string.light_candle);
				if (lampItem.theme_id == 50) {
					holder.checkMark.setVisibility(View.VISIBLE);
				}else{
					holder.checkMark.setVisibility(View.GONE);
				}
				break;
			case 2:
				holder.icon.setImageResource(AppResources.drawable.light_rose);
				holder.nameText.setText(AppResources.string.light_rose);
				if (lampItem.theme_id == 51) {
					holder.checkMark.setVisibility(View.VISIBLE);
				}else{
					holder.checkMark.setVisibility(View.GONE);
				}
				break;
			case 3:
				holder.icon.setImageResource(AppResources.drawable.light_orange);
				holder.nameText.setText(AppResources.string.light_orange);
				if (lampItem.theme_id == 52) {
					holder.checkMark.setVisibility(View.VISIBLE);
				}else{
					holder.checkMark.setVisibility(View.GONE);
				}
				break;
			case 4:
				holder.icon.setImageResource(AppResources.drawable.light_lemon);
				holder.nameText.setText(AppResources.string.light_lemon);
				if (lampItem.theme_id == 53) {
					holder.checkMark.setVisibility(View.VISIBLE);
				}else{
					holder.checkMark.setVisibility(View.GONE);
				}
				break;
			case 5:
				holder.icon.setImageResource(AppResources.drawable.light_leaf);
				holder.nameText.setText(AppResources.string.light_leaf);
				if (lampItem.theme_id == 54) {
					holder.checkMark.setVisibility(View.VISIBLE);
				}else{
					holder.checkMark.setVisibility(View.GONE);
				}
				break;
			case 6:
				holder.icon.setImageResource(AppResources.drawable.light_renegade);
				holder.nameText.setText(AppResources.string.light_renegade);
				if (lampItem.theme_id == 55) {
					holder.checkMark.setVisibility(View.VISIBLE);
				}else{
					holder.checkMark.setVisibility(View.GONE);
				}
				break;
			case 7:
				holder.icon.setImageResource(AppResources.drawable.light_xxxlavender);
				holder.nameText.setText(AppResources.string.light_lavender);
				if (lampItem.theme_id == 56) {
					holder.checkMark.setVisibility(View.VISIBLE);
				}else{
					holder.checkMark.setVisibility(View.GONE);
				}
				break;
			
			default:
				break;
			}
            
            return convertView;
        }
    }
    
    /**
     * Maps a theme id to a comma-separated "r,g,b" string. Only ids 50 to 56 have their own
     * entries; 49 and any other value fall to the default, which equals the value for 50.
     */
    public static String getThemeRgb(int theme_id){
    	String rgb="";
    	switch (theme_id) {
            case 50:
            	rgb = "255,50,0";
				break;
            case 51:
            	rgb = "255,0,7";
				break;
            case 52:
            	rgb = "204,30,0";
				break;
            case 53:
            	rgb = "255,120,0";
				break;
            case 54:
            	rgb = "138,255,0";
				break;
            case 55:
            	rgb = "88,0,255";
				break;
            case 56:
            	rgb = "200,0,100";
				break;

				default:
					rgb = "255,50,0";
					break;
		}
    	return rgb;
    }

    /**
     * Needs rootView to be inflated first, so it is called from onCreateView right after the
     * inflate.
     */
    private void initPageViews() {
        themeGrid = rootView.findViewById(AppResources.id.gv_themes);
        adapter = new ColorThemeAdapter();
        themeGrid.setAdapter(adapter);
        themeGrid.setOnItemClickListener(this);
    }
    
    @Override
    protected void initData(Bundle savedInstanceState) {
    	
    }

	@Override
	protected View onCreateView(LayoutInflater inflate, ViewGroup container) {
		rootView = inflate.inflate(AppResources.layout.fragment_theme, container, false);
		initPageViews();
		return rootView;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LightControlActivity activity = (LightControlActivity) getActivity();
        // Position 0 gives 49 and position 7 gives 56, matching the ids tested in getView.
        int theme_id = position + 49;
        String rgb = getThemeRgb(theme_id);
        // Position 0 sends a fixed "0,0,0" string and -1 in place of the getThemeRgb result,
        // keeping 49 as the id. The other seven positions send the looked-up color and pass their
        // id twice.
        if (position==0) {//呼吸灯
        	activity.applyColorSettings("0,0,0", -1, "1", -1, 49, 3, new LightControlActivity.Callback() {
        		
        		@Override
        		public void onDone() {
        			// Redraws every cell so the check mark moves once the activity reports the
        			// change is done.
        			adapter.notifyDataSetChanged();
        		}
        	});
        }else{//配色
        	activity.applyColorSettings(rgb, theme_id, "1", -1, theme_id, 3, new LightControlActivity.Callback() {
        		
        		@Override
        		public void onDone() {
        			adapter.notifyDataSetChanged();
        		}
        	});
        }
    }

	@Override
	protected void release() {
		
	}
}
