/*
 * Turns one DeviceItem's capability flags into BaseInfo entries and files them under fixed integer
 * keys in an infoMap. The map is either one held by a room, control or device mode object, or a
 * fresh TreeMap. Every branch follows one pattern: test a FUNC or CTRL capability with
 * isCapacityValid, build the entry through BaseInfoFactory, fetch or create the list for that key,
 * append, and put the list back. Camera and light entries are also gated by isHasThisPermision,
 * which checks the item's permissions only for devices the user does not own. For groups, the room
 * conversion threads a capaState bitmask through successive calls so later members skip keys
 * already filled. collectGroupFunction gathers one entry per key into a map that
 * changeControlInfoFromDeviceItemWithGroup then appends to a control's infoMap.
 */
package com.cydedex.data.newdata.mode;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.newdata.item.AlertInfo;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.item.BaseInfoFactory;
import com.cydedex.data.newdata.item.BluetoothInfo;
import com.cydedex.data.newdata.item.CameraInfo;
import com.cydedex.data.newdata.item.CloudInfo;
import com.cydedex.data.newdata.item.EmergencyInfo;
import com.cydedex.data.newdata.item.HumidityInfo;
import com.cydedex.data.newdata.item.LightInfo;
import com.cydedex.data.newdata.item.RepeaterInfo;
import com.cydedex.data.newdata.item.RingAlertInfo;
import com.cydedex.data.newdata.item.SettingInfo;
import com.cydedex.data.newdata.item.ShareInfo;
import com.cydedex.data.newdata.item.ShopInfo;
import com.cydedex.data.newdata.item.TemperatureInfo;
import com.cydedex.data.newdata.item.WindowInfo;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Room、Device、Control等模块内类信息转化保存的工厂类
 *
 */
