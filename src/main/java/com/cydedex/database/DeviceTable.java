/*
 * Keeps the current user's device rows in an SQLite table and mirrors them in an in-memory map
 * keyed by physical_id. The read methods serve copies or derived view models from that map. Each
 * read first calls ensureCacheValidBackground, which reloads the whole map from the table whenever
 * mCacheValid is false. Writes pass a token and a cookie to innerCustom; these come back to
 * customInBackground, which runs the matching *Background method. Its listener then patches the
 * map for an insert, delete or update, or, for a merge, marks the map stale so the next read
 * reloads it. Static helpers translate between DeviceItem, ContentValues and cursor rows.
 */
package com.cydedex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.DeviceGroup;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.newdata.item.BaseInfo;
import com.cydedex.data.newdata.mode.ControlModeInfo;
import com.cydedex.data.newdata.mode.DeviceModeInfo;
import com.cydedex.data.newdata.mode.ModeInfoFractory;
import com.cydedex.data.newdata.mode.RoomModeInfo;
import com.cydedex.manager.ImageMgr;
import com.cydedex.manager.UserManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Database opreation of cameras list 
 */
public class DeviceTable extends BaseTable {

    public static final String TABLE_NAME = "device";
    
    /**
     * Bit masks that choose which columns an update touches; combine them with |. FIELD_ALL is -1,
     * with every bit set, so each (field & FIELD_X) != 0 test passes: -1 & FIELD_ROOM_ID (1 << 16
     * = 65536) gives 65536. No mask exists for dev_id or dev_type, so the update path never
     * changes those two columns.
     */
    public static final int FIELD_ALL					= -1;
    public static final int FIELD_DEVICE_NAME			= 1 << 0;
    public static final int FIELD_CREATE_TIME			= 1 << 1;
    public static final int FIELD_MSG_NUMBER			= 1 << 2;
    public static final int FIELD_DEV_CHANNEL			= 1 << 3;
    public static final int FIELD_DEV_ONLINE			= 1 << 4;
    public static final int FIELD_DEV_TURNON			= 1 << 5;
    public static final int FIELD_TIME_ZONE				= 1 << 6;
    public static final int FIELD_IMAGE_URL				= 1 << 7;
    public static final int FIELD_OWNER_INFO			= 1 << 8;
    public static final int FIELD_VERSION_INFO			= 1 << 9;
    public static final int FIELD_COMMON_INFO			= 1 << 10;
    public static final int FIELD_GATEWAY_IP			= 1 << 11;
    public static final int FIELD_UPNP_IP				= 1 << 12;
    public static final int FIELD_DEVICE_MAC			= 1 << 13;
    public static final int FIELD_GATEWAY_MAC			= 1 << 14;
    public static final int FIELD_EXPAND				= 1 << 15;
    public static final int FIELD_ROOM_ID				= 1 << 16;

    /**
     * Set true after a full load from the table and cleared when a merge reports a change; while
     * it is false, the next read reloads the entire map.
     */
    private boolean mCacheValid = false;
    /**
     * Maps physical_id to the cached DeviceItem. Every access sits inside synchronized
     * (mDeviceCache). The insert, delete and update callbacks change it only when the database
     * write reported success.
     */
    private HashMap<String, DeviceItem> mDeviceCache = new HashMap<String, DeviceItem> ();

    protected DeviceTable (SQLiteOpenHelper oh) {
        super (oh, TABLE_NAME);
    }

    /**
     * Get instance of {@link DeviceTable}
     */
    public static DeviceTable getCurrInstance () {
        // Calls UserDatabase.openDatabase with the app context and the current user id on each
        // call, then casts whatever table is registered under TABLE_NAME.
        UserDatabase.openDatabase (CydedexApp.getAppContext(), UserManager.userId());
        return (DeviceTable) UserDatabase.getCurrTable (TABLE_NAME);
    }

    public synchronized DeviceItem getDevice (String devId) {
        // May run the full table query on the calling thread when the map is stale.
        ensureCacheValidBackground ();

        synchronized (mDeviceCache) {
            // A null or empty id, or an id not in the map, gives null; a found item is returned as
            // its copy(), not as the map entry itself.
            if (!TextUtils.isEmpty (devId)) {
                DeviceItem ret = mDeviceCache.get (devId);
                if (ret != null) {
                    return (DeviceItem) ret.copy ();
                }
            }
        }
        
        return null;
    }
    
    public synchronized List<DeviceItem> getDevicesByRoomId(int roomId) {
    	// Scans every cached item and collects copies of those whose room_id matches. The list is
    	// created lazily, so a room with no devices gives null rather than an empty list. Order
    	// follows the HashMap's iteration, which is unspecified.
    	ensureCacheValidBackground ();
    	synchronized (mDeviceCache) {
    		Collection<DeviceItem> collect = mDeviceCache.values();
    		List<DeviceItem> arrayList = null;
            Iterator<DeviceItem> iterator = collect.iterator();
            while( iterator.hasNext() ) {
            	DeviceItem value = iterator.next();
             	if (value != null && value.room_id == roomId ) {
            		if (arrayList == null)
            			arrayList = new ArrayList<DeviceItem>();
            		arrayList.add((DeviceItem) value.copy());
            	}
            } 
            return arrayList;
		}    	
    }
    
