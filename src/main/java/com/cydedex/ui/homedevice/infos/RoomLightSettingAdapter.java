/*
 * Renders a room's light rows, each with a name and an on/off switcher; the switcher toggles the
 * device and a row click opens a settings screen. Each row looks up its DeviceItem through
 * DeviceMgr: type 15 is treated as a RepeaterItem toggled through modifyDevice on light_switch,
 * and any other type as a LampItem toggled through modifyLightStatus. When a toggle succeeds, the
 * LightInfo in mDatas is updated and notifyDataSetChanged redraws the list. The brightness bar and
 * its label are hidden on both paths.
 */
package com.cydedex.ui.homedevice.infos;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.LampItem;
import com.cydedex.data.RepeaterItem;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.item.LightInfo;
import com.cydedex.database.DeviceTable;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.LightSwitcherView;
import com.cydedex.support.widget.lightcolor.BrightnessBar;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.light.LightOptionActivity;
import com.cydedex.ui.light.RepeaterNightLightSetFragment;

import java.util.List;

/**
 * 房间灯光设置的适配器
 *
 */
public class RoomLightSettingAdapter extends BaseRoomInfosAdapter {

    /**
     * Holds the loading dialog shown by the most recent repeater toggle; the request callback
     * dismisses it.
     */
    private Dialog mLoadDialog;
    
    public RoomLightSettingAdapter(Context context, List<BaseInfo> datas, int itemType) {
        super(context, datas, itemType);
    }
    
    class ViewHolder {
        TextView tvName;
        TextView tvBrightness;
        BrightnessBar bbBrightness;
        LightSwitcherView lswSwitcher;
    }

