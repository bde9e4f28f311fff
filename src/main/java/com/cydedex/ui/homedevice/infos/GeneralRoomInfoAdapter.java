/*
 * Renders one row per BaseInfo for a room's sensor panel, showing its name and id, then formats
 * the value and click target according to the adapter-wide mItemType. Temperature rows show
 * Celsius when the device's unit setting is 2 and Fahrenheit otherwise; humidity rows show a
 * percent; other item types show only name and id. Rows are recycled through a ViewHolder stored
 * in the view tag.
 */
package com.cydedex.ui.homedevice.infos;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.item.HumidityInfo;
import com.cydedex.data.newdata.item.TemperatureInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import java.util.List;

/**
 * 普通房间时，右侧房间部件的适配器
 * 
 */
public class GeneralRoomInfoAdapter extends BaseRoomInfosAdapter {

	public GeneralRoomInfoAdapter(Context context, List<BaseInfo> datas,
			int itemType) {
		super(context, datas, itemType);
		// Logs the list and its size; the null check only guards the size call.
		Logger.d("datas====="+datas);
		if(datas!=null){
			Logger.d("datas=size"+datas.size());
		}
		
	}

	class ViewHolder{
		TextView tvName;
		TextView tvId;
		TextView tvValue;
		TextView tvUnit;
	}

	@Override
	public View initView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// Child views are inflated and looked up only for a fresh row. A recycled row reuses the
		// holder from its tag, and its click listener is replaced on each bind.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = View.inflate(mContext,R.layout.item_room_infos_general, null);
			vh.tvName = convertView.findViewById(R.id.tv_name);
			vh.tvId = convertView.findViewById(R.id.tv_id);
			vh.tvValue = convertView.findViewById(R.id.tv_value);
			vh.tvUnit = convertView.findViewById(R.id.tv_unit);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		//开始处理数据
		BaseInfo baseInfo = mDatas.get(position);
		vh.tvName.setText(baseInfo.name);
		vh.tvId.setText(baseInfo.id);

		// mItemType is fixed for the whole adapter, so every row is cast to the same subclass; the
		// list has to hold only TemperatureInfo or only HumidityInfo to match.
		switch (mItemType) {
		case BaseInfo.TYPE_TEMPERATURE:
			//如果是温度
			bindTemperatureData(position, convertView, vh);
			break;
		case BaseInfo.TYPE_HUMIDITY:
			bindHumidityData(position, convertView, vh);
            break;
		default:
			break;
		}
		return convertView;
	}
	/**
	 * 湿度的显示和点击事件的处理
	 * @param position
	 * @param convertView
	 * @param vh
	 */
	private void bindHumidityData(final int position, View convertView, ViewHolder vh) {
		final HumidityInfo baseInfo = (HumidityInfo) mDatas.get(position);
		float humidness = baseInfo.humidity;
		// The float is shown as-is through string concatenation, e.g. 45.5 becomes "45.5".
		vh.tvValue.setText("" + humidness);
		vh.tvUnit.setText("%");
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, HumidActivity.class);
				intent.putExtra("device_id", baseInfo.id);
				mContext.startActivity(intent);
			}
		});
		
	}

	/**
	 * 温度的显示和点击事件的处理
	 * @param position
	 * @param convertView
	 * @param vh
	 */
	private void bindTemperatureData(final int position, View convertView, ViewHolder vh) {
		final TemperatureInfo baseInfo = (TemperatureInfo) mDatas.get(position);
		float temperatureUnit=baseInfo.temperature;
		// A unit setting of 2 shows the stored value in Celsius. Any other setting shows
		// Fahrenheit, and the value is cut to int before converting, so 21.7 is passed to
		// degreeToFah as 21.
		if(Utils.getTemperatureUnit(baseInfo.id)==2){
			vh.tvValue.setText("" + temperatureUnit);
			vh.tvUnit.setText("℃");
		}else{
			vh.tvValue.setText("" + Utils.degreeToFah((int) temperatureUnit));
			vh.tvUnit.setText("℉");
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the temperature screen for the device id captured when the row was bound.
				Intent intent = new Intent(mContext, TemperatureActivity.class);
				intent.putExtra("device_id", baseInfo.id);
				mContext.startActivity(intent);
			}
		});
	}

}