    /**
     * Rebuilds roomModeInfo.infoMap in place for the room whose id is roomModeInfo.id, filling it
     * through ModeInfoFractory, then adds settings and shop entries and strips null camera slots.
     * Returns the physical_id of the first not-owned, sharing device met in the room, or null.
     * Which sharing device counts as first is not fixed, because the map is a HashMap.
     */
    public synchronized String getDevicesByRoomModeInfoWithGroup(RoomModeInfo roomModeInfo) {
    	ensureCacheValidBackground ();
    	synchronized (mDeviceCache) {
    		String shareDeviceId = null; //有分享设备
    		Collection<DeviceItem> collect = mDeviceCache.values();
    		// Replacing the map drops entries from any earlier call; the TreeMap keeps its Integer
    		// keys sorted.
    		roomModeInfo.infoMap = new TreeMap<Integer, List<BaseInfo>>();
            Iterator<DeviceItem> iterator = collect.iterator();
            int sequence;
            while( iterator.hasNext() ) {
            	DeviceItem value = iterator.next();
            	if (value.room_id == roomModeInfo.id){
            			// When the show_dvr_device resource is false, devices whose type() is 2
            			// are left out of the room.
            			if (!CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_dvr_device) && value.type() == 2) {
    						continue;
    					}
            			
    					if(!value.isGroup()){
    						// A device with a non-empty hub_id is shown only when isExtendValid(9)
    						// holds.
    						if (!Utils.isEmpty(value.hub_id)&& !value.isExtendValid(9)) {
    							continue;
    						}
    						
    						// Group members are not added on their own; they enter through their
    						// group in the else branch.
    						if (value.isGroupMember()) {
    							continue;
    						}
    						
    						//过滤分享设备和被取消的设备
    						if (!value.isOwned()) {
    							// A not-owned device that is sharing is withheld and only
    							// remembered for the return value, and a canceled one is dropped.
    							// Any other not-owned device falls through and is added.
    							if (value.isSharing()) {
    								if (TextUtils.isEmpty(shareDeviceId)) {
    									shareDeviceId = value.physical_id;
    								}
    								continue;
    							} else if (value.isCanceled()){
    								continue;
    							}
    						}
    						
    						// A standalone device is added with starting sequence 0 and no group
    						// id.
    						sequence = ModeInfoFractory.changeRoomInfoFromDeviceItem(roomModeInfo, value, false, 0, null);
    						
    					}else{
    						DeviceGroup deviceGroup = (DeviceGroup)value;
    						// Only the group's own room_id is checked. Its members are looked up
    						// by id whatever their own room, ownership or sharing state.
    						if (deviceGroup.devIds == null) {
    							continue;
    						}
    						
    						// The sequence chains through the member calls: it starts at 0 and
    						// each result is passed to the next call along with the group's gid. A
    						// member id missing from the map is skipped without advancing the
    						// sequence.
    						sequence = 0;
    						for (String devId : deviceGroup.devIds) {
    							DeviceItem deviceItem = mDeviceCache.get(devId);
    							if(deviceItem == null){
    								continue;
    							}
    							sequence = ModeInfoFractory.changeRoomInfoFromDeviceItem(roomModeInfo, deviceItem, deviceGroup.isGroup(), sequence, deviceGroup.gid);
    						}
    						
    					}
                } 
             	// This log sits outside the room check, so it runs for every cached device, not
             	// only those in the room.
             	Logger.d("room name="+roomModeInfo.name+",value name = "+value.device_name);
            }
            // Settings and shop entries are added even when no device matched the room.
            ModeInfoFractory.addSettingInfoFromRoom(roomModeInfo);
            ModeInfoFractory.addShopInfoToRoom(roomModeInfo);
            
            deleteNullCameraInRoomModeInfo(roomModeInfo);
            
            return shareDeviceId;
		}    	
    }
    
    private void deleteNullCameraInRoomModeInfo(RoomModeInfo roomModeInfo){
    	// Acts only when the show_nvr_or_group_real_number_of_cameras resource is true, and only
    	// on the list under key 0. Lists of size 0 or 1 are left alone, so a lone null stays. The
    	// i-- re-checks the slot a removal shifted into: [a, null, null, b] loses index 1, index 1
    	// is checked again and removed, leaving [a, b]. The put stores the same list back.
    	boolean showRealCameras = CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_nvr_or_group_real_number_of_cameras);
    	if(showRealCameras){
    		List<BaseInfo> camBaseInfos = roomModeInfo.infoMap.get(0);
    		if(camBaseInfos != null && camBaseInfos.size() > 1){
    			for (int i = 0; i < camBaseInfos.size(); i++) {
    				if(camBaseInfos.get (i)==null){
    					camBaseInfos.remove(i);
    					i--;
    				}
    			}
    			roomModeInfo.infoMap.put(0, camBaseInfos);
    		}
    	}
    }
    
    /**
     * Appends one DeviceModeInfo per shown standalone device and one per group to the caller's
     * list. It then removes every list entry whose id belongs to a processed group, and sorts the
     * whole list. Entries already in the list before the call take part in both that removal and
     * the sort. Returns the first sharing device's physical_id, as the room view does, or null.
     */
    public synchronized String getDevicesByDeviceModeWithGroup(List<DeviceModeInfo> deviceModeInfoArrayList) {
    	ensureCacheValidBackground ();
    	synchronized (mDeviceCache) {
    		// Used as a set of the member ids of groups handled here; key and value are the same
    		// id.
    		Map<String, String> deviceGroupIds = new HashMap<String, String>();
    		String shareDeviceId = null;
    		Collection<DeviceItem> collect = mDeviceCache.values();
    		
    		Iterator<DeviceItem> iterator = collect.iterator();
    		
    		// Fetched once before the loop. When it is non-null, its getUrl(value, 0, 0) replaces
    		// getImageUrl() for every entry, groups included.
    		ImageMgr imageMgr = ImageMgr.getCurrInstance();
            while( iterator.hasNext() ) {
            	DeviceItem value = iterator.next();
             	if (value != null ) {
             		if (!CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_dvr_device) && value.type() == 2) {
						continue;
					}
					if(!value.isGroup()){  //设备
						// Applies the same filters as the room view, with the membership and hub
						// tests merged into one condition, followed by the ownership tests for
						// sharing and canceled devices.
						if (value.isGroupMember() || (!TextUtils.isEmpty(value.hub_id)&& !value.isExtendValid(9))) {
    						continue;
    					}
						
						if (!value.isOwned()) {
							if (value.isSharing()) {
								if (TextUtils.isEmpty(shareDeviceId)) {
									shareDeviceId = value.physical_id;
								}
								continue;
							} else if (value.isCanceled()){
								continue;
							}
						}
						String imageUrl = value.getImageUrl();
						if(imageMgr != null){
							 imageUrl = imageMgr.getUrl (value, 0, 0);
						}
						DeviceModeInfo deviceModeInfo = new DeviceModeInfo(value.physical_id, value.type(),
								value.device_name, imageUrl, value.isOnline());
						// A standalone device gets a map built by ModeInfoFractory from that
						// device alone. A group instead gets an empty TreeMap, filled by one call
						// per cached member.
						deviceModeInfo.infoMap = ModeInfoFractory.changeDeviceInfoFromDeviceItem(value);
						deviceModeInfo.createTime = value.create_time;
						deleteNullCameraInDeviceModeInfo(deviceModeInfo);
						deviceModeInfoArrayList.add (deviceModeInfo);
						
					}else{
						DeviceGroup deviceGroup = (DeviceGroup)value;
						String imageUrl = value.getImageUrl();
						if(imageMgr != null){
							 imageUrl = imageMgr.getUrl (value, 0, 0);
						}
						DeviceModeInfo deviceModeInfo = new DeviceModeInfo(value.physical_id, value.type(),
								value.device_name, imageUrl, value.isOnline());
						
						// The group's DeviceModeInfo is already built at this point, but a group
						// whose devIds is null is skipped and never added.
						if(deviceGroup.devIds == null){
							continue;
						}
						deviceModeInfo.infoMap = new TreeMap<Integer, List<BaseInfo>>();
						DeviceItem tmpDeviceItem = null;
						for (String devId : deviceGroup.devIds) {
							tmpDeviceItem = mDeviceCache.get(devId);
							if(tmpDeviceItem == null){
								continue;
							}
							// Only members present in the map are recorded; ids in devIds that are
							// not cached are neither added to the group nor removed from the list
							// later.
							deviceGroupIds.put(devId, devId);//存放已经到入设备组的设备的id
							ModeInfoFractory.changeDeviceInfoFromDeviceItem(deviceModeInfo, tmpDeviceItem, value.isGroup());
						}
						deviceModeInfo.createTime = value.create_time;
						deleteNullCameraInDeviceModeInfo(deviceModeInfo);
						deviceModeInfoArrayList.add(deviceModeInfo);
					} 
             		
    			}
            }
            // Steps back after each removal so the element shifted into slot i is checked too.
            // With [g, m1, m2], where m1 and m2 are recorded member ids, index 1 is removed, index
            // 1 is re-checked and removed again, leaving [g].
            for (int i = 0; i < deviceModeInfoArrayList.size(); i++) {
				DeviceModeInfo deviceModeInfo = deviceModeInfoArrayList.get(i);
				if(deviceGroupIds.containsKey(deviceModeInfo.id)){
					deviceModeInfoArrayList.remove(i);
					i--;
				}
			}
            
            // Relies on DeviceModeInfo being Comparable; the final order is whatever its compareTo
            // defines.
            Collections.sort(deviceModeInfoArrayList);
            
            return shareDeviceId;
        }
    }   
    
    private void deleteNullCameraInDeviceModeInfo(DeviceModeInfo deviceModeInfo){
    	boolean showRealCameras = CydedexApp.getAppContext().getResources().getBoolean(R.bool.show_nvr_or_group_real_number_of_cameras);
    	if(showRealCameras){
    		List<BaseInfo> camBaseInfos = deviceModeInfo.infoMap.get (0);
    		if(camBaseInfos != null && camBaseInfos.size() > 1){
    			for (int i = 0; i < camBaseInfos.size(); i++) {
    				if(camBaseInfos.get (i) == null){
    					camBaseInfos.remove(i);
    					i--;
    				}
    			}
    			deviceModeInfo.infoMap.put(0, camBaseInfos);
    		}
    	}
    }
    
    /**
     * Builds a fresh ControlModeInfo from every non-null, non-group cached device, in map order.
     * Unlike the two other views it applies no type, hub, membership, ownership or sharing filter.
     */
    public synchronized ControlModeInfo getDevicesByControlMode() {
    	ensureCacheValidBackground ();
    	synchronized (mDeviceCache) {
    		ControlModeInfo controlModeInfo = new ControlModeInfo();
			controlModeInfo.infoMap = new TreeMap<Integer,List<BaseInfo>>();
    		Collection<DeviceItem> collect = mDeviceCache.values();
            Iterator<DeviceItem> iterator = collect.iterator();
            while( iterator.hasNext() ) {
            	DeviceItem value = iterator.next();
             	if (value != null ){
            		if(!value.isGroup()){
    					ModeInfoFractory.changeControlInfoFromDeviceItem(controlModeInfo, value);
            		}
                } 
            }
            return controlModeInfo;
		}    	
    }    
    

    /**
     * Query all cameras items
     * @param l							Listener for {@link DeviceItem} list result
     */
    public void startQueryList (final OnQueryListListener l) {
        innerCustom (TOKEN_QUERY_LIST, null, new OnOperateListener () {
            @Override
            public void onResult (OperateResult result) {
                @SuppressWarnings("unchecked")
				List<DeviceItem> lst = (List<DeviceItem>) result.object;
                // The whole map is replaced with the query result whatever result.ok is. A failed
                // query or an empty table both give a null list, which leaves an empty map marked
                // valid.
                synchronized (mDeviceCache) {
                    mDeviceCache.clear ();
                    if (!Utils.isEmpty (lst)) {
                        for (DeviceItem item : lst) {
                            mDeviceCache.put (item.physical_id, item);
                        }
                    }

                    mCacheValid = true;
                }
                
                // The listener receives the same item objects that were just put into the map, not
                // copies, so editing them edits the cache directly.
                if (l != null) {
                    l.onResult (lst);
                }
            }
        });
    }

    /**
     * Merge cameras items into database
     * @param lst						{@link DeviceItem} list to be merged
     * @param l							Listener for merge result
     */
    public void startMergeList (final List<DeviceItem> lst, final OnMergeListListener l) {
        innerCustom (TOKEN_MERGE_LIST, lst, new OnOperateListener () {
            @Override
            public void onResult (OperateResult result) {
                // The merge never patches the map itself; a reported change only clears
                // mCacheValid so the next read reloads from the table. dataChanged is false when
                // nothing differed or when the merge transaction failed.
                if (result.dataChanged) {
                    mCacheValid = false;
                }
                
                if (l != null) {
                    l.onResult (result.dataChanged);
                }
            }
        });
    }

    /**
     * Insert one cameras to database
     * @param item						A single {@link DeviceItem} to be Inserted
     * @param l							Listener for insert result
     */
    public void startInsert (final DeviceItem item, final OnUpdateListener l) {
        // The copy(), not the caller's object, is what gets written and, on success, put into the
        // map. A null item makes insertItemBackground return ok false and leaves the map
        // unchanged.
        final DeviceItem newItem = item != null ? (DeviceItem) item.copy () : null;
        innerCustom (TOKEN_INSERT_ITEM, newItem, new OnOperateListener () {
            @Override
            public void onResult (OperateResult result) {
                synchronized (mDeviceCache) {
                    if (result.ok && newItem != null) {
                        mDeviceCache.put (newItem.physical_id, newItem);
                    }
                }
                
                if (l != null) {
                    l.onResult (result.ok);
                }
            }
        });
    }

    /**
     * Delete one cameras item from database
     * @param devId						A single id of {@link DeviceItem} to be deleted
     * @param l							Listener for delete result
     */
    public void startDelete (final String devId, final OnUpdateListener l) {
        innerCustom (TOKEN_DELETE_ITEM, devId, new OnOperateListener () {
            @Override
            public void onResult (OperateResult result) {
                synchronized (mDeviceCache) {
                    // The map entry is dropped only after a successful delete. ok can be true even
                    // when no row had this id, because execSQL reports no row count.
                    if (result.ok && mDeviceCache.containsKey (devId)) {
                    	 mDeviceCache.remove (devId);
                    }
                }
                
                if (l != null) {
                    l.onResult (result.ok);
                }
            }
        });
    }

    /**
     * Delete more cameras items at a time from database
     * @param devIds					A list of {@link DeviceItem} ids to be deleted
     * @param l							Listener for delete result
     */
    public void startDelete (final List<String> devIds, final OnUpdateListener l) {
        innerCustom (TOKEN_DELETE_ITEMS, devIds, new OnOperateListener () {
            @Override
            public void onResult (OperateResult result) {
                synchronized (mDeviceCache) {
                    // On success every listed id present in the map is dropped; a null or empty
                    // list gives ok false from deleteItemsBackground.
                    if (result.ok && devIds != null) {
                        for (String id : devIds) {
                            if (mDeviceCache.containsKey (id)) {
                                mDeviceCache.remove (id);
                            }
                        }
                    }
                }
                
                if (l != null) {
                    l.onResult (result.ok);
                }
            }
        });
    }

    /**
     * Update device room Id
     * @param physicalId		device Id
     * @param roomId			roomId
     * @param l					Listener for result of {@link DeviceItem} object in database
     */
    public void updateDeviceRoomId (final String physicalId, final int roomId, final OnUpdateDeviceListener l) {
    	// Writes only the room_id column, and does so without reading the current item first. The
    	// write therefore runs even when the value is unchanged or the device is not cached.
    	ContentValues values = new ContentValues();
    	values.put(Table.ROOM_ID, roomId);
    	innerCustom (TOKEN_UPDATE_ITEM, new UpdateParam (values, physicalId), new OnOperateListener () {
    		@Override
    		public void onResult (OperateResult result) {
    			synchronized (mDeviceCache) {
    				// The cached entry is edited in place; put stores the same object under the
    				// same key again.
    				if (result.ok && mDeviceCache.containsKey (physicalId)) {
    					DeviceItem item = mDeviceCache.get(physicalId);
    					item.room_id = roomId;
    					mDeviceCache.put (physicalId, item);
    				}
    			}

    			if (l != null) {
    				l.onResult (result.ok, FIELD_ROOM_ID);
    			}
    		}
    	});
    }
    
    /**
     * Updated result listener for {@link DeviceItem} object in database
     */
    public interface OnUpdateDeviceListener {
        /**
         * @param ok					Whether or not to update successfully.
         * @param field					Field mask that be changed.
         */
        void onResult (boolean ok, int field);
    }

    /**
     * Update one cameras object to database
     * @param newItem						A single {@link DeviceItem} object to be updated
     * @param field							Field mask to be updated
     * @param l								Listener for update result
     */
    public void updateDevice (final DeviceItem newItem, final int field, final OnUpdateDeviceListener l) {
        // oldItem is the map's copy, or null when the device is not cached; a null oldItem makes
        // getUpdateValues return field 0. Because force is true, every bit in field that
        // getUpdateValues handles is written even if unchanged, provided oldItem.equals(newItem)
        // holds.
        final DeviceItem oldItem = getDevice (newItem.physical_id);
        final UpdateValues update = getUpdateValues (oldItem, newItem, field, true);
        // Having nothing to write is reported as success with field 0. The listener is called
        // directly on the caller's thread and no database work is queued.
        if (update.field == 0) {
            if (l != null) {
                l.onResult (true, update.field);
            }

            return;
        }

        innerCustom (TOKEN_UPDATE_ITEM, new UpdateParam (update.values, newItem.physical_id), new OnOperateListener () {
            @Override
            public void onResult (OperateResult result) {
                synchronized (mDeviceCache) {
                    if (result.ok && mDeviceCache.containsKey (newItem.physical_id)) {
                        DeviceItem item = mDeviceCache.get (newItem.physical_id);
                        // Each masked column is copied from update.values onto the cached entry,
                        // so the map matches the row without a reload. For example, field
                        // FIELD_DEVICE_NAME | FIELD_DEV_ONLINE is 1 + 16 = 17. Both 17 & 1 and 17
                        // & 16 are non-zero, so only device_name and device_online are patched.
                        if ((update.field & FIELD_ROOM_ID) != 0) {
                            item.room_id = update.values.getAsInteger(Table.ROOM_ID);
                        }
                        if ((update.field & FIELD_DEVICE_NAME) != 0) {
                            item.device_name = update.values.getAsString (Table.DEV_NAME);
                        }
                        if ((update.field & FIELD_CREATE_TIME) != 0) {
                            item.create_time = update.values.getAsInteger (Table.CREATE_TIME);
                        }
                        if ((update.field & FIELD_MSG_NUMBER) != 0) {
                            item.no_read_num = update.values.getAsInteger (Table.MSG_NUMBER);
                        }
                        if ((update.field & FIELD_DEV_CHANNEL) != 0) {
                            item.device_channel = update.values.getAsInteger (Table.DEV_CHANNEL);
                        }
                        if ((update.field & FIELD_DEV_ONLINE) != 0) {
                            item.device_online = update.values.getAsInteger (Table.DEV_ONLINE);
                        }
                        if ((update.field & FIELD_DEV_TURNON) != 0) {
                            item.device_on = update.values.getAsInteger (Table.DEV_TURNON);
                        }
                        if ((update.field & FIELD_TIME_ZONE) != 0) {
                            item.time_zone = update.values.getAsString (Table.TIME_ZONE);
                        }
                        if ((update.field & FIELD_IMAGE_URL) != 0) {
                            item.image_url = update.values.getAsString (Table.IMAGE_URL);
                        }
                        if ((update.field & FIELD_OWNER_INFO) != 0) {
                            item.ownerFromString (update.values.getAsString (Table.OWNER_INFO));
                        }
                        if ((update.field & FIELD_VERSION_INFO) != 0) {
                            item.versionFromString (update.values.getAsString (Table.VERSION_INFO));
                        }
                        if ((update.field & FIELD_COMMON_INFO) != 0) {
                            item.commonFromString (update.values.getAsString (Table.COMMON_INFO));
                        }
                        if ((update.field & FIELD_EXPAND) != 0) {
                            item.expandFromString (update.values.getAsString (Table.EXPAND));
                        }
                        if ((update.field & FIELD_GATEWAY_IP) != 0) {
                            item.gateway_ip = update.values.getAsString (Table.GATEWAY_IP);
                        }
                        if ((update.field & FIELD_UPNP_IP) != 0) {
                            item.upnp_ip = update.values.getAsString (Table.UPNP_IP);
                        }
                        if ((update.field & FIELD_DEVICE_MAC) != 0) {
                            item.device_mac = update.values.getAsString (Table.DEVICE_MAC);
                        }
                        if ((update.field & FIELD_GATEWAY_MAC) != 0) {
                            item.gateway_mac = update.values.getAsString (Table.GATEWAY_MAC);
                        }
                        // The entry put back is the patched cached item above, not newItem, so
                        // later changes the caller makes to newItem do not reach the cache.
                        mDeviceCache.put (newItem.physical_id, item);
                    }
                }

                if (l != null) {
                    l.onResult (result.ok, update.field);
                }
            }
        });
    }

    @Override
    protected OperateResult customInBackground (int token, Object cookie) {
        OperateResult ret = null;
        switch (token) {
        case TOKEN_QUERY_LIST:
            ret = queryListBackground ();
            break;
        case TOKEN_MERGE_LIST:
            // The merge diffs the list against the map, so the map is loaded first if it is stale.
            ensureCacheValidBackground ();
            @SuppressWarnings ("unchecked")
			List<DeviceItem> lstMerge = (List<DeviceItem>) cookie;
            ret = mergeListBackground (lstMerge);
            break;

        case TOKEN_INSERT_ITEM:
            DeviceItem newItem = (DeviceItem) cookie;
            ret = insertItemBackground (newItem);
            break;

        case TOKEN_DELETE_ITEM:
            String devId = (String) cookie;
            ret = deleteItemBackground (devId);
            break;

        case TOKEN_DELETE_ITEMS:
            @SuppressWarnings ("unchecked")
			List<String> devIds = (List<String>) cookie;
            ret = deleteItemsBackground (devIds);
            break;

        case TOKEN_UPDATE_ITEM:
            UpdateParam param = (UpdateParam) cookie;
            ret = updateItemBackground (param.value,  param.devId);
            break;
        default:
            break;
        }

        return ret;
    }

    /**
     * Token values shared between the methods that call innerCustom and the switch in
     * customInBackground; each must be distinct.
     */
    private final static int TOKEN_QUERY_LIST			= 1;
    private final static int TOKEN_MERGE_LIST			= 2;
    private final static int TOKEN_INSERT_ITEM			= 3;
    private final static int TOKEN_DELETE_ITEM			= 4;
    private final static int TOKEN_DELETE_ITEMS			= 5;
    private final static int TOKEN_UPDATE_ITEM			= 6;

    /**
     * Loads the map lazily: when mCacheValid is false it runs the full query on the current
     * thread, replaces every entry and marks the map valid. A failed query gives a null object,
     * leaving the map empty but valid. It stays that way until startQueryList reloads or a merge
     * reports a change. The instance lock keeps concurrent readers from reloading at the same
     * time.
     */
    private synchronized void ensureCacheValidBackground () {
        if (!mCacheValid) {
            OperateResult result = queryListBackground ();
            @SuppressWarnings ("unchecked")
			List<DeviceItem> lst = (List<DeviceItem>) result.object;
            synchronized (mDeviceCache) {
                mDeviceCache.clear ();
                if (!Utils.isEmpty (lst)) {
                    for (DeviceItem item : lst) {
                        mDeviceCache.put (item.physical_id, item);
                    }
                }

                mCacheValid = true;
            }
        }
    }

    /**
     * Rows come newest first by create_time. The list is null, not empty, when the table has no
     * rows. ok stays false if the query throws. The getters run this on their caller's thread
     * while the tables' tasks run on the worker, so it holds a reference of its own on the shared
     * database: a close on the other thread leaves it open for this read, and the close here,
     * made either way, releases only that reference.
     */
    private OperateResult queryListBackground () {
        OperateResult ret = new OperateResult ();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase ();
        try {
            db.acquireReference ();
            String sql = String.format ("select * from %s ORDER BY %s;",
                                        mTableName, Table.DEFAULT_SORT_ORDER);
            Cursor cursor = db.rawQuery (sql, null);
            List<DeviceItem> list = null;
            // A null cursor, or one with no rows, leaves list null while ok is still set true.
            if (cursor != null) {
                while (cursor.moveToNext ()) {
                    if (list == null) {
                        list = new ArrayList<DeviceItem> ();
                    }

                    DeviceItem item = createFromCursor (cursor);
                    list.add (item);
                }

                cursor.close ();
            }

            ret.object = list;
            ret.ok = true;
        } catch (Exception e) {
            e.printStackTrace ();
        } finally {
            db.close ();
        }

        return ret;
    }

    /**
     * Diffs lst against the map and applies the deletes, inserts and updates in one transaction. A
     * null lst marks every cached row for deletion. The transaction commits only if all three
     * steps succeed.
     */
    private synchronized OperateResult mergeListBackground (List<DeviceItem> lst) {
        OperateResult ret = new OperateResult ();
        List<DeviceItem> delLst = null;
        List<ContentValues> addLst = null;
        Map<String, ContentValues> updateMap = null;
        synchronized (mDeviceCache) {
            // Each cached item is compared against the whole of lst, so this step costs the map
            // size times the list size in comparisons.
            for (DeviceItem item : mDeviceCache.values ()) {
                // 选择从本地删除
                boolean delete = true;
                if (lst != null) {
                    for (DeviceItem index : lst) {
                        if (item.physical_id.equals (index.physical_id)) {
                            delete = false;
                            break;
                        }
                    }
                }

                if (delete) {
                    if (delLst == null) {
                        delLst = new ArrayList<DeviceItem> ();
                    }

                    delLst.add (item);
                    ret.dataChanged = true;
                }
            }

            if (lst != null) {
                for (DeviceItem item : lst) {
                    // 本地没有，则添加
                    DeviceItem oldItem = mDeviceCache.get (item.physical_id);

                    // An item not in the map becomes a full row from getContentValues. An item
                    // already in the map becomes an update holding only the columns
                    // getUpdateValues found different, and one equal on every column adds nothing.
                    if (oldItem == null) {
                        if (addLst == null) {
                            addLst = new ArrayList<ContentValues> ();
                        }

                        ContentValues value = getContentValues (item);
                        addLst.add (value);
                        ret.dataChanged = true;
                    } else {
                        // 本地与远程不同，则更新
                        ContentValues value = getUpdateValues (oldItem, item);
                        if (value != null && value.size () > 0) {
                            if (updateMap == null) {
                                updateMap = new HashMap<String, ContentValues> ();
                            }

                            updateMap.put (item.physical_id, value);
                            ret.dataChanged = true;
                        }
                    }
                }
            }
        }

        // ok starts true, and any step that throws sets it false. When nothing changed, the method
        // returns ok true without opening the database.
        ret.ok = true;

        if (ret.dataChanged) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase ();
            db.beginTransaction ();
            try {
                if (delLst != null) {
                    try {
                        // Builds one placeholder per id. For two ids sb is "?, ?, " (length 6),
                        // and replace(4, 5, "") drops the last comma, giving "?, ? " inside IN
                        // (...). delLst is non-null only with at least one item, so strLen is at
                        // least 3.
                        StringBuilder sb = new StringBuilder ();
                        String[] args = new String[delLst.size ()];
                        int argIndex = 0;
                        for (DeviceItem delItem : delLst) {
                            sb.append ("?, ");
                            args[argIndex++] = delItem.physical_id;
                        }

                        int strLen = sb.length ();
                        sb.replace (strLen-2, strLen-1, "");
                        String sql = String.format ("DELETE FROM %s WHERE %s In (%s);",
                                                    mTableName, Table.DEV_ID, sb.toString ());
                        db.execSQL (sql, args);
                    } catch (Exception e) {
                        e.printStackTrace ();
                        ret.ok = false;
                    }
                }

                if (addLst != null) {
                    try {
                        Logger.d("system.currentmillis start="+System.currentTimeMillis());
                        for (ContentValues value : addLst) {
                            // Each insert is preceded by a lookup of its dev_id and skipped when a
                            // row already exists. The column is declared UNIQUE ON CONFLICT
                            // ROLLBACK, and such a conflict would roll back the whole transaction.
                            Cursor cursor = db.query (mTableName, new String[]{ Table.DEV_ID }, Table.DEV_ID + "=?", new String[]{ (String) value.get (Table.DEV_ID)}, null, null, null);
                            try {
                                if (!cursor.moveToNext ()) {
                                    db.insert (mTableName, null, value);
                                }
                            } finally {
                                cursor.close ();
                            }
                        }
                        Logger.d("system.currentmillis stop="+System.currentTimeMillis());
                    } catch (Exception e) {
                        e.printStackTrace ();
                        ret.ok = false;
                    }
                }

                if (updateMap != null) {
                    try {
                        for (Map.Entry<String, ContentValues> entry : updateMap.entrySet ()) {
                            db.update (mTableName, entry.getValue (), Table.DEV_ID + "=?", new String[] {entry.getKey ()});
                        }
                    } catch (Exception e) {
                        e.printStackTrace ();
                        ret.ok = false;
                    }
                }

                if (ret.ok) {
                    db.setTransactionSuccessful ();
                }
            } finally {
                try {
                    // A change is reported only through the commit path: dataChanged copies ok, so
                    // a failed step reports no change even though one was found, and a throw from
                    // endTransaction clears it.
                    ret.dataChanged = ret.ok;
                    db.endTransaction ();
                } catch (Exception e) {
                    e.printStackTrace ();
                    ret.dataChanged = false;
                } finally {
                    db.close ();
                }
            }
        }

        return ret;
    }

    /**
     * Writes one full row in its own transaction. ok is true only when insert returns a row id,
     * since SQLiteDatabase.insert returns -1 on failure. A null item returns ok false without
     * opening the database.
     */
    private OperateResult insertItemBackground (DeviceItem item) {
        OperateResult ret = new OperateResult ();
        if (item != null) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase ();
            try {
                db.beginTransaction ();
                ContentValues value = getContentValues (item);
                ret.ok = db.insert (mTableName, null, value) != -1;
            } catch (Exception e) {
                e.printStackTrace ();
            } finally {
                try {
                    if (ret.ok) {
                        db.setTransactionSuccessful ();
                    }
                    db.endTransaction ();
                } catch (Exception e) {
                    e.printStackTrace ();
                } finally {
                    db.close ();
                }
            }
        }

        return ret;
    }

    private OperateResult deleteItemBackground (String devId) {
        OperateResult ret = new OperateResult ();
        // An empty or null id returns ok false without touching the database.
        if (!TextUtils.isEmpty (devId)) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase ();
            db.beginTransaction ();
            try {
                String sql = String.format ("DELETE FROM %s WHERE %s=?;",
                                            mTableName, Table.DEV_ID);
                db.execSQL (sql, new Object[] { devId });
                ret.ok = true;
            } catch (Exception e) {
                e.printStackTrace ();
            } finally {
                try {
                    if (ret.ok) {
                        db.setTransactionSuccessful ();
                    }
                    db.endTransaction ();
                } catch (Exception e) {
                    e.printStackTrace ();
                } finally {
                    db.close ();
                }
            }
        }

        return ret;
    }

    private OperateResult deleteItemsBackground (List<String> devIds) {
        OperateResult ret = new OperateResult ();
        // Uses the same placeholder scheme as the merge delete: three ids give "?, ?, ?, ", and
        // trimming the last comma yields "?, ?, ? ". A null or empty list returns ok false without
        // touching the database.
        if (!Utils.isEmpty (devIds)) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase ();
            db.beginTransaction ();
            try {
                StringBuilder sb = new StringBuilder ();
                String[] args = new String[devIds.size ()];
                int argIndex = 0;
                for (String id : devIds) {
                    sb.append ("?, ");
                    args[argIndex++] = id;
                }

                int strLen = sb.length ();
                sb.replace (strLen-2, strLen-1, "");
                String sql = String.format ("DELETE FROM %s WHERE %s In (%s);",
                                            mTableName, Table.DEV_ID, sb.toString ());
                db.execSQL (sql, args);
                ret.ok = true;
            } catch (Exception e) {
                e.printStackTrace ();
            } finally {
                try {
                    if (ret.ok) {
                        db.setTransactionSuccessful ();
                    }
                    db.endTransaction ();
                } catch (Exception e) {
                    e.printStackTrace ();
                } finally {
                    db.close ();
                }
            }
        }

        return ret;
    }

    private OperateResult updateItemBackground (ContentValues value, String id) {
        OperateResult ret = new OperateResult ();
        // Applies value to the row whose dev_id is id. number holds the count of rows changed, so
        // ok is true with number 0 when no row has that id. A null value returns ok false.
        if (value != null) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase ();
            db.beginTransaction ();
            try {
                ret.number = db.update (mTableName, value, Table.DEV_ID + "=?", new String [] { id });
                ret.ok = true;
            } catch (Exception e) {
                e.printStackTrace ();
            } finally {
                if (ret.ok) {
                    db.setTransactionSuccessful ();
                }
                db.endTransaction();
                db.close ();
            }
        }

        return ret;
    }

    /* Update all value for update {@link DeviceItem} in database. */

    public static UpdateValues getUpdateValues (final DeviceItem oldItem, final DeviceItem newItem,
                                                       int field, boolean force) {
        // Builds ContentValues for the columns selected by field: with force true every selected
        // column is added, and with force false only those whose new value differs from the old.
        // Nothing is produced unless both items are non-null, field is non-zero and
        // oldItem.equals(newItem) holds. ret.field gains one bit per column added.
        UpdateValues ret = new UpdateValues ();
        if (newItem != null && oldItem != null && field != 0 && oldItem.equals (newItem)) {
            ContentValues values = new ContentValues ();
            if ((field & FIELD_ROOM_ID) != 0) {
                if (force || newItem.room_id != oldItem.room_id) {
                    values.put (Table.ROOM_ID, newItem.room_id);
                    ret.field |= FIELD_ROOM_ID;
                }
            }
        	if ((field & FIELD_DEVICE_NAME) != 0) {
                if (force || !newItem.device_name.equals(oldItem.device_name)) {
                    values.put (Table.DEV_NAME, newItem.device_name);
                    ret.field |= FIELD_DEVICE_NAME;
                }
            }

            if ((field & FIELD_CREATE_TIME) != 0) {
                if (force || newItem.create_time != oldItem.create_time) {
                    values.put (Table.CREATE_TIME, newItem.create_time);
                    ret.field |= FIELD_CREATE_TIME;
                }
            }

            if ((field & FIELD_MSG_NUMBER) != 0) {
                if (force || newItem.no_read_num != oldItem.no_read_num) {
                    values.put (Table.MSG_NUMBER, newItem.no_read_num);
                    ret.field |= FIELD_MSG_NUMBER;
                }
            }

            if ((field & FIELD_DEV_CHANNEL) != 0) {
                if (force || newItem.device_channel != oldItem.device_channel) {
                    values.put (Table.DEV_CHANNEL, newItem.device_channel);
                    ret.field |= FIELD_DEV_CHANNEL;
                }
            }

            if ((field & FIELD_DEV_ONLINE) != 0) {
                if (force || newItem.device_online != oldItem.device_online) {
                    values.put (Table.DEV_ONLINE, newItem.device_online);
                    ret.field |= FIELD_DEV_ONLINE;
                }
            }

            if ((field & FIELD_DEV_TURNON) != 0) {
                if (force || newItem.device_on != oldItem.device_on) {
                    values.put (Table.DEV_TURNON, newItem.device_on);
                    ret.field |= FIELD_DEV_TURNON;
                }
            }

            if ((field & FIELD_TIME_ZONE) != 0) {
                if (force || !Utils.isEquals (newItem.time_zone, oldItem.time_zone)) {
                    values.put (Table.TIME_ZONE, newItem.time_zone);
                    ret.field |= FIELD_TIME_ZONE;
                }
            }

            if ((field & FIELD_IMAGE_URL) != 0) {
                if (force || !Utils.isEquals (newItem.image_url, oldItem.image_url)) {
                    values.put (Table.IMAGE_URL, newItem.image_url);
                    ret.field |= FIELD_IMAGE_URL;
                }
            }

            // The four structured parts are compared through their string forms, and that string
            // is what gets stored in the column.
            if ((field & FIELD_OWNER_INFO) != 0) {
                String newValue = newItem.ownerToString ();
                if (force || !newValue.equals (oldItem.ownerToString ())) {
                    values.put (Table.OWNER_INFO, newValue);
                    ret.field |= FIELD_OWNER_INFO;
                }
            }

            if ((field & FIELD_VERSION_INFO) != 0) {
                String newValue = newItem.versionToString ();
                if (force || !newValue.equals (oldItem.versionToString ())) {
                    values.put (Table.VERSION_INFO, newValue);
                    ret.field |= FIELD_VERSION_INFO;
                }
            }

            if ((field & FIELD_COMMON_INFO) != 0) {
                String newValue = newItem.commonToString ();
                if (force || !newValue.equals (oldItem.commonToString ())) {
                    values.put (Table.COMMON_INFO, newValue);
                    ret.field |= FIELD_COMMON_INFO;
                }
            }

            if ((field & FIELD_EXPAND) != 0) {
                String newValue = newItem.expandToString ();
                if (force || !newValue.equals (oldItem.expandToString ())) {
                    values.put (Table.EXPAND, newValue);
                    ret.field |= FIELD_EXPAND;
                }
            }

            if ((field & FIELD_GATEWAY_IP) != 0) {
                if (force || !Utils.isEquals (newItem.gateway_ip, oldItem.gateway_ip)) {
                    values.put (Table.GATEWAY_IP, newItem.gateway_ip);
                    ret.field |= FIELD_GATEWAY_IP;
                }
            }

            if ((field & FIELD_UPNP_IP) != 0) {
                if (force || !Utils.isEquals (newItem.upnp_ip, oldItem.upnp_ip)) {
                    values.put (Table.UPNP_IP, newItem.upnp_ip);
                    ret.field |= FIELD_UPNP_IP;
                }
            }

            if ((field & FIELD_DEVICE_MAC) != 0) {
                if (force || !Utils.isEquals (newItem.device_mac, oldItem.device_mac)) {
                    values.put (Table.DEVICE_MAC, newItem.device_mac);
                    ret.field |= FIELD_DEVICE_MAC;
                }
            }

            if ((field & FIELD_GATEWAY_MAC) != 0) {
                if (force || !Utils.isEquals (newItem.gateway_mac, oldItem.gateway_mac)) {
                    values.put (Table.GATEWAY_MAC, newItem.gateway_mac);
                    ret.field |= FIELD_GATEWAY_MAC;
                }
            }

            // values stays null when no column was added, so callers must test field or null
            // before using it.
            if (ret.field != 0) {
                ret.values = values;
            }
        }

        return ret;
    }

    /**
     * Diffs every column without force, as mergeListBackground uses it. Returns only the changed
     * columns, or null when none changed or the items fail the checks in the four-argument form.
     */
    public static ContentValues getUpdateValues (DeviceItem oldItem, DeviceItem newItem) {
        UpdateValues result = getUpdateValues (oldItem, newItem, FIELD_ALL, false);
        return result.values;
    }

    /**
     * Builds the full row for an insert, including dev_id and dev_type, which the update path
     * never writes; a null item gives null.
     */
    public static ContentValues getContentValues (DeviceItem item) {
        ContentValues values = null;
        if (item != null) {
            values = new ContentValues ();
            values.put (Table.DEV_ID, item.physical_id);
            values.put (Table.ROOM_ID, item.room_id);
            values.put (Table.DEV_NAME, item.device_name);
            values.put (Table.DEV_TYPE, item.type ());
            values.put (Table.CREATE_TIME, item.create_time);
            values.put (Table.MSG_NUMBER, item.no_read_num);
            values.put (Table.DEV_CHANNEL, item.device_channel);
            values.put (Table.DEV_ONLINE, item.device_online);
            values.put (Table.DEV_TURNON, item.device_on);
            values.put (Table.TIME_ZONE, item.time_zone);
            values.put (Table.IMAGE_URL, item.image_url);
            values.put (Table.OWNER_INFO, item.ownerToString ());
            values.put (Table.VERSION_INFO, item.versionToString ());
            values.put (Table.COMMON_INFO, item.commonToString ());
            values.put (Table.EXPAND, item.expandToString ());
            values.put (Table.GATEWAY_IP, item.gateway_ip);
            values.put (Table.UPNP_IP, item.upnp_ip);
            values.put (Table.DEVICE_MAC, item.device_mac);
            values.put (Table.GATEWAY_MAC, item.gateway_mac);
        }

        return values;
    }

    /**
     * Cursor object - {@link Cursor} convert to {@link DeviceItem} object
     * @return Device object, or null if the row has no device id
     */
    public static DeviceItem createFromCursor (Cursor cursor) {
        DeviceItem ret = null;
        String id = cursor.getString (cursor.getColumnIndex (Table.DEV_ID));
        if (TextUtils.isEmpty (id)) {
            return ret;
        }
        
        int dev_type = cursor.getInt (cursor.getColumnIndex (Table.DEV_TYPE));
        // The type is read first because DeviceItem.newInstance takes it along with the id; the
        // remaining columns are then copied onto that instance.
        ret = DeviceItem.newInstance (id, dev_type);
        ret.room_id = cursor.getInt ( cursor.getColumnIndex(Table.ROOM_ID) );
        ret.device_name = cursor.getString (cursor.getColumnIndex (Table.DEV_NAME));
        ret.create_time = cursor.getInt (cursor.getColumnIndex (Table.CREATE_TIME));
        ret.no_read_num = cursor.getInt (cursor.getColumnIndex (Table.MSG_NUMBER));
        ret.device_channel = cursor.getInt (cursor.getColumnIndex (Table.DEV_CHANNEL));
        ret.device_online = cursor.getInt (cursor.getColumnIndex (Table.DEV_ONLINE));
        ret.device_on = cursor.getInt (cursor.getColumnIndex (Table.DEV_TURNON));
        ret.time_zone = cursor.getString (cursor.getColumnIndex (Table.TIME_ZONE));
        ret.image_url = cursor.getString (cursor.getColumnIndex (Table.IMAGE_URL));
        ret.ownerFromString (cursor.getString (cursor.getColumnIndex (Table.OWNER_INFO)));
        ret.versionFromString (cursor.getString (cursor.getColumnIndex (Table.VERSION_INFO)));
        ret.commonFromString (cursor.getString (cursor.getColumnIndex (Table.COMMON_INFO)));
        ret.expandFromString (cursor.getString (cursor.getColumnIndex (Table.EXPAND)));
        ret.gateway_ip = cursor.getString (cursor.getColumnIndex (Table.GATEWAY_IP));
        ret.upnp_ip = cursor.getString (cursor.getColumnIndex (Table.UPNP_IP));
        ret.device_mac = cursor.getString (cursor.getColumnIndex (Table.DEVICE_MAC));
        ret.gateway_mac = cursor.getString (cursor.getColumnIndex (Table.GATEWAY_MAC));
        return ret;
    }

    /**
     * create table, fields
     * @param db					database object {@link SQLiteDatabase} to be create
     */
    public static void createTable (SQLiteDatabase db) {
        try {
            // dev_id must be non-null and unique, and a conflicting insert rolls back the current
            // transaction. Errors are printed and swallowed, so a failed create reaches the caller
            // as no exception and no table.
            db.execSQL ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Table.DEV_ID + " TEXT NOT NULL UNIQUE ON CONFLICT ROLLBACK,"
                    + Table.ROOM_ID + " INTEGER DEFAULT 0,"
                    + Table.DEV_TYPE + " INTEGER NOT NULL,"
                    + Table.DEV_NAME + " TEXT DEFAULT \"\","
                    + Table.CREATE_TIME + " INTEGER DEFAULT 0,"
                    + Table.MSG_NUMBER + " INTEGER DEFAULT 0,"
                    + Table.DEV_CHANNEL + " INTEGER DEFAULT 0,"
                    + Table.DEV_ONLINE + " INTEGER DEFAULT 0,"
                    + Table.DEV_TURNON + " INTEGER DEFAULT 0,"
                    + Table.TIME_ZONE + " TEXT DEFAULT \"\","
                    + Table.IMAGE_URL + " TEXT DEFAULT \"[]\","
                    + Table.OWNER_INFO + " TEXT DEFAULT \"\","
                    + Table.VERSION_INFO + " TEXT DEFAULT \"\","
                    + Table.COMMON_INFO + " TEXT DEFAULT \"\","
                    + Table.GATEWAY_IP + " TEXT DEFAULT \"\","
                    + Table.UPNP_IP + " TEXT DEFAULT \"\","
                    + Table.DEVICE_MAC + " TEXT DEFAULT \"\","
                    + Table.GATEWAY_MAC + " TEXT DEFAULT \"\","
                    + Table.EXPAND + " TEXT DEFAULT \"\" "
                    + ")");
        } catch (SQLiteException e) {
            e.printStackTrace ();
        }
    }

    /**
     * upgrade table, fields
     * @param db						database object can be upgrade
     */
    public static void upgradeTable (SQLiteDatabase db) {
        try {
            // Drops the table with all its rows and recreates it empty; nothing is migrated. This
            // static method leaves any instance's map untouched, so that map stays as it was until
            // mCacheValid is cleared.
            db.execSQL ("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            createTable (db);
        } catch (SQLiteException e) {
            e.printStackTrace ();
        }
    }

    /**
     * Column names shared by the schema, the cursor reader and every ContentValues built in this
     * class.
     */
    public static final class Table implements BaseColumn {
        public static final String DEV_ID					= "dev_id";
        public static final String ROOM_ID					= "room_id";
        public static final String DEV_TYPE					= "dev_type";
        public static final String DEV_NAME					= "dev_name";
        public static final String CREATE_TIME				= "create_time";
        public static final String MSG_NUMBER				= "msg_number";
        public static final String DEV_CHANNEL				= "dev_channel";
        public static final String DEV_ONLINE				= "dev_online";
        public static final String DEV_TURNON				= "dev_turnon";
        public static final String TIME_ZONE				= "time_zone";
        public static final String IMAGE_URL				= "image_url";
        public static final String OWNER_INFO				= "owner_info";
        public static final String VERSION_INFO				= "version_info";
        public static final String COMMON_INFO				= "common_info";
        public static final String GATEWAY_IP				= "gateway_ip";
        public static final String UPNP_IP					= "upnp_ip";
        public static final String DEVICE_MAC				= "device_mac";
        public static final String GATEWAY_MAC				= "gateway_mac";
        public static final String EXPAND					= "expand";
        /** The default sort order for this table. */
        public static final String DEFAULT_SORT_ORDER		= CREATE_TIME + " DESC";
    }

    /**
     * Receives the loaded list, which is null when the table has no rows or the query failed.
     */
    public interface OnQueryListListener {
        void onResult (List<DeviceItem> lst);
    }

    /**
     * Receives true only when a change was found and the merge transaction committed.
     */
    public interface OnMergeListListener {
        void onResult (boolean result);
    }

    /**
     * Receives the ok flag of the single write.
     */
    public interface OnUpdateListener {
        void onResult (boolean ok);
    }

    /**
     * Result of getUpdateValues: field holds one bit per column placed in values, and values is
     * null whenever field is 0.
     */
    static class UpdateValues {
        public ContentValues values = null;
        public int field = 0;
    }

    /**
     * Cookie for TOKEN_UPDATE_ITEM, carrying the columns to write and the dev_id of the target
     * row.
     */
    static class UpdateParam {
        public ContentValues value;
        public String devId;
        public int channel;
        public Bitmap bm;

        public UpdateParam (ContentValues v, String id) {
            value = v;
            devId = id;
        }
    }
}
