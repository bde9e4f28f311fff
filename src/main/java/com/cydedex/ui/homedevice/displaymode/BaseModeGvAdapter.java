/*
 * Backs a grid of function tiles built from one BaseModeInfo, whose infoMap groups BaseInfo lists
 * under integer type keys. getCount reports the map size, and getView inflates or reuses a row,
 * then bindDatas walks the key set to the requested position and dispatches on that key to a bind
 * method for that type. Each bind method fills the cached ViewHolder's icon, label, value text and
 * switch visibility, and sets a click listener that calls a goto method: one device opens that
 * device's screen, several open GeneralRoomInfosActivity. Subclasses supply the setting tile and
 * the remaining navigation hooks, and the inline light switch writes its result back into the
 * shared list and redraws the grid.
 */
package com.cydedex.ui.homedevice.displaymode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.LampItem;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.item.HumidityInfo;
import com.cydedex.data.newdata.item.LightInfo;
import com.cydedex.data.newdata.item.TemperatureInfo;
import com.cydedex.data.newdata.mode.BaseModeInfo;
import com.cydedex.database.DeviceTable;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.newdevicelist.LoadingSwitch;
import com.cydedex.ui.activity.RepeaterSignalStrengthActivity;
import com.cydedex.ui.activity.ShareDeviceActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.cloud.CloudFreeTrialFragment;
import com.cydedex.ui.devset.BluetoothFragment;
import com.cydedex.ui.homedevice.GeneralRoomInfosActivity;
import com.cydedex.ui.light.LightOptionActivity;
import com.cydedex.ui.light.RepeaterNightLightSetFragment;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Subclasses must implement bindSettingData and the abstract goto hooks. Position-to-tile mapping
 * relies on infoMap's key iteration order staying the same between getCount, getItem and getView
 * calls, since positions are counted off that order each time.
 */
public abstract class BaseModeGvAdapter extends BaseAdapter {
    /**
     * Single source for every tile. It may be null, in which case getCount returns 0. It is public
     * and non-final, so it can be replaced, and a new map is read on the next getView.
     */
    public BaseModeInfo mBaseModeInfo = null;
    /**
     * Used to inflate rows, resolve strings, show toasts and call startActivity from every goto
     * method.
     */
    public Context mContext = null;
    /**
     * Loading dialog opened on a light switch tap and dismissed inside that request's result
     * callback, on success and on failure alike.
     */
    private Dialog mLoadDialog;
    
    public BaseModeGvAdapter(Context context,BaseModeInfo info){
        mContext = context;
        this.mBaseModeInfo = info;
    }
    
