/*
 * Turns the tiles of a room's grid into navigation: each hook inherited from BaseModeGvAdapter
 * opens StandardActivity hosting a fragment, passing the room's id or a device as extras. The room
 * is the RoomModeInfo given to the constructor, read back through mBaseModeInfo and cast in each
 * handler; its infoMap holds the BaseInfo entries for each tile type. The live tile chooses
 * between playing one device and opening a multi-view for the room, using DeviceMgr lookups. The
 * alarm tiles share gotoRoomDevAlertActivity and differ only in the alert type number they send.
 */
package com.cydedex.ui.homedevice.displaymode;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.mode.BaseModeInfo;
import com.cydedex.data.newdata.mode.RoomModeInfo;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.buzzer.BuzzerSettingFragment;
import alert.home.AlarmListFragment;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.room.RoomLiveFragment;
import com.cydedex.ui.room.RoomSettingFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 房间模式下，GridView的适配器类
 * 
 */
public class RoomModeGvAdapter extends BaseModeGvAdapter{


    public RoomModeGvAdapter(Context context, RoomModeInfo roomInfo) {
        super(context, roomInfo);
    }

    @Override
    protected void gotoLiveFragment(BaseModeInfo modeInfo) {
        // The modeInfo argument is not read; the room always comes from the field set in the
        // constructor, so the TYPE_LIVE list is looked up there.
        RoomModeInfo roomModeInfo = (RoomModeInfo) this.mBaseModeInfo;
        List<BaseInfo> baseInfos = roomModeInfo.infoMap.get(BaseInfo.TYPE_LIVE);
        BaseInfo baseInfo=null;
        DeviceItem deviceItem;
        int size = baseInfos.size();
        // With exactly one live entry, the room's devices are filtered and the first survivor is
        // played; if none pass the filter, nothing starts.
        if(size==1){
            int roomId = roomModeInfo.id;
            List<DeviceItem> list = DeviceMgr.getCurrInstance().getDevicesByRoomId(roomId);
            baseInfo = baseInfos.get(0);
            if(baseInfo != null){
                List<DeviceItem> result = filterDeviceList(list);
               if(result!=null&&result.size()>0){ 
                    deviceItem = result.get(0);
                    startPlayActivity(deviceItem, 0);
               }
            } else {
            	// Reached only when the single list entry is null: falls back to the room device
            	// whose type() is 1, and plays it if one exists.
            	deviceItem=getNvrDevice(list);
            	if(deviceItem!=null){
            		startPlayActivity(deviceItem, 0);
            	}
			}
        } else if(size>1){
        	//判断里面的所有设备，如果一样，就直接通过ID来启动，否则，就启动跟房间相关的多例播放
        	boolean isSameDevice=isSameDevice(baseInfos);
        		// Several entries with differing ids open RoomLiveFragment for the whole room. For
        		// example, ids [a, a] play device a directly, while [a, b] open the room view with
        		// only the room id.
        		if(!isSameDevice){
        			Intent intent = new Intent(mContext, StandardActivity.class);
 		            intent.putExtra("extra_fragment", RoomLiveFragment.class);
 		            intent.putExtra("extra_room_id", ((RoomModeInfo) this.mBaseModeInfo).id);
 		            mContext.startActivity(intent);
        		}else{
        			// All entries share one id, so the first entry is resolved; an id DeviceMgr
        			// does not know ends the method without any feedback.
        			deviceItem = DeviceMgr.getInstanceDevice(baseInfos.get(0).id);
        			if(deviceItem==null){
        				return;
        			}
        			if(!deviceItem.isGroup()){
        				startPlayActivity(deviceItem, 0);
        			}else{
        				// A group is filled with its member devices, looked up by devIds, before
        				// it is handed to the player.
        				DeviceGroup group=(DeviceGroup)deviceItem;
        				List<DeviceItem> fillDevices = DeviceMgr.getInstanceDevices(group.devIds);
        				group.fillDevices(fillDevices);
        				 startPlayActivity(group, 0);
        			}
        		}
        	}
        }
	
	/**
	 * Returns true when every entry's id equals the first entry's id, compared with equals. An
	 * empty list or a one-item list yields true.
	 */
	private boolean isSameDevice(List<BaseInfo> baseInfos){
		String devId=null;
		BaseInfo baseInfo;
		for (int i = 0; i < baseInfos.size(); i++) {
			baseInfo=baseInfos.get(i);
			if(i==0){
				devId=baseInfo.id;
			}else{
				if(!devId.equals(baseInfo.id)){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Scans the whole list and keeps the last device whose type() is 1, so with two matches the
	 * later one wins. Returns null when none match.
	 */
	private DeviceItem getNvrDevice(List<DeviceItem> list) {
		DeviceItem nvrDevice=null;
		DeviceItem candidate;
		for (int i = 0; i < list.size(); i++) {
			candidate = list.get(i);
			if(candidate.type()==1){
				nvrDevice=candidate;
			}
		}
		return nvrDevice;
	}
	
	/**
     * 房间设置的处理事件
     */
	@Override
	public void bindSettingData(final ViewHolder holder, View convertView) {
		// The setting tile shows the room name in the value text and hides ls. Clicking opens
		// RoomSettingFragment for this room's id, read from the field at click time.
		holder.iv.setImageResource(R.drawable.icon_gv_setting);
		holder.tvType.setText(R.string.default_device_list_room_setting);
		holder.ls.setVisibility(View.GONE);
		holder.tvValue.setVisibility(View.VISIBLE);
		RoomModeInfo roomModeInfo = (RoomModeInfo) this.mBaseModeInfo;
		holder.tvValue.setText(roomModeInfo.name);
		convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, StandardActivity.class);
                intent.putExtra("extra_fragment", RoomSettingFragment.class);
                intent.putExtra("extra_room_id", ((RoomModeInfo) mBaseModeInfo).id);
                mContext.startActivity(intent);
            }
		});
	}
	