    @Override
    public View initView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_room_light_setting, null);
            vh.tvName = convertView.findViewById(R.id.tv_light_name);
            vh.tvBrightness = convertView.findViewById(R.id.tv_brightness);
            vh.lswSwitcher = convertView.findViewById(R.id.light_switcher);
            
            vh.bbBrightness = convertView.findViewById(R.id.bb_brightness);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        
        final LightInfo lightInfo = (LightInfo) mDatas.get(position);
        vh.tvName.setText(lightInfo.name);
        // The switcher state comes from the cached LightInfo, not from the device, so it shows the
        // state after the last successful toggle.
        vh.lswSwitcher.setLightOn(lightInfo.isLightOn);
        vh.lswSwitcher.setBgColor(mContext.getResources().getColor(R.color.color_accent));
        DeviceItem deviceItem = DeviceMgr.getInstanceDevice(lightInfo.id);
        if (deviceItem != null) {
            // Devices of type 15 are bound as repeaters; every other type is cast to LampItem.
            if (deviceItem.type() == 15) {
            	bindRepeaterData(vh, (RepeaterItem) deviceItem, position);
            } else {
            	LampItem lampItem = (LampItem) deviceItem;
            	bindLampData(vh, lampItem, position);
            	Logger.d("deviceItem1="+lampItem.light_switch);
            }
		} else {
			// A light that DeviceMgr does not know gets no switcher listener, which also removes
			// one left behind by a recycled row.
			vh.lswSwitcher.setOnClickListener(null);
		}

        
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row click checks the online flag on LightInfo, while the switcher checks
                // isOnline on the DeviceItem.
                if(!lightInfo.isOnline){
                    UIHelper.showCenterToast(mContext, R.string.device_is_offline);
                }else{
                    // Row routing uses lightInfo.type: 15 opens RepeaterNightLightSetFragment, and
                    // any other value opens LightOptionActivity.
                    switch (lightInfo.type) {
                        case 15:
                            Intent intent = new Intent(mContext, StandardActivity.class);
                            intent.putExtra("device_id", lightInfo.id);
                            intent.putExtra("extra_fragment", RepeaterNightLightSetFragment.class);
                            mContext.startActivity(intent);
                            break;
                        default:
                            Intent lightOptionIntent = new Intent(mContext, LightOptionActivity.class);
                            lightOptionIntent.putExtra("device_id", lightInfo.id);
                            mContext.startActivity(lightOptionIntent);
                            break;
					}
                }
            	
            }
        });
		return convertView;
    }

	private void bindRepeaterData(ViewHolder holder, final RepeaterItem deviceItem, final int position) {
		holder.bbBrightness.setVisibility(View.GONE);
        holder.tvBrightness.setVisibility(View.GONE);
		holder.lswSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!deviceItem.isOnline()){
					UIHelper.showCenterToast(mContext, R.string.device_is_offline);
				}else{
					// The LightInfo is read at click time rather than at bind time, so the toggle
					// flips the current cached state: a light that is on sends 0, and one that is
					// off sends 1.
					final LightInfo baseInfo = (LightInfo) mDatas.get(position);
					boolean isLightOn = baseInfo.isLightOn;//true为开，false为关
					final int newValue=isLightOn?0:1;
					mLoadDialog = DlgHelper.showLoadingDlg(mContext);
					DeviceMgr.getCurrInstance().modifyDevice(deviceItem.physical_id, "light_switch",
							newValue, new HttpResult.OnCommonListener() {
								@Override
								public void onResult(int errCode) {
									mLoadDialog.dismiss();
									if (NetUtil.IsSuccess(errCode)) {
										// The cached flag changes only on success; sending 1 sets
										// isLightOn to true and redraws the row.
										boolean isOn=newValue==1;
										baseInfo.isLightOn = isOn;
										mDatas.set(position, baseInfo);
										notifyDataSetChanged();
										UIHelper.showToast(mContext, R.string.errcode_100100074);
									} else {
										UIHelper.showToast(mContext, NetUtil.errorDetail(errCode));
									}
								}
							});
				}
			}
		});
		
	}

	private void bindLampData(ViewHolder vh, final LampItem deviceItem,
			final int position) {
		// The brightness views are hidden and their listener does nothing, so only the switch acts
		// on lamps.
		vh.bbBrightness.setVisibility(View.GONE);
        vh.tvBrightness.setVisibility(View.GONE);
        vh.bbBrightness.setOnBrightnessChangedListener(new BrightnessBar.OnBrightnessChangedListener() {
            @Override
            public void onBrightnessChanged(float value, boolean bStop) {

            }
        });
		
		vh.lswSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!deviceItem.isOnline()){
					UIHelper.showCenterToast(mContext, R.string.device_is_offline);
				}else{
					// light_switch flips 1 to 2 and 2 to 1, and any other value is sent unchanged.
					// The new value is written to the device object before the request and
					// restored from oldSwitch if the request fails.
					int lampSwitch = deviceItem.light_switch;
					final int oldSwitch = deviceItem.light_switch;
					//在控制设备之前，需要先获得当前的状态
					if(lampSwitch==1){
						lampSwitch=2;
					}else if(deviceItem.light_switch==2){
						lampSwitch=1;
					}
					deviceItem.light_switch=lampSwitch;
					modifyLightStatus(0, deviceItem, new DeviceTable.OnUpdateDeviceListener() {
						
						@Override
						public void onResult(boolean success, int change_filed) {
							if(success){
								LightInfo baseInfo = (LightInfo) mDatas.get(position);
								// After success the row shows on only when light_switch is 1, so a
								// lamp toggled from 1 to 2 is shown as off.
								baseInfo.isLightOn = (deviceItem.light_switch==1);
								mDatas.set(position, baseInfo);
								notifyDataSetChanged();
				                UIHelper.showToast(mContext, R.string.tip_operation_success);
							}else{
								deviceItem.light_switch = oldSwitch;
				                UIHelper.showToast(mContext, R.string.tip_operation_failed);
							}
						}
					});
				}
				
			}
		});		
	}
	
	
	
	/**
	 * Forwards to DeviceMgr with the given type; the lamp switcher always passes 0.
	 */
	public void modifyLightStatus(int type, LampItem item, DeviceTable.OnUpdateDeviceListener listener) {
        DeviceMgr.getCurrInstance().modifyLightStatus(type, item, listener);
    }

}