    @Override
    public int getCount() {
        // Both the info object and its map are checked, so an adapter built with null info shows
        // an empty grid instead of throwing.
        if(mBaseModeInfo != null && mBaseModeInfo.infoMap != null ){
            return mBaseModeInfo.infoMap.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // This reads the position-th key of infoMap, in the same iteration order that bindDatas
        // uses.
        int j = 0;
        for(int key : mBaseModeInfo.infoMap.keySet()){
            if(j++ == position){
                return mBaseModeInfo.infoMap.get(key);
            }
        }
        // Reached when position is at or beyond the number of keys.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so an id follows the slot, not the tile type placed
        // in it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when the grid offers no recycled view; the holder caches the four
        // child views in the row's tag so a rebind skips findViewById.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.newdevicelist_gv_item_default, null);
            holder.iv = convertView.findViewById(R.id.iv);
            holder.tvType = convertView.findViewById(R.id.tv_type);
            holder.tvValue = convertView.findViewById(R.id.tv_value);
            holder.ls = convertView.findViewById(R.id.loading_switch);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Bind methods shown here set switch and value visibility and replace the click listener,
        // which matters because a recycled row keeps whatever the previous tile left on it. Keys
        // with no matching case leave the row untouched.
        bindDatas(position,holder,convertView);   
        return convertView;
    }
    
    /**
     * 根据Item类型及后台传过来的相关数据，显示界面
     * @param position
     * @param holder
     */
    private void bindDatas(int position, ViewHolder holder, View parentView){
        // Counts through the keys in the map's own iteration order until the count equals
        // position, so position N binds the N-th key, as getItem does. Example: keys iterating as
        // TYPE_LIVE, TYPE_SHARE, TYPE_SETTING with position 1 skip TYPE_LIVE and bind the share
        // tile.
        Set<Integer> integers = mBaseModeInfo.infoMap.keySet();
        int j = 0;
        for(int i : integers){              
            if(j != position){
                j++;
                continue;
            }
            // Each case passes the list stored under the same key it matched, so a bind method
            // always sees the group for its own type; the setting and literal 16 cases pass no
            // list.
            switch (i) {
            case BaseInfo.TYPE_LIVE:
                bindLiveData(holder,mBaseModeInfo.infoMap.get(BaseInfo.TYPE_LIVE),parentView);
                break;
            case BaseInfo.TYPE_MOTION:
                bindMotionData(holder,mBaseModeInfo.infoMap.get(BaseInfo.TYPE_MOTION),parentView);
                break;
            case BaseInfo.TYPE_RING_ALERT:
                bindRingAlertData(holder,mBaseModeInfo.infoMap.get(BaseInfo.TYPE_RING_ALERT),parentView);
                break;
            case BaseInfo.TYPE_WINDOW:
                bindWindowData(holder,mBaseModeInfo.infoMap.get(BaseInfo.TYPE_WINDOW),parentView);
                break;
                /*Sensor*/
            case BaseInfo.TYPE_TEMPERATURE:
                bindTemperatureData(holder, mBaseModeInfo.infoMap.get(BaseInfo.TYPE_TEMPERATURE),parentView);
                break;
            case BaseInfo.TYPE_HUMIDITY:
                bindHumidityData(holder,mBaseModeInfo.infoMap.get(BaseInfo.TYPE_HUMIDITY),parentView);
                break;
            case BaseInfo.TYPE_REPEATER:
                bindRepeaterData(holder,mBaseModeInfo.infoMap.get(BaseInfo.TYPE_REPEATER),parentView);
                break;
                /* 支持智能灯泡*/
            case BaseInfo.TYPE_LIGHT:
                bindLightData(holder,mBaseModeInfo.infoMap.get(BaseInfo.TYPE_LIGHT),parentView);
                break;
                /*不重用*/
            case BaseInfo.TYPE_BLUETOOTH:
                bindBluetoothData(holder,mBaseModeInfo.infoMap.get(BaseInfo.TYPE_BLUETOOTH),parentView);
                break;
            case BaseInfo.TYPE_CLOUD:
                bindCloudData(holder,mBaseModeInfo.infoMap.get(BaseInfo.TYPE_CLOUD),parentView);
                break;
            case BaseInfo.TYPE_SHARE:
                bindShareData(holder,mBaseModeInfo.infoMap.get(BaseInfo.TYPE_SHARE),parentView);
                break;
                
                /**
                 *Gas Sensor and so on 
                 */
            case BaseInfo.TYPE_SMOKE:
            	bindSmokeData(holder, mBaseModeInfo.infoMap.get(BaseInfo.TYPE_SMOKE), parentView);
            	break;
            case BaseInfo.TYPE_COMBUSTIBLE_GAS:
            	bindCombustibleGasData(holder, mBaseModeInfo.infoMap.get(BaseInfo.TYPE_COMBUSTIBLE_GAS), parentView);
            	break;
            case BaseInfo.TYPE_EMERGENCY_BUTTON:
            	bindEmergencyBtnData(holder, mBaseModeInfo.infoMap.get(BaseInfo.TYPE_EMERGENCY_BUTTON), parentView);
            	break;
            case BaseInfo.TYPE_BUZZER_SETTING:
            	bindBuzzerSettingData(holder, mBaseModeInfo.infoMap.get(BaseInfo.TYPE_BUZZER_SETTING), parentView);
            	break;

            /*默认设置*/
            case BaseInfo.TYPE_SETTING:
                bindSettingData(holder,parentView);
                break;
            // Key 16 is matched as a literal and routed to bindShopData, which is empty in this
            // class and can be overridden.
            case 16:
                bindShopData(holder,parentView);
                break;
            default:
                break;
            }
            // Leaves the loop after the matching key, so exactly one tile is bound per call.
            break;
        }   
    }
    
    /**
     * 设备直播展示效果，聚合设备，不重用
     */
    private void bindLiveData(ViewHolder holder, List<BaseInfo> infos, View parentView){
        // The value text is a camera count. With one entry it shows 1, or 0 when that entry is
        // null.
        int deviceCount = 0;
        holder.iv.setImageResource(R.drawable.icon_gv_camera);
        holder.tvType.setText(R.string.default_device_list_functon_live);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        if(infos.size() == 1){
            deviceCount = infos.get(0) == null ? 0 : 1;
            holder.tvValue.setText(String.format(mContext.getString(R.string.live_camera_number_single), deviceCount));
        }else{
            //根据配置决定是否显示真实的摄像头数量
            if(CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_nvr_or_group_real_number_of_cameras)){
                // With several entries and the bool resource true, the real list size is shown
                // regardless of subclass.
                holder.tvValue.setText(String.format(mContext.getString(R.string.live_camera_number_multiple), infos.size()));
            }else{
                // With the resource false, only a DeviceModeGvAdapter shows a fixed count of 1;
                // other subclasses still show the list size. Example: three entries give 1 here
                // and 3 elsewhere.
                if(this instanceof DeviceModeGvAdapter){
                    holder.tvValue.setText(String.format(mContext.getString(R.string.live_camera_number_single), 1));
                }else{
                    holder.tvValue.setText(String.format(mContext.getString(R.string.live_camera_number_multiple), infos.size()));
                }
            }
        }
        // The click hands the whole mBaseModeInfo to the subclass's gotoLiveFragment rather than
        // the live list.
        parentView.setOnClickListener(new View.OnClickListener() {         
            @Override
            public void onClick(View v) {
                gotoLiveFragment(mBaseModeInfo);
            }
        });
    }
    