	/**
     * 商城的处理事件
     */
	@Override
	public void bindShopData(final ViewHolder holder, View convertView) {
		// On the shop tile the value text repeats the tile title. Clicking opens BrowserFragment
		// with a title string and a fixed shop address as extras.
		holder.iv.setImageResource(R.drawable.icon_gv_shop);
        holder.tvType.setText(R.string.default_device_list_functon_shop);
        holder.ls.setVisibility(View.GONE);
        holder.tvValue.setVisibility(View.VISIBLE);
        holder.tvValue.setText(R.string.default_device_list_functon_shop);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, StandardActivity.class);
                intent.putExtra("extra_fragment", BrowserFragment.class);
                intent.putExtra("load_title", mContext.getString(R.string.title_more_shop));
                intent.putExtra("load_url", "https://user.vendor.example/app/shop");
                mContext.startActivity(intent);
            }
        });
	}
	
	/**
     * 移动侦测的处理事件
     */
	@Override
	protected void gotoMotion() {
		// Each alarm-style tile forwards its own alert type number to the shared launcher, which
		// passes it on unchanged as the alert_type extra.
		gotoRoomDevAlertActivity(65537);
	}

	/**
     * 门窗监测的处理事件
     */
	@Override
	public void gotoWindow() {
		gotoRoomDevAlertActivity(12288);
	}

	/**
     * 烟雾报警的处理事件
     */
	@Override
	protected void gotoSmoke() {
		
	}

	/**
     * 有害气体报警的处理事件
     */
	@Override
	protected void gotoCombustibleGas() {
		
	}

	/**
     * 紧急按钮的处理事件
     */
	@Override
	protected void gotoEmergencyBtn() {
		
	}

	/**
     * 灯光闪烁+蜂鸣设置的处理事件
     */
	@Override
	protected void gotoBuzzerSetting() {
        // Only the first TYPE_BUZZER_SETTING entry is used. Its id is resolved through DeviceMgr
        // and the result, which may be null, is sent as the device_item extra.
        RoomModeInfo roomModeInfo = (RoomModeInfo) this.mBaseModeInfo;
        DeviceItem deviceItem = DeviceMgr.getInstanceDevice(roomModeInfo.infoMap.get(BaseInfo.TYPE_BUZZER_SETTING).get(0).id);

		Intent intent = new Intent(mContext, StandardActivity.class);
	    intent.putExtra("extra_fragment", BuzzerSettingFragment.class);
	    intent.putExtra("device_item", deviceItem);
	    mContext.startActivity(intent);
	}

	/**
     * 响铃报警的处理事件
     */
	@Override
	protected void gotoRingAlert() {
		gotoRoomDevAlertActivity(3200);
		
	}
	
	/** 过滤房间里共享的的设备
   *
   * @param list
   * @return
   */
	private List<DeviceItem> filterDeviceList(List<DeviceItem> list) {
    	// Returns a new list and leaves the input as it was. A device is kept only when all of
    	// these hold: it has no hub_id or extend flag 9 is valid; it is not a group member; it is
    	// owned, or else neither shared nor canceled; it is not type 2 while the show_dvr_device
    	// resource is false; and isCapacityValid(1, 0) passes.
    	final List<DeviceItem> result = new ArrayList<DeviceItem>();
        DeviceItem deviceItem;
        for (DeviceItem item : list) {
            deviceItem = item;
            if ((Utils.isEmpty(deviceItem.hub_id) || deviceItem.isExtendValid(9))
            		&& !deviceItem.isGroupMember()
            		&& (deviceItem.isOwned() || !deviceItem.isSharing() )
            		&& (deviceItem.isOwned() || !deviceItem.isCanceled())
            		&& !(!CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_dvr_device) && (deviceItem.type() == 2))
            		&& deviceItem.isCapacityValid(1, 0)) {
                result.add(item);
            }
        }

        return result;
    }

  private void gotoRoomDevAlertActivity(int alertFlagMotion) {
      // Clears the key_alarm_info profile value on every call, even when mBaseModeInfo is null and
      // no screen opens.
      UserProfile.writeString("key_alarm_info", "");
      RoomModeInfo roomModeInfo = (RoomModeInfo) this.mBaseModeInfo;

      if (roomModeInfo != null) {
          Intent intent = new Intent(mContext, StandardActivity.class);
          intent.putExtra("extra_fragment", AlarmListFragment.class);
          intent.putExtra("extra_room_id", roomModeInfo.id);
          intent.putExtra("alert_type", alertFlagMotion);
          mContext.startActivity(intent);
      }
  }

}