public class ModeInfoFractory {
	/**
	 * 将内类信息设备转化成room格式
	 * @param room
	 * @param item
	 * @param isGroup
	 * @param capaState
	 * @param group_id
	 * @return 更新后的capaState
	 */
	public static int changeRoomInfoFromDeviceItem(RoomModeInfo room, DeviceItem item, boolean isGroup, int capaState, String group_id) {
		// Reused by every capability branch below; each branch reassigns it to the list for its
		// own key before touching it.
		List<BaseInfo> items;
		// Decides whether a branch writes its list back with put. A list that came from
		// room.infoMap is already in the map, so adds to it show up anyway. A list that was
		// created fresh in the branch is lost unless this flag is true at the end.
		boolean isNeedAddToTreeMap;

		// The camera branch runs only when the item has the video capability and, for a device the
		// user does not own, the "rb" permission. The debug log prints the whole item before
		// anything is built.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_VIDEO)) {// 摄像机（包括单机和Group）
			Logger.logDebugMessage("deviceitem value="+item);

			//权限判断
			if(isHasThisPermision(item, "rb")){
				// A single CameraInfo is built here, and the fan-out below may add this same
				// instance to the list several times rather than one object per channel.
				CameraInfo cameraInfo = BaseInfoFactory.createCameraInfo(item);

				// Key 0 holds camera entries. When room.infoMap has no list for it yet, a new one
				// is made here and is only stored if the branch ends with isNeedAddToTreeMap true.
				items = room.infoMap.get(0);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				isNeedAddToTreeMap = true;
				if(isGroup) {//DeviceItem是group的情况。

					// Bit 0x02 of capaState records that a group camera has already been placed in
					// this room by an earlier call.
					isNeedAddToTreeMap = (capaState&0x02)!=0 ? true:false;
					if(!isNeedAddToTreeMap) {
						// When the resource flag is false, bit 0x02 is set and later group members
						// add no camera, so the room shows one entry for the group. When it is
						// true the bit is never set, so every group member with video adds its own
						// entry. Example: three members, flag false gives 1 entry; flag true gives
						// 3.
						if(!CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_nvr_or_group_real_number_of_cameras)) {
							capaState |= 0x02;
						}
						// The entry takes the group's id instead of the item's own id, so it
						// points at the group. A null or empty group_id leaves the item's id in
						// place.
						if(!TextUtils.isEmpty(group_id)) {
							cameraInfo.id = group_id;
						}
						items.add(cameraInfo);
						isNeedAddToTreeMap = true;
					}else {
						isNeedAddToTreeMap = false;
					}
				} else {//DeviceItem不是group的情况
					// For item type 2, the entry count depends on the resource flag. When it is
					// false there is one entry. When it is true there is one entry per channel.
					// Example: channelCount 4 adds the same cameraInfo four times.
					if(item.type() == 2) {
						if(!CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_nvr_or_group_real_number_of_cameras)){
							items.add(cameraInfo);
						}else{
							if(item.channelCount() > 0){
								for(int i = 0 ; i < item.channelCount() ; i++){
									items.add(cameraInfo);
								}
							} else {
								// With the real-count flag on and no channels, a null element is
								// added, so readers of the key 0 list must cope with null entries.
								items.add(null);
							}
						}
					}else if(item.type() == 1){
						if(!CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_nvr_or_group_real_number_of_cameras)){
							items.add(cameraInfo);
						}else{
							if(item.nvr_type == 2){

								// passive_device takes priority over channelCount. Example: 3
								// passive devices and channelCount 8 add 3 entries, not 8.
								if(item.passive_device != null){
									if(item.passive_device.size() > 0){
										for(int i = 0 ; i < item.passive_device.size() ; i++) {
											items.add(cameraInfo);
										}
									}else{
										// An empty passive_device list falls back to channelCount,
										// the same as a null list below.
										if(item.channelCount() > 0){
											for(int i = 0 ; i < item.channelCount() ; i++) {
												items.add(cameraInfo);
											}
										} else {
											items.add(null);
										}
									}
								}else{
									if(item.channelCount() > 0){
										for(int i = 0 ; i < item.channelCount() ; i++) {
											items.add(cameraInfo);
										}
									} else {
										items.add(null);
									}
								}
							} else {
								// For any nvr_type other than 2, only channelCount sets the number
								// of entries, with a null placeholder when it is zero or less.
								if(item.channelCount() > 0){
									for(int i = 0 ; i < item.channelCount() ; i++) {
										items.add(cameraInfo);
									}
								} else {
									items.add(null);
								}
							}

						}
					}else{
						// Types other than 1 and 2 always add exactly one entry, whatever the
						// resource flag says.
						items.add(cameraInfo);
					}

				}

				// Stores the list under key 0. This is needed when the list was created above; for
				// an existing list it just puts the same reference back.
				if(isNeedAddToTreeMap) {
					room.infoMap.put(0, items);
				}

			}

		}

		// Capability 1 of the FUNC type is read as a literal here. It produces an AlertInfo under
		// key 1, and group members share bit 0x04.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, 1)) {// 门铃（包括单机和Group，但不支持NVR通道变化）
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			items = room.infoMap.get(1);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			isNeedAddToTreeMap = true;
			if(isGroup) {
				// The flag first means "this bit is already taken". If the bit is free, it is set
				// and the entry is added; the flag is then inverted so the list is put only when
				// this call added something. Example: capaState 0 becomes 0x04 and the entry is
				// added and stored. The next member sees 0x04, adds nothing and skips the put.
				isNeedAddToTreeMap = (capaState&0x04)!=0 ? true:false;
				if(!isNeedAddToTreeMap) {
					capaState |= 0x04;
					items.add(alertInfo);
				}

				// After inversion, true means this call added the group's entry. For non-group
				// items the flag stays true from the assignment above.
				isNeedAddToTreeMap = !isNeedAddToTreeMap;
			} else {
				items.add(alertInfo);
			}

			if(isNeedAddToTreeMap){
				room.infoMap.put(1, items);
			}

		}

		// Light entries need the "lighting" permission on devices the user does not own. When the
		// factory returns null the whole branch is skipped, so bit 0x100 stays clear and a later
		// group member can still fill key 7.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_LIGHT)) {// 灯光（包括单机和Group，但不支持NVR通道变化）
			if(isHasThisPermision(item, "lighting")){
				LightInfo lightInfo = BaseInfoFactory.createLightInfo(item);
				if(null != lightInfo) {
					items = room.infoMap.get(7);
					if (null == items) {
						items = new ArrayList<BaseInfo>();
					}

					isNeedAddToTreeMap = true;
					if(isGroup) {
						// Bit 0x100 guards key 7 for groups, using the same set-then-invert
						// pattern as key 1.
						isNeedAddToTreeMap = (capaState&0x100)!=0 ? true:false;
						if(!isNeedAddToTreeMap) {
							capaState |= 0x100;
							items.add(lightInfo);
						}

						isNeedAddToTreeMap = !isNeedAddToTreeMap;
					} else {
						items.add(lightInfo);
					}

					if(isNeedAddToTreeMap) {
						room.infoMap.put(7, items);
					}
				}
			}

		}

		// Window entries go under key 3, guarded for groups by bit 0x10.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_DOOR_WINDOW)) {// 窗(包括单机和Group，但不支持NVR通道变化)
			WindowInfo windowInfo = BaseInfoFactory.createWindowInfo(item);

			items = room.infoMap.get(3);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			isNeedAddToTreeMap = true;
			if(isGroup) {
				isNeedAddToTreeMap = (capaState&0x10)!=0 ? true:false;
				if(!isNeedAddToTreeMap) {
					capaState |= 0x10;
					items.add(windowInfo);
				}

				isNeedAddToTreeMap = !isNeedAddToTreeMap;
			} else {
				items.add(windowInfo);
			}

			if(isNeedAddToTreeMap) {
				room.infoMap.put(3, items);
			}
		}

		// Temperature entries go under key 4, guarded for groups by bit 0x20.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_TEMPERATURE)) {// 温度
			TemperatureInfo temperatureInfo = BaseInfoFactory.createTemperatureInfo(item);

			items = room.infoMap.get(4);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			isNeedAddToTreeMap = true;
			if(isGroup) {
				isNeedAddToTreeMap = (capaState&0x20)!=0 ? true:false;
				if(!isNeedAddToTreeMap) {
					capaState |= 0x20;
					items.add(temperatureInfo);
				}

				isNeedAddToTreeMap = !isNeedAddToTreeMap;
			} else {
				items.add(temperatureInfo);
			}

			if(isNeedAddToTreeMap) {
				room.infoMap.put(4, items);
			}
		}

		// Humidity entries go under key 5, guarded for groups by bit 0x40.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_HUMIDITY)) {// 湿度
			HumidityInfo humidityInfo = BaseInfoFactory.createHumidityInfo(item);

			items = room.infoMap.get(5);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			isNeedAddToTreeMap = true;
			if(isGroup) {
				isNeedAddToTreeMap = (capaState&0x40)!=0 ? true:false;
				if(!isNeedAddToTreeMap) {
					capaState |= 0x40;
					items.add(humidityInfo);
				}

				isNeedAddToTreeMap = !isNeedAddToTreeMap;
			} else {
				items.add(humidityInfo);
			}

			if(isNeedAddToTreeMap) {
				room.infoMap.put(5, items);
			}
		}

		// Repeater entries go under key 6, guarded for groups by bit 0x80.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_REPEATER)) {// 中继
			RepeaterInfo repeaterInfo = BaseInfoFactory.createRepeaterInfo(item);

			items = room.infoMap.get(6);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			isNeedAddToTreeMap = true;
			if(isGroup) {
				isNeedAddToTreeMap = (capaState&0x80)!=0 ? true:false;
				if(!isNeedAddToTreeMap) {
					capaState |= 0x80;
					items.add(repeaterInfo);
				}

				isNeedAddToTreeMap = !isNeedAddToTreeMap;
			} else {
				items.add(repeaterInfo);
			}

			if(isNeedAddToTreeMap) {
				room.infoMap.put(6, items);
			}
		}

		// Bluetooth entries go under key 8, guarded for groups by bit 0x200.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_BLUETOOTH)) {// BLE
			BluetoothInfo bluetoothInfo = BaseInfoFactory.createBluetoothInfo(item);

			items = room.infoMap.get(8);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			isNeedAddToTreeMap = true;
			if(isGroup) {
				isNeedAddToTreeMap = (capaState&0x200)!=0 ? true:false;
				if(!isNeedAddToTreeMap) {
					capaState |= 0x200;
					items.add(bluetoothInfo);
				}

				isNeedAddToTreeMap = !isNeedAddToTreeMap;
			} else {
				items.add(bluetoothInfo);
			}

			if(isNeedAddToTreeMap) {
				room.infoMap.put(8, items);
			}
		}

		// This check uses the CTRL capability type with the literal 16, not a FUNC flag. Ring
		// alert entries go under key 2, guarded by bit 0x08.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 16)) {// Ring
			RingAlertInfo ringAlertInfo = BaseInfoFactory.createRingAlertInfo(item);

			items = room.infoMap.get(2);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			isNeedAddToTreeMap = true;
			if(isGroup) {
				isNeedAddToTreeMap = (capaState&0x08)!=0 ? true:false;
				if(!isNeedAddToTreeMap) {
					capaState |= 0x08;
					items.add(ringAlertInfo);
				}
				isNeedAddToTreeMap = !isNeedAddToTreeMap;
			} else {
				items.add(ringAlertInfo);
			}
			if(isNeedAddToTreeMap) {
				room.infoMap.put(2, items);
			}
		}

		// Smoke entries are plain AlertInfo objects under key 11, guarded for groups by bit
		// 0x1000.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_SMOKE)) {// 火警（包括单机和Group，但不支持NVR通道变化）
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			items = room.infoMap.get(11);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			isNeedAddToTreeMap = true;
			if(isGroup) {
				isNeedAddToTreeMap = (capaState&0x1000)!=0 ? true:false;
				if(!isNeedAddToTreeMap) {
					capaState |= 0x1000;
					items.add(alertInfo);
				}

				isNeedAddToTreeMap = !isNeedAddToTreeMap;
			} else {
				items.add(alertInfo);
			}

			if(isNeedAddToTreeMap){
				room.infoMap.put(11, items);
			}

		}

		// Combustible gas entries are also AlertInfo objects, kept apart from smoke under key 12
		// and guarded by bit 0x2000.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_COMBUSTIBLE_GAS)) {// 煤气报警（包括单机和Group，但不支持NVR通道变化）
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			items = room.infoMap.get(12);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			isNeedAddToTreeMap = true;
			if(isGroup) {
				isNeedAddToTreeMap = (capaState&0x2000)!=0 ? true:false;
				if(!isNeedAddToTreeMap) {
					capaState |= 0x2000;
					items.add(alertInfo);
				}

				isNeedAddToTreeMap = !isNeedAddToTreeMap;
			} else {
				items.add(alertInfo);
			}

			if(isNeedAddToTreeMap){
				room.infoMap.put(12, items);
			}

		}

		// Emergency button entries go under key 13, guarded for groups by bit 0x4000.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_EMERGENCY_BUTTON)) {// 紧急按钮（包括单机和Group，但不支持NVR通道变化）
			EmergencyInfo emergencyInfo = BaseInfoFactory.createEmergencyInfo(item);

			items = room.infoMap.get(13);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			isNeedAddToTreeMap = true;
			if(isGroup) {
				isNeedAddToTreeMap = (capaState&0x4000)!=0 ? true:false;
				if(!isNeedAddToTreeMap) {
					capaState |= 0x4000;
					items.add(emergencyInfo);
				}

				isNeedAddToTreeMap = !isNeedAddToTreeMap;
			} else {
				items.add(emergencyInfo);
			}

			if(isNeedAddToTreeMap){
				room.infoMap.put(13, items);
			}

		}

		// CTRL capability 25 yields an AlertInfo under key 14, guarded for groups by bit 0x8000.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 25)) {// 独立安防模式（包括单机和Group，但不支持NVR通道变化）
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			items = room.infoMap.get(14);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			isNeedAddToTreeMap = true;
			if(isGroup) {
				isNeedAddToTreeMap = (capaState&0x8000)!=0 ? true:false;
				if(!isNeedAddToTreeMap) {
					capaState |= 0x8000;
					items.add(alertInfo);
				}

				isNeedAddToTreeMap = !isNeedAddToTreeMap;
			} else {
				items.add(alertInfo);
			}

			if(isNeedAddToTreeMap){
				room.infoMap.put(14, items);
			}

		}

		// The caller must pass this value into the next call for the same room, or group members
		// will add duplicate entries. Example: a group member with video (real-count flag off) and
		// light turns 0 into 0x102. Bits 0x01, 0x400 and 0x800 are never touched here.
		return capaState;
	}

	/**
	 * An owned device passes every permission check without consulting its permission list. Only
	 * devices the user does not own are checked with hasPermission for the given key.
	 */
	private static boolean isHasThisPermision(DeviceItem item, String permision){
		boolean isHasThisPermision = true;
		if(!item.isOwned()){
			isHasThisPermision = item.hasPermission(permision);
		}

		return isHasThisPermision;
	}

	/**
	 * 商城信息直接添加到treemap中
	 * @param room
	 */
	public static void addShopInfoToRoom(RoomModeInfo room) {
		// A fresh list replaces anything already under key 16, so repeated calls leave a single
		// shop entry.
		List< BaseInfo> items = new ArrayList<BaseInfo>();
		ShopInfo shopInfo = BaseInfoFactory.createShopInfo(room);	//呼叫实体工厂建立资料实体

		items.add(shopInfo);
		room.infoMap.put(16, items);
	}


	/**
	 * 设置信息直接添加到treemap中
	 * @param room
	 */
	public static void addSettingInfoFromRoom(RoomModeInfo room) {
		// This writes key 15, the same key the device conversions use for their setting entry. It
		// replaces the existing list rather than appending, so repeated calls leave one entry.
		List< BaseInfo> items = new ArrayList<BaseInfo>();
		SettingInfo settingInfo = BaseInfoFactory.createRoomSettingInfo(room);	//呼叫实体工厂建立资料实体

		items.add(settingInfo);
		room.infoMap.put(15, items);
	}


	/**
	 * 内类设备信息解析InfoMap 单独使用的创建。
	 * @param item
	 * @return
	 */
	public static TreeMap<Integer, List< BaseInfo>> changeDeviceInfoFromDeviceItem(DeviceItem item) {
		// A TreeMap keeps keys in ascending order, so anyone iterating the result sees entries in
		// key order (0 camera first, 15 setting last) whatever order the branches ran in.
		TreeMap<Integer, List< BaseInfo>> infoMap = new TreeMap<Integer, List< BaseInfo>>();
		List< BaseInfo> items;

		// The camera fan-out here matches the non-group path of the room conversion, with the
		// resource flag, type, nvr_type, passive_device and channelCount rules all the same.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_VIDEO) && isHasThisPermision(item, "rb")) {// 摄像机
			CameraInfo cameraInfo = BaseInfoFactory.createCameraInfo(item);

			// Each key is filled by only one branch in this method, and the map starts empty, so
			// this lookup always returns null and a new list is created.
			items = infoMap.get(0);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			if(item.type() == 2) {
				if(!CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_nvr_or_group_real_number_of_cameras)){
					items.add(cameraInfo);
				}else{
					if(item.channelCount() > 0){
						for(int i = 0 ; i < item.channelCount() ; i++){
							items.add(cameraInfo);
						}
					} else {
						// Zero channels with the real-count flag on leaves a single null element
						// under key 0.
						items.add(null);
					}
				}
			}else if(item.type() == 1){
				if(!CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_nvr_or_group_real_number_of_cameras)){
					items.add(cameraInfo);
				}else{
					if(item.nvr_type == 2){

						if(item.passive_device != null){
							if(item.passive_device.size() > 0){
								for(int i = 0 ; i < item.passive_device.size() ; i++) {
									items.add(cameraInfo);
								}
							}else{
								if(item.channelCount() > 0){
									for(int i = 0 ; i < item.channelCount() ; i++) {
										items.add(cameraInfo);
									}
								} else {
									items.add(null);
								}
							}
						}else{
							if(item.channelCount() > 0){
								for(int i = 0 ; i < item.channelCount() ; i++) {
									items.add(cameraInfo);
								}
							} else {
								items.add(null);
							}
						}
					} else {
						if(item.channelCount() > 0){
							for(int i = 0 ; i < item.channelCount() ; i++) {
								items.add(cameraInfo);
							}
						} else {
							items.add(null);
						}
					}

				}
			}else{
				items.add(cameraInfo);
			}

			infoMap.put(0, items);
		}

		// No group handling exists here. Each matching capability adds exactly one entry to its
		// key.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, 1)) {// 门铃
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			items = infoMap.get(1);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(alertInfo);
			infoMap.put(1, items);
		}

		// A null LightInfo is skipped, so key 7 is absent rather than holding null.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_LIGHT) && isHasThisPermision(item, "lighting")) {// 灯光
			LightInfo lightInfo = BaseInfoFactory.createLightInfo(item);
			if(null != lightInfo) {
				items = infoMap.get(7);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(lightInfo);
				infoMap.put(7, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_DOOR_WINDOW)) {// 窗
			WindowInfo windowInfo = BaseInfoFactory.createWindowInfo(item);

			items = infoMap.get(3);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(windowInfo);
			infoMap.put(3, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_TEMPERATURE)) {// 温度
			TemperatureInfo temperatureInfo = BaseInfoFactory.createTemperatureInfo(item);

			items = infoMap.get(4);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(temperatureInfo);
			infoMap.put(4, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_HUMIDITY)) {// 湿度
			HumidityInfo humidityInfo = BaseInfoFactory.createHumidityInfo(item);

			items = infoMap.get(5);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(humidityInfo);
			infoMap.put(5, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_REPEATER)) {// 中继
			RepeaterInfo repeaterInfo = BaseInfoFactory.createRepeaterInfo(item);

			items = infoMap.get(6);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(repeaterInfo);
			infoMap.put(6, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_BLUETOOTH)) {// BLE
			BluetoothInfo bluetoothInfo = BaseInfoFactory.createBluetoothInfo(item);

			items = infoMap.get(8);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(bluetoothInfo);
			infoMap.put(8, items);
		}

		// The cloud entry (key 9) appears only for devices the user owns. This map-returning
		// variant has no group case to exclude.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_CLOUD_RECORDING) && item.isOwned()) {// 云存储服务
			CloudInfo cloudInfo = BaseInfoFactory.createDeviceCloudInfo(item);

			items = infoMap.get(9);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(cloudInfo);
			infoMap.put(9, items);
		}

		// The share entry (key 10) also requires ownership, checked together with the CTRL share
		// capability.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, DeviceItem.CAPACITY_CTRL_SHARE_MANEGE) && item.isOwned()) {// 共享
			ShareInfo shareInfo = BaseInfoFactory.createDeviceShareInfo(item);

			items = infoMap.get(10);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(shareInfo);
			infoMap.put(10, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 16)) {// ring
			RingAlertInfo ringAlertInfo = BaseInfoFactory.createRingAlertInfo(item);

			items = infoMap.get(2);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(ringAlertInfo);
			infoMap.put(2, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_SMOKE)) {// 烟雾传感器
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);
			items = infoMap.get(11);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(alertInfo);
			infoMap.put(11, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_COMBUSTIBLE_GAS)) {// 煤气传感器
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);
			items = infoMap.get(12);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(alertInfo);
			infoMap.put(12, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_EMERGENCY_BUTTON)) {// 紧急按钮
			EmergencyInfo emergencyInfo = BaseInfoFactory.createEmergencyInfo(item);
			items = infoMap.get(13);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(emergencyInfo);
			infoMap.put(13, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 25)) {// 独立安防主机
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);
			items = infoMap.get(14);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(alertInfo);
			infoMap.put(14, items);
		}

		// The setting entry under key 15 is added unconditionally, so the returned map always
		// holds at least that one key even when no capability matched.
		items = new ArrayList<BaseInfo>();

		SettingInfo settingInfo = BaseInfoFactory.createDeviceSettingInfo(item);
		items.add(settingInfo);
		infoMap.put(15, items);
		return infoMap;
	}


	/**
	 * DeviceItem直接转化到controlModeInfo 的InfoMap中
	 * @param control
	 * @param item
	 */
	public static void changeControlInfoFromDeviceItem(ControlModeInfo control, DeviceItem item){

		// Appends to whatever control.infoMap already holds, with no group bitmask, no camera
		// fan-out, and no cloud, share or setting keys. Calling it twice with the same item
		// duplicates every entry. Of the factory results, only the light entry is checked for null
		// before it is added.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_VIDEO) && isHasThisPermision(item, "rb")) {// 摄像机（包括单机和Group，但不支持NVR通道变化）
			CameraInfo cameraInfo = BaseInfoFactory.createCameraInfo(item);

			// The list is taken from the shared control map, so entries accumulate across every
			// device passed in for that control.
			List< BaseInfo> items = control.infoMap.get(0);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(cameraInfo);
			control.infoMap.put(0, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, 1)) {// 门铃（包括单机和Group，但不支持NVR通道变化）
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			List< BaseInfo> items = control.infoMap.get(1);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(alertInfo);
			control.infoMap.put(1, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_LIGHT) && isHasThisPermision(item, "lighting")) {// 灯光（包括单机和Group，但不支持NVR通道变化）
			LightInfo lightInfo = BaseInfoFactory.createLightInfo(item);
			if(null != lightInfo) {
				List< BaseInfo> items = control.infoMap.get(7);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(lightInfo);
				control.infoMap.put(7, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_DOOR_WINDOW)) {// 窗(包括单机和Group，但不支持NVR通道变化)
			WindowInfo windowInfo = BaseInfoFactory.createWindowInfo(item);

			List< BaseInfo> items = control.infoMap.get(3);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(windowInfo);
			control.infoMap.put(3, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_TEMPERATURE)) {// 温度
			TemperatureInfo temperatureInfo = BaseInfoFactory.createTemperatureInfo(item);

			List< BaseInfo> items = control.infoMap.get(4);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(temperatureInfo);
			control.infoMap.put(4, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_HUMIDITY)) {// 湿度
			HumidityInfo humidityInfo = BaseInfoFactory.createHumidityInfo(item);

			List< BaseInfo> items = control.infoMap.get(5);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(humidityInfo);
			control.infoMap.put(5, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_REPEATER)) {// 中继
			RepeaterInfo repeaterInfo = BaseInfoFactory.createRepeaterInfo(item);

			List< BaseInfo> items = control.infoMap.get(6);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(repeaterInfo);
			control.infoMap.put(6, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_BLUETOOTH)) {// BLE
			BluetoothInfo bluetoothInfo = BaseInfoFactory.createBluetoothInfo(item);

			List< BaseInfo> items = control.infoMap.get(8);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(bluetoothInfo);
			control.infoMap.put(8, items);
		}

		// As in the other conversions, the ring entry depends on CTRL capability 16 and lands
		// under key 2.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 16)) {// ring
			RingAlertInfo ringAlertInfo = BaseInfoFactory.createRingAlertInfo(item);

			List< BaseInfo> items = control.infoMap.get(2);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(ringAlertInfo);
			control.infoMap.put(2, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_SMOKE)) {// 烟雾传感器
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);
			List< BaseInfo> items = control.infoMap.get(11);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(alertInfo);
			control.infoMap.put(11, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_COMBUSTIBLE_GAS)) {// 煤气传感器
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);
			List< BaseInfo> items = control.infoMap.get(12);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(alertInfo);
			control.infoMap.put(12, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_EMERGENCY_BUTTON)) {// 紧急按钮
			EmergencyInfo emergencyInfo = BaseInfoFactory.createEmergencyInfo(item);
			List< BaseInfo> items = control.infoMap.get(13);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(emergencyInfo);
			control.infoMap.put(13, items);
		}

		// CTRL capability 25 fills key 14, the last key this method writes.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 25)) {//独立安防
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);
			List< BaseInfo> items = control.infoMap.get(14);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(alertInfo);
			control.infoMap.put(14, items);
		}

	}

	/**
	 * DeviceItem直接转化到controlModeInfo 的InfoMap中 多加了roomName
	 * @param control
	 * @param item
	 */
	public static void changeControlInfoFromDeviceItem(ControlModeInfo control, DeviceItem item, String roomName){

		// Works like the two-argument overload, but tags each entry with roomName. A null
		// factory result is skipped instead of stored.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_VIDEO) && isHasThisPermision(item, "rb")) {// 摄像机（包括单机和Group，但不支持NVR通道变化）
			CameraInfo cameraInfo = BaseInfoFactory.createCameraInfo(item);

			// Setting roomName before adding means every entry in the control lists carries the
			// name of the room it came from.
			if(cameraInfo != null){
				cameraInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(0);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(cameraInfo);
				control.infoMap.put(0, items);
			}

		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, 1)) {// 门铃（包括单机和Group，但不支持NVR通道变化）
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			if(alertInfo != null) {
				alertInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(1);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(alertInfo);
				control.infoMap.put(1, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_LIGHT) && isHasThisPermision(item, "lighting")) {// 灯光（包括单机和Group，但不支持NVR通道变化）
			LightInfo lightInfo = BaseInfoFactory.createLightInfo(item);

			if(lightInfo != null) {
				lightInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(7);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(lightInfo);
				control.infoMap.put(7, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_DOOR_WINDOW)) {// 窗(包括单机和Group，但不支持NVR通道变化)
			WindowInfo windowInfo = BaseInfoFactory.createWindowInfo(item);

			if(windowInfo != null) {
				windowInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(3);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(windowInfo);
				control.infoMap.put(3, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_TEMPERATURE)) {// 温度
			TemperatureInfo temperatureInfo = BaseInfoFactory.createTemperatureInfo(item);

			if(temperatureInfo != null) {
				temperatureInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(4);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(temperatureInfo);
				control.infoMap.put(4, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_HUMIDITY)) {// 湿度
			HumidityInfo humidityInfo = BaseInfoFactory.createHumidityInfo(item);

			if(humidityInfo != null) {
				humidityInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(5);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(humidityInfo);
				control.infoMap.put(5, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_REPEATER)) {// 中继
			RepeaterInfo repeaterInfo = BaseInfoFactory.createRepeaterInfo(item);

			if(repeaterInfo != null) {
				repeaterInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(6);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(repeaterInfo);
				control.infoMap.put(6, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_BLUETOOTH)) {// BLE
			BluetoothInfo bluetoothInfo = BaseInfoFactory.createBluetoothInfo(item);

			if(bluetoothInfo != null) {
				bluetoothInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(8);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(bluetoothInfo);
				control.infoMap.put(8, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 16)) {// ring
			RingAlertInfo ringAlertInfo = BaseInfoFactory.createRingAlertInfo(item);

			if(ringAlertInfo != null) {
				ringAlertInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(2);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(ringAlertInfo);
				control.infoMap.put(2, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_SMOKE)) {// 烟雾传感器
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			if(alertInfo != null) {
				alertInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(11);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(alertInfo);
				control.infoMap.put(11, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_COMBUSTIBLE_GAS)) {// 煤气传感器
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			if(alertInfo != null) {
				alertInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(12);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(alertInfo);
				control.infoMap.put(12, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_EMERGENCY_BUTTON)) {// 紧急按钮
			EmergencyInfo emergencyInfo = BaseInfoFactory.createEmergencyInfo(item);

			if(emergencyInfo != null) {
				emergencyInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(13);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(emergencyInfo);
				control.infoMap.put(13, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 25)) {// 独立安防
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			if(alertInfo != null) {
				alertInfo.roomName = roomName;

				List< BaseInfo> items = control.infoMap.get(14);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(alertInfo);
				control.infoMap.put(14, items);
			}
		}

	}

	/**
	 * 将收集设备的群组功能map加入group中
	 * @param control
	 * @param groupFunctionMap
	 */
	public static void changeControlInfoFromDeviceItemWithGroup(ControlModeInfo control, Map<Integer, BaseInfo> groupFunctionMap){
		// Each key of the collected map adds exactly one BaseInfo to the same key's list in
		// control.infoMap, after entries placed there by the per-device conversions. Running this
		// twice with the same map appends the group entries twice.
		Set<Integer> keySet = groupFunctionMap.keySet();
		for (Integer key : keySet) {
			List<BaseInfo> items = control.infoMap.get(key);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}
			// The value is added as stored. A null value in groupFunctionMap becomes a null
			// element in the control list.
			BaseInfo baseInfo = groupFunctionMap.get(key);
			items.add(baseInfo);
			control.infoMap.put(key, items);
		}
	}



	/**
	 * Fills device.infoMap for a device screen. It does no camera fan-out and marks a group camera
	 * with a fixed type. It leaves out cloud and share entries for groups. It null-checks the
	 * light, smoke, gas, emergency and security entries, and always ends by resetting key 15 to a
	 * single setting entry.
	 */
	public static void changeDeviceInfoFromDeviceItem(DeviceModeInfo device, DeviceItem item, boolean isGroup){
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_VIDEO) && isHasThisPermision(item, "rb")) {// 摄像机
			CameraInfo cameraInfo = BaseInfoFactory.createCameraInfo(item);

			List< BaseInfo> items = device.infoMap.get(0);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}
			// For a group, the type copied from the item is overwritten with 65535 before the
			// entry is stored. Other fields of cameraInfo stay as the factory set them.
			if(isGroup) {
				cameraInfo.type = 65535;
			}
			items.add(cameraInfo);
			device.infoMap.put(0, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, 1)) {// 门铃
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			List< BaseInfo> items = device.infoMap.get(1);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(alertInfo);
			device.infoMap.put(1, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_LIGHT) && isHasThisPermision(item, "lighting")) {// 灯光
			LightInfo lightInfo = BaseInfoFactory.createLightInfo(item);
			if(null != lightInfo) {
				List< BaseInfo> items = device.infoMap.get(7);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(lightInfo);
				device.infoMap.put(7, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_DOOR_WINDOW)) {// 窗
			WindowInfo windowInfo = BaseInfoFactory.createWindowInfo(item);

			List< BaseInfo> items = device.infoMap.get(3);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(windowInfo);
			device.infoMap.put(3, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_TEMPERATURE)) {// 温度
			TemperatureInfo temperatureInfo = BaseInfoFactory.createTemperatureInfo(item);

			List< BaseInfo> items = device.infoMap.get(4);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(temperatureInfo);
			device.infoMap.put(4, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_HUMIDITY)) {// 湿度
			HumidityInfo humidityInfo = BaseInfoFactory.createHumidityInfo(item);

			List< BaseInfo> items = device.infoMap.get(5);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(humidityInfo);
			device.infoMap.put(5, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_REPEATER)) {// 中继
			RepeaterInfo repeaterInfo = BaseInfoFactory.createRepeaterInfo(item);

			List< BaseInfo> items = device.infoMap.get(6);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(repeaterInfo);
			device.infoMap.put(6, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_BLUETOOTH)) {// BLE
			BluetoothInfo bluetoothInfo = BaseInfoFactory.createBluetoothInfo(item);

			List< BaseInfo> items = device.infoMap.get(8);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(bluetoothInfo);
			device.infoMap.put(8, items);
		}

		// The cloud entry needs the capability, a non-group call and ownership; all three must
		// hold.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_CLOUD_RECORDING) && !isGroup && item.isOwned()) {// 云存储服务
			CloudInfo cloudInfo = BaseInfoFactory.createDeviceCloudInfo(item);

			List< BaseInfo> items = device.infoMap.get(9);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(cloudInfo);
			device.infoMap.put(9, items);
		}

		// The share entry follows the same rule as cloud: CTRL share capability, ownership and not
		// a group.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, DeviceItem.CAPACITY_CTRL_SHARE_MANEGE) && item.isOwned() && !isGroup) {// 共享
			ShareInfo shareInfo = BaseInfoFactory.createDeviceShareInfo(item);

			List< BaseInfo> items = device.infoMap.get(10);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(shareInfo);
			device.infoMap.put(10, items);
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 16)) {// ring
			RingAlertInfo ringAlertInfo = BaseInfoFactory.createRingAlertInfo(item);

			List< BaseInfo> items = device.infoMap.get(2);
			if (null == items) {
				items = new ArrayList<BaseInfo>();
			}

			items.add(ringAlertInfo);
			device.infoMap.put(2, items);
		}

		// Unlike the map-returning variant, a null AlertInfo here is dropped and key 11 stays
		// untouched.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_SMOKE)) {// 单机烟雾传感器
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			if(alertInfo != null) {
				List< BaseInfo> items = device.infoMap.get(11);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(alertInfo);
				device.infoMap.put(11, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_COMBUSTIBLE_GAS)) {// 单机煤气传感器
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			if(alertInfo != null) {
				List< BaseInfo> items = device.infoMap.get(12);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(alertInfo);
				device.infoMap.put(12, items);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_EMERGENCY_BUTTON)) {// 紧急按钮
			EmergencyInfo emergencyInfo = BaseInfoFactory.createEmergencyInfo(item);

			if (emergencyInfo != null) {
				List< BaseInfo> items = device.infoMap.get(13);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(emergencyInfo);
				device.infoMap.put(13, items);
			}
		}


		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 25)) {// 独立安防
			AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);

			if (alertInfo != null) {
				List< BaseInfo> items = device.infoMap.get(14);
				if (null == items) {
					items = new ArrayList<BaseInfo>();
				}

				items.add(alertInfo);
				device.infoMap.put(14, items);
			}
		}


		// Key 15 is replaced with a new one-element list instead of appended to, so repeated calls
		// keep a single setting entry while the other keys keep growing.
		List< BaseInfo> items = new ArrayList<BaseInfo>();

		SettingInfo settingInfo = BaseInfoFactory.createDeviceSettingInfo(item);
		items.add(settingInfo);
		device.infoMap.put(15, items);

	}

	/**
	 * 添加group的所有功能
	 * @param groupFunctionMap
	 * @param item
	 */
	public static void collectGroupFunction(Map<Integer, BaseInfo> groupFunctionMap, DeviceItem item, DeviceGroup group, String roomName) {
		// Called once per group member with the same map. The first member that supplies a key
		// wins, and later members with the same capability are skipped. Example: member A has
		// light and temperature, member B has light and humidity; the map ends with A's light, A's
		// temperature and B's humidity. Permissions are checked per member.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_VIDEO) && isHasThisPermision(item, "rb")) {// 摄像机

			boolean isContainsKey = false;
			// containsKey is true even if an earlier put stored null under this key, so a null
			// entry still blocks later members.
			if(groupFunctionMap.containsKey(0)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				// The entry is built from the member's data, then its roomName, type, name and id
				// are overwritten with the group's, so it stands for the whole group.
				CameraInfo cameraInfo = BaseInfoFactory.createCameraInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, cameraInfo);
				groupFunctionMap.put(0, cameraInfo);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, 1)) {// 门铃

			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(1)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, alertInfo);
				groupFunctionMap.put(1, alertInfo);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_LIGHT) && isHasThisPermision(item, "lighting")) {// 灯光
			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(7)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				LightInfo lightInfo = BaseInfoFactory.createLightInfo(item);
				// A null light leaves key 7 unset, so the next member with the light capability
				// gets another chance to fill it.
				if(null != lightInfo) {
					changeBaseInfoByDeviceGroup(group, roomName, lightInfo);
					groupFunctionMap.put(7, lightInfo);
				}
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_DOOR_WINDOW)) {// 窗
			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(3)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				WindowInfo windowInfo = BaseInfoFactory.createWindowInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, windowInfo);
				groupFunctionMap.put(3, windowInfo);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_TEMPERATURE)) {// 温度
			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(4)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				TemperatureInfo temperatureInfo = BaseInfoFactory.createTemperatureInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, temperatureInfo);
				groupFunctionMap.put(4, temperatureInfo);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_HUMIDITY)) {// 湿度
			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(5)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				HumidityInfo humidityInfo = BaseInfoFactory.createHumidityInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, humidityInfo);
				groupFunctionMap.put(5, humidityInfo);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_REPEATER)) {// 中继
			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(6)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				RepeaterInfo repeaterInfo = BaseInfoFactory.createRepeaterInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, repeaterInfo);
				groupFunctionMap.put(6, repeaterInfo);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_BLUETOOTH)) {// BLE
			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(8)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				BluetoothInfo bluetoothInfo = BaseInfoFactory.createBluetoothInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, bluetoothInfo);
				groupFunctionMap.put(8, bluetoothInfo);
			}
		}

		// The ring entry under key 2 again comes from CTRL capability 16 rather than a FUNC flag.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 16)) {// ring
			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(2)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				RingAlertInfo ringAlertInfo = BaseInfoFactory.createRingAlertInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, ringAlertInfo);
				groupFunctionMap.put(2, ringAlertInfo);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_SMOKE)) {// 烟雾传感器
			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(11)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, alertInfo);
				groupFunctionMap.put(11, alertInfo);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_COMBUSTIBLE_GAS)) {// 煤气传感器
			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(12)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, alertInfo);
				groupFunctionMap.put(12, alertInfo);
			}
		}

		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_FUNC, DeviceItem.CAPACITY_FUNC_EMERGENCY_BUTTON)) {// 紧急按钮
			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(13)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				EmergencyInfo emergencyInfo = BaseInfoFactory.createEmergencyInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, emergencyInfo);
				groupFunctionMap.put(13, emergencyInfo);
			}
		}

		// CTRL capability 25 is collected under key 14 with the same first-member-wins rule.
		if (item.isCapacityValid(DeviceItem.DEVICE_CAPACITY_TYPE_CTRL, 25)) {//独立安防
			boolean isContainsKey = false;
			if(groupFunctionMap.containsKey(14)) {
				isContainsKey = true;
			}

			if(!isContainsKey){//如果该group地下不含有该功能
				AlertInfo alertInfo = BaseInfoFactory.createAlertInfo(item);
				changeBaseInfoByDeviceGroup(group, roomName, alertInfo);
				groupFunctionMap.put(14, alertInfo);
			}
		}

	}

	/**
	 * Overwrites four fields of any BaseInfo, despite the parameter name, with the group's type,
	 * device_name and gid plus the given roomName. The info must not be null, since its fields are
	 * written without a check.
	 */
	private static void changeBaseInfoByDeviceGroup(DeviceGroup group, String roomName, BaseInfo alertInfo){
		alertInfo.roomName = roomName;
		alertInfo.type = group.type();
		alertInfo.name = group.device_name;
		alertInfo.id = group.gid;
	}

}