    /**
     * Motion 不重用
     * @param holder
     * @param parentView
     */
    private void bindMotionData(ViewHolder holder, List<BaseInfo> infos, View parentView){
        // Static tile: the label is used as both type and value text, no device data is read, and
        // the click defers to the subclass.
        holder.iv.setImageResource(R.drawable.icon_gv_alerts);
        holder.tvType.setText(R.string.default_device_list_functon_motion);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        holder.tvValue.setText(R.string.default_device_list_functon_motion);
        parentView.setOnClickListener(new View.OnClickListener() {         
            @Override
            public void onClick(View v) {
                gotoMotion();
            }
        });
    }
    
    /**
     * 智能灯泡   重用
     * 
     * @param holder
     * @param infos
     * @param parentView
     */
    private void bindLightData(ViewHolder holder, final List<BaseInfo> infos, View parentView){
        // With exactly one light the tile shows an inline switch that toggles it in place; with
        // any other count it shows the label and the tile only navigates.
        final int infoSize = infos.size();
        holder.iv.setImageResource(R.drawable.icon_gv_light);
        holder.tvType.setText(R.string.default_device_list_functon_light);
        if(infoSize == 1){
            // 聚合中有一个灯的话，直接在列表上显示
            final LightInfo info = (LightInfo) infos.get(0);
            holder.tvValue.setVisibility(View.GONE);
            holder.ls.setVisibility(View.VISIBLE);
            // Switch state is set to 1 when the cached isLightOn is true and 0 otherwise.
            holder.ls.setState(info.isLightOn ?  1 : 0);//开或关
            holder.ls.setOnSwitchListener(new LoadingSwitch.OnSwitchListener() {
                
                @Override
                public void onSwitchClick(View view, int state) {
                    // Offline devices are rejected with a centered toast before any dialog or
                    // request is made.
                    if(!info.isOnline){
                        UIHelper.showCenterToast(mContext, R.string.device_is_offline);
                        return;
                    }
                    Logger.d("state:" + state);// 1关，2开
                    // The callback's state is inverted: 1 yields tempState false and status 0, any
                    // other value yields true and status 1. Example: state 2 gives tempState true
                    // and sends status 1.
                    final boolean tempState = state == 1 ? false : true;

                    final int status = tempState ? 1 : 0;
                    // The dialog opened here is closed by whichever callback below fires.
                    mLoadDialog = DlgHelper.showLoadingDlg(mContext);
                    // info.type picks the request path: 15 goes through modifyDevice with the
                    // light_switch key and the derived status, and any other type is handled as a
                    // LampItem.
                    switch (info.type) {
                    case 15://转发器
                        
                        DeviceMgr.getCurrInstance().modifyDevice(info.id, "light_switch", status, 
                                new HttpResult.OnCommonListener(){
                            @Override
                            public void onResult(int resultCode) {
                                mLoadDialog.dismiss();
                                // Only on success are the cached flag, the list slot and the map
                                // entry updated and the grid redrawn; on failure the tile keeps
                                // its old data and shows the error detail for the result code.
                                if(NetUtil.IsSuccess(resultCode)){
                                    info.isLightOn = tempState;
                                    infos.set(0, info);
                                    mBaseModeInfo.infoMap.put(BaseInfo.TYPE_LIGHT, infos);
                                    notifyDataSetChanged();
                                    
                                    UIHelper.showToast(mContext, R.string.errcode_100100074);
                                }else {
                                    UIHelper.showToast(mContext, NetUtil.errorDetail(resultCode));
                                }
                            }
                        });
                        break;
                    default://智能灯泡
                        // The device is fetched from DeviceMgr by id and cast to LampItem; this
                        // path ignores tempState and status and instead flips the lamp's own
                        // light_switch field.
                        final LampItem lampItem = (LampItem) DeviceMgr.getInstanceDevice(info.id);
						int light_switch = lampItem.light_switch;
						final int oldLightSwitch = lampItem.light_switch;
						// light_switch 1 becomes 2 and 2 becomes 1; any other value is written
						// back unchanged. The old value is saved first so a failed request can
						// restore it.
						if(lampItem.light_switch == 1){
							light_switch = 2;
						}else if(lampItem.light_switch == 2){
							light_switch = 1;
						}
						// The lamp item is changed before the request, so the local object already
						// holds the new value while the call is pending.
						lampItem.light_switch = light_switch;
	                    DeviceMgr.getCurrInstance().modifyLightStatus(0,lampItem, new DeviceTable.OnUpdateDeviceListener(){

							@Override
							public void onResult(boolean success, int error) {
								mLoadDialog.dismiss();
								if(success){
									// isLightOn is derived from the lamp field, where 1 counts as
									// on; example: 2 flipped to 1 gives true. infos is the list
									// held in infoMap, so setting slot 0 updates the map without a
									// put.
									info.isLightOn = lampItem.light_switch == 1 ? true : false;
									infos.set(0, info);
                                    notifyDataSetChanged();
                                    UIHelper.showToast(mContext, R.string.tip_operation_success);
								}else{
									// Restoring the saved value keeps the cached lamp in line with
									// the device after a failed write.
									lampItem.light_switch = oldLightSwitch;
	                                UIHelper.showToast(mContext, R.string.tip_operation_failed);
								}
							}
	                    	
	                    });
                        break;
                    }
                }
            });
        }else{
            holder.ls.setVisibility(View.GONE);
            holder.tvValue.setVisibility(View.VISIBLE);
            holder.tvValue.setText(R.string.default_device_list_functon_light);
        }
        // Tapping the tile body navigates even when the inline switch is shown.
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoLight(infos);
            }
        });
    }

    private void bindWindowData(ViewHolder holder, List<BaseInfo> infos, View parentView) {
        // Static tile with the same layout as motion; the click defers to the subclass's
        // gotoWindow.
        holder.iv.setImageResource(R.drawable.icon_gv_window);
        holder.tvType.setText(R.string.default_device_list_functon_window);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        holder.tvValue.setText(R.string.default_device_list_functon_window);     
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoWindow();
            }
        });    
    }
    
    /**
     * 温度sensor，重用
     * @param holder
     * @param infos
     * @param parentView
     */
    private void bindTemperatureData(ViewHolder holder, final List<BaseInfo> infos, View parentView) {
        holder.iv.setImageResource(R.drawable.icon_gv_temperature);
        holder.tvType.setText(R.string.default_device_list_functon_temperature);   
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        /*需要处理单位是摄氏度还是华氏度*/
        if(infos.size() == 1){
            // One sensor: the unit is looked up by that device's id. When it is 2, the raw reading
            // is shown with the Celsius sign; otherwise Utils.degreeToFah converts it and the
            // Fahrenheit sign is used.
            TemperatureInfo info = (TemperatureInfo) infos.get(0);
            int unit = Utils.getTemperatureUnit(info.id);
            if(unit ==  2){
                holder.tvValue.setText(info.temperature+"\u2103");
            }else{
                holder.tvValue.setText(Utils.degreeToFah(info.temperature)+"\u2109");
            }
        }else{
            // Several sensors: readings are summed into an int and divided by the count with
            // integer division, so the average truncates, and the first device's unit decides the
            // display for the whole group. Example: 21, 22 and 24 sum to 67 and show 22.
            int temperature = 0;
            for(BaseInfo i : infos){
                TemperatureInfo info = (TemperatureInfo)i;
                temperature += info.temperature;    
            }
            int unit = Utils.getTemperatureUnit(infos.get(0).id);
            if(unit ==  2){
                holder.tvValue.setText(String.format(mContext.getString(R.string.devices_temperature_multiple), temperature / infos.size()) + "\u2103");
            }else{
                holder.tvValue.setText(String.format(mContext.getString(R.string.devices_temperature_multiple),Utils.degreeToFah(temperature / infos.size())) + "\u2109");
            }
        }
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTemperature(infos);
            }
        });
    }
    
    /**
     * 湿度sensor，重用
     * @param holder
     * @param infos
     * @param parentView
     */
    private void bindHumidityData(ViewHolder holder, final List<BaseInfo> infos, View parentView) {
        // Same layout as temperature but without unit handling; the value is a percentage.
        holder.iv.setImageResource(R.drawable.icon_gv_humidity);
        holder.tvType.setText(R.string.default_device_list_functon_humidity);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        if(infos.size() == 1){
            HumidityInfo info = (HumidityInfo) infos.get(0);
            holder.tvValue.setText(info.humidity+"%");
        }else{
            // The group value is the integer mean of all readings, formatted with the
            // devices_temperature_multiple string plus a percent sign. Example: 40 and 45 sum to
            // 85 and show 42%.
            int humidity = 0;
            for(BaseInfo i : infos){
                HumidityInfo info = (HumidityInfo) i;
                humidity += info.humidity;    
            }
            holder.tvValue.setText(String.format(mContext.getString(R.string.devices_temperature_multiple), humidity / infos.size()) + "%");
        }
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHumidity(infos);
            }
        });
    }
    
    /**
     * 中继器 重用
     * @param holder
     * @param infos
     * @param parentView
     */
    private void bindRepeaterData(ViewHolder holder, final List<BaseInfo> infos, View parentView) {
        holder.iv.setImageResource(R.drawable.icon_gv_repeater);
        holder.tvType.setText(R.string.default_device_list_functon_repeater);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        int infoSize = infos.size();
        // Single and multiple cases use different format strings, but both receive the list size
        // as the number.
        if(infos.size() == 1){
            holder.tvValue.setText(String.format(mContext.getString(R.string.device_number_single), infos.size()));
        }else{
            holder.tvValue.setText(String.format(mContext.getString(R.string.device_number_multiple), infos.size()));
        }  
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoRepeater(infos);
            }
        });
    }
    
    /**
     * 蓝牙，不重用
     * @param holder
     * @param infos
     * @param parentView
     */
    private void bindBluetoothData(ViewHolder holder, final List<BaseInfo> infos,  View parentView){
        // Static tile; only the click reads the data.
        holder.iv.setImageResource(R.drawable.icon_gv_bluetooth);
        holder.tvType.setText(R.string.default_device_list_functon_bluetooth);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        holder.tvValue.setText(R.string.default_device_list_functon_bluetooth);     
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first entry's id is passed on, read from the list at click time.
                gotoBluetooth(infos.get(0));
            }
        });
    }
    /**
     * 默认设置
     * @param holder
     */
    protected abstract void bindSettingData(ViewHolder holder, View parentView);
    
    /**
     * 商店功能，不重用
     * @param holder
     */
    public void bindShopData(ViewHolder holder, View parentView){
        
    }
    
    /**
     * 分享，不重用
     * @param holder
     * @param infos
     * @param parentView
     */
    private void bindShareData(ViewHolder holder, List<BaseInfo> infos, View parentView) {
        // Static tile whose label doubles as value text.
        holder.iv.setImageResource(R.drawable.icon_gv_share);
        holder.tvType.setText(R.string.default_device_list_functon_share);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        holder.tvValue.setText(R.string.default_device_list_functon_share); 
        // The first entry is captured at bind time, so the click uses that entry even if the list
        // is changed later.
        final BaseInfo baseInfo = infos.get(0);
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoShare(baseInfo);
            }
        });     
    }
    
    /**
     * 云服务，不重用
     * @param holder
     * @param infos
     */
    private void bindCloudData(ViewHolder holder, final List<BaseInfo> infos,View parentView) {
        holder.iv.setImageResource(R.drawable.icon_gv_cloud);
        holder.tvType.setText(R.string.default_device_list_functon_cloud);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        BaseInfo baseInfo = infos.get(0);
        // The subscribed or not-subscribed text comes from the first entry's hasCloudService flag
        // alone.
        if(baseInfo.hasCloudService){
            holder.tvValue.setText(R.string.default_device_list_functon_cloud_tip_subscribed);
        }else{
            holder.tvValue.setText(R.string.default_device_list_functon_cloud_tip_not_subscribed);
        }
        parentView.setOnClickListener(new View.OnClickListener() {         
            @Override
            public void onClick(View v) {
                // Unlike share, the entry is read again from the same list at click time.
                gotoCloud(infos.get(0));
            }
        });   
    }
    
    /**
     * 响铃
     * @param holder
     * @param infos
     * @param parentView
     */
    private void bindRingAlertData(ViewHolder holder, List<BaseInfo> infos, View parentView){
        // Static tile; the list is not read and the click defers to the subclass's gotoRingAlert.
        holder.iv.setImageResource(R.drawable.icon_gv_ring_alert);
        holder.tvType.setText(R.string.default_device_list_functon_ring_alert);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        holder.tvValue.setText(R.string.default_device_list_functon_ring_alert);     
        parentView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                gotoRingAlert();
            }
        });
    }
    
    /**
     * 智能烟雾警报器
     * @param holder
     * @param infos
     * @param parentView
     */
    private void bindSmokeData(ViewHolder holder, List<BaseInfo> infos, View parentView) {
		// Smoke, combustible gas and emergency button tiles reuse the ring alert icon. Each click
		// shows a short toast with the hook's name and then calls the subclass hook.
		holder.iv.setImageResource(R.drawable.icon_gv_ring_alert);
        holder.tvType.setText(R.string.default_device_list_functon_smoke);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        holder.tvValue.setText(R.string.default_device_list_functon_smoke);     
        parentView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Toast.makeText(mContext, "gotoSmoke()", Toast.LENGTH_SHORT).show();
            	gotoSmoke();
            }
        });
	}
    
    /**
     * 智能可燃气体报警器
     * @param holder
     * @param infos
     * @param parentView
     */
    private void bindCombustibleGasData(ViewHolder holder, List<BaseInfo> infos, View parentView) {
		// Same pattern as the smoke tile, with its own label and gotoCombustibleGas as the hook.
		holder.iv.setImageResource(R.drawable.icon_gv_ring_alert);
        holder.tvType.setText(R.string.default_device_list_functon_combusitible_gas);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        holder.tvValue.setText(R.string.default_device_list_functon_combusitible_gas);     
        parentView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Toast.makeText(mContext, "gotoCombustibleGas()", Toast.LENGTH_SHORT).show();
            	gotoCombustibleGas();
            }
        });
	}
    
    /**
     * 智能紧急呼叫按钮
     * @param holder
     * @param infos
     * @param parentView
     */
    private void bindEmergencyBtnData(ViewHolder holder, List<BaseInfo> infos, View parentView) {
		// Same pattern as the smoke tile, with its own label and gotoEmergencyBtn as the hook.
		holder.iv.setImageResource(R.drawable.icon_gv_ring_alert);
        holder.tvType.setText(R.string.default_device_list_functon_emergency_button);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        holder.tvValue.setText(R.string.default_device_list_functon_emergency_button);     
        parentView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Toast.makeText(mContext, "gotoEmergencyBtn()", Toast.LENGTH_SHORT).show();
            	gotoEmergencyBtn();
            }
        });
	}
    
    /**
     * 蜂鸣器报警器设置
     * @param holder
     * @param infos
     * @param parentView
     */
    private void bindBuzzerSettingData(ViewHolder holder, List<BaseInfo> infos, View parentView) {
		// Static tile with its own icon; unlike the three alarm tiles above, the click calls
		// gotoBuzzerSetting without a toast.
		holder.iv.setImageResource(R.drawable.icon_gv_buzzer_setting);
        holder.tvType.setText(R.string.default_device_list_functon_buzzer_setting);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        holder.tvValue.setText(R.string.default_device_list_functon_buzzer_setting);     
        parentView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	gotoBuzzerSetting();
            }
        });
	}
    
    
    /**
     * 灯泡跳转
     * @param baseInfos
     */
    private void gotoLight(List<BaseInfo> baseInfos){
        // The offline check repeats here because the tile body can be tapped without using the
        // switch. Type 15 opens the StandardActivity host with RepeaterNightLightSetFragment;
        // other types open LightOptionActivity. An empty list starts nothing.
        int size = baseInfos.size();
        if(size == 1){
            BaseInfo baseInfo = baseInfos.get(0);
            if(!baseInfo.isOnline){
                UIHelper.showCenterToast(mContext, R.string.device_is_offline);
                return;
            }
            switch (baseInfo.type) {
            case 15:
                Intent intentRpt = new Intent(mContext, StandardActivity.class);      
                intentRpt.putExtra("device_id", baseInfo.id);    
                intentRpt.putExtra("extra_fragment", RepeaterNightLightSetFragment.class);
                mContext.startActivity(intentRpt);
                break;
            default:
                Intent intent = new Intent(mContext, LightOptionActivity.class);
                intent.putExtra("device_id", baseInfo.id);
                mContext.startActivity(intent);
                break;
            }

        }
        /*如果聚合有2个以上的灯的话*/
        if(size > 1){
            // Lists of two or more open the room list screen keyed by TYPE_LIGHT.
            gotoGeneralRoomInfoActivity(baseInfos, BaseInfo.TYPE_LIGHT);
        }
    }
    
    /**
     * 温度sensor跳转
     * @param baseInfos
     */
    private void gotoTemperature(List<BaseInfo> baseInfos){
        // No online check is made here, unlike light and repeater; an empty list starts nothing.
        int size = baseInfos.size();
        if(size == 1){
            Intent intent = new Intent(mContext, TemperatureActivity.class);
            intent.putExtra("device_id", baseInfos.get(0).id);
            mContext.startActivity(intent);
        }else if(size > 1){
            gotoGeneralRoomInfoActivity(baseInfos, BaseInfo.TYPE_TEMPERATURE);
        }
    }
    
    /**
     * 湿度sensor跳转
     * @param baseInfos
     */
    private void gotoHumidity(List<BaseInfo> baseInfos){
        // Same shape as gotoTemperature: one device opens HumidActivity by id, several open the
        // room list, none does nothing.
        int size = baseInfos.size();
        if(size == 1){
            BaseInfo baseInfo = baseInfos.get(0);
            Intent intent = new Intent(mContext,HumidActivity.class);
            intent.putExtra("device_id", baseInfo.id);
            mContext.startActivity(intent);
        }else if(size > 1){
            gotoGeneralRoomInfoActivity(baseInfos, BaseInfo.TYPE_HUMIDITY);
        }
    }
    
    /**
     * 中继器跳转
     * @param baseInfos
     */
    private void gotoRepeater(List<BaseInfo> baseInfos){
        int size = baseInfos.size();
        if(size == 1){
            // An offline single repeater is stopped here with a centered toast.
            if(!baseInfos.get(0).isOnline){
                UIHelper.showCenterToast(mContext, R.string.device_is_offline);
                return;
            }
            // The full DeviceItem from DeviceMgr is passed as an extra, not just the id.
            DeviceItem deviceItem = DeviceMgr.getInstanceDevice(baseInfos.get(0).id);
            Intent intent = new Intent(mContext, RepeaterSignalStrengthActivity.class);
            intent.putExtra("device_item", deviceItem);
            mContext.startActivity(intent);
        }else if(size > 1){
            gotoGeneralRoomInfoActivity(baseInfos, BaseInfo.TYPE_REPEATER);
        }
    }
    
    /**
     * 蓝牙跳转
     * @param baseInfo
     */
    private void gotoBluetooth(BaseInfo baseInfo){ 
        // StandardActivity is used as a host, with the fragment class and device id as extras.
        Intent intent = new Intent(mContext, StandardActivity.class);
        intent.putExtra("device_id", baseInfo.id);
        intent.putExtra("extra_fragment", BluetoothFragment.class);
        mContext.startActivity(intent);        
    }
    
    /**
     * 云服务跳转
     * @param baseInfo
     */
    private void gotoCloud(BaseInfo baseInfo){
        Intent intent = new Intent(mContext, StandardActivity.class);
        intent.putExtra("extra_fragment", CloudFreeTrialFragment.class);
        // The id goes under the fragment's own key constant rather than the device_id key used by
        // the other goto methods.
        intent.putExtra(CloudFreeTrialFragment.CLOUD_DEVICE_ITEM_ID, baseInfo.id);
        mContext.startActivity(intent);    
    }
    
    /**
     * 分享跳转
     * @param baseInfo
     */
    private void gotoShare(BaseInfo baseInfo){ 
        // Opens the sharing screen by device id.
        Intent intent = new Intent(mContext, ShareDeviceActivity.class);
        intent.putExtra("device_id", baseInfo.id);
        mContext.startActivity(intent);
    }
    
    /**
     * Hooks for tiles whose targets the subclass decides; each is called only from its tile's
     * click listener in this class.
     */
    protected abstract void gotoRingAlert();

    protected abstract void gotoMotion();
    
    protected abstract void gotoLiveFragment(final BaseModeInfo info);
    
    protected abstract void gotoWindow();
    
    protected abstract void gotoSmoke();
    
    protected abstract void gotoCombustibleGas();
    
    protected abstract void gotoEmergencyBtn();
    
    protected abstract void gotoBuzzerSetting();

    /**
     * The list is cast to a raw ArrayList for putParcelableArrayListExtra, so the list passed in
     * must be an ArrayList of parcelable items or the cast fails at run time. The extra_item_type
     * extra carries the tile's key beside the list under ROOM_LIGHT_INFOS, even for temperature,
     * humidity and repeater groups.
     */
    private void gotoGeneralRoomInfoActivity(List<BaseInfo> baseInfos, int extraItemType){
        Intent intent = new Intent(mContext, GeneralRoomInfosActivity.class);
        intent.putParcelableArrayListExtra("ROOM_LIGHT_INFOS", (ArrayList) baseInfos);
        intent.putExtra("extra_item_type", extraItemType);
        mContext.startActivity(intent);
    }
    
    /**
     * Picks the player by item.type(): the first case group and 65535 open CameraPlayActivity with
     * the channel, 3 and 8 open DoorbellCameraPlayActivity without it, 6 opens CameraPlayActivity
     * without a channel, and any other type leaves intent null so nothing starts. It is protected,
     * for subclasses to call.
     */
    protected void startPlayActivity(DeviceItem item, int channel){
        Intent intent = null;
        switch (item.type()) {
        case 0:
        case 1:
        case 2:
        case 7:
        case 14:
            intent = new Intent(mContext, CameraPlayActivity.class);
            intent.putExtra("device_item", item);
            intent.putExtra("device_channel", channel);
            break;
        case 65535:
            intent = new Intent(mContext, CameraPlayActivity.class);
            intent.putExtra("device_item", item);
            intent.putExtra("device_channel", channel);
            break;
        case 3:
        case 8:
            intent = new Intent(mContext, DoorbellCameraPlayActivity.class);
            intent.putExtra("device_item", item);
            break;
        case 6:
            intent = new Intent(mContext, CameraPlayActivity.class);
            intent.putExtra("device_item", item);
            break;
         default:
             break;
         }
         if (intent != null) {
             mContext.startActivity(intent);
         }
    }
    
    /**
     * Cached child views of one grid row, stored as the row's tag. As a non-static inner class,
     * each holder keeps a reference to its adapter.
     */
    public class ViewHolder{
        public ImageView iv;
        public TextView tvType;
        public TextView tvValue;
        public LoadingSwitch ls;
    }

}
