/*
 * Keeps a per-user SQLite table of rooms together with an in-memory map of the same rooms keyed by
 * room id. Public methods pass a token and a cookie to innerCustom, and customInBackground
 * switches on that token to run the matching *Background method. Its OperateResult reaches an
 * anonymous listener that patches mCacheItems under its lock and then notifies the caller. A merge
 * needs the cache to mirror the table: it reloads the cache when mCacheValid is false, diffs the
 * incoming list against it, writes deletions, inserts and updates in one transaction, and reloads
 * again if anything was written. Static helpers convert a RoomItem to ContentValues, diff two
 * items by a field mask, rebuild an item from a cursor, and create or rebuild the table.
 */
package com.cydedex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.cydedex.CydedexApp;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.RoomInfo;
import com.cydedex.data.RoomItem;
import com.cydedex.data.RoomType;
import com.cydedex.manager.UserManager;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 房间列表
 */
public class RoomTable extends BaseTable {
    public static final String TABLE_NAME = "room";

    /**
     * Each field constant is a single bit so masks can be OR-ed together; for example
     * FIELD_ROOM_NICK_NAME | FIELD_ROOM_BG = 0x08 | 0x10 = 0x18 makes getUpdateValues look at the
     * name and background columns only.
     */
    public static final int FIELD_ROOM_ID           = 0x00000001;    //房间id
    public static final int FIELD_ROOM_TYPE         = 0x00000002;    //房间类型
    public static final int FIELD_ROOM_NICK_NAME    = 0x00000008;    //房间名称
    public static final int FIELD_ROOM_BG           = 0x00000010;    //房间背景
    public static final int FIELD_ROOM_IS_DEFAULT   = 0x00000020;    //是否是系统创建的默认房间
    public static final int FIELD_ROOM_DEVICE_ID_LIST = 0x00000040;    //房间设备id列表
    public static final int FIELD_ROOM_CREATE_TIME   = 0x00000080;    //房间创建时间
    /**
     * Sets all low 16 bits, which covers every field bit above, so a diff with this mask checks
     * all seven columns.
     */
    public static final int FIELD_ALL               = 0x0000FFFF;    //全打开字段

    /**
     * Tokens passed to innerCustom; customInBackground switches on the same values, so each must
     * stay distinct and have a case there.
     */
    private static final int TOKEN_QUERY_LIST       = 0x01;
    private static final int TOKEN_MERGE_LIST       = 0x02;
    private static final int TOKEN_INSERT_ITEM      = 0x03;
    private static final int TOKEN_DELETE_ITEM      = 0x04;
    private static final int TOKEN_DELETE_ITEMS     = 0x05;
    private static final int TOKEN_UPDATE_ITEM      = 0x06;
    private static final int TOKEN_QUERY_ITEM       = 0x07;
    private static final int TOKEN_QUERY_ROOMS_AND_DEVICES   = 0x08;

    /**
     * False until the cache has been filled from a full table query; the merge path checks it and
     * reloads first, and after a merge that wrote changes it is cleared again.
     */
    private boolean                         mCacheValid; //缓存是否有效
    /**
     * Room id to RoomItem map, also used as the lock for every cache read and write in this class;
     * getRoomItemFromCache hands out copies, but the query and insert callbacks store the very
     * objects they pass on.
     */
    private HashMap<Integer, RoomItem>    mCacheItems; //缓存数据

    /**
     * The cache starts empty and invalid, so the first merge loads the table before diffing.
     */
    protected RoomTable(SQLiteOpenHelper parent) {
        super(parent, TABLE_NAME);
        mCacheValid = false;
        mCacheItems = new HashMap<Integer, RoomItem>();
    }

    /**
     * 获得缓存中的房间信息
     *
     * @param roomId 房间id
     * @return 房间信息
     */
    public RoomItem getRoomItemFromCache(int roomId) {
        // Reads only memory, never the database; ids of zero or less and ids not cached give null,
        // and a hit returns a copy so callers can edit it without touching the cached entry.
        synchronized (mCacheItems) {
            if (roomId > 0) {
                RoomItem item = mCacheItems.get(roomId);
                if (item != null)
                    return (RoomItem)item.copy();
            }
        }
        return null;
    }

    /**
     * 获得数据库中的房间信息
     *
     * @param roomId 房间id
     * @param listener 结果处理回调
     */
    public void getRoomItemFromTable(int roomId, final OnQueryRoomListener listener) {
        // A cache hit calls the listener at once on the calling thread with a copy; a miss
        // schedules a single-row query. For ids of zero or less the listener is not called at all.
        synchronized (mCacheItems) {
            if (roomId > 0) {
                RoomItem item = null;
                if (mCacheItems != null && mCacheItems.size() > 0) {
                    item = mCacheItems.get(roomId);
                }
                if (item != null) {
                    listener.onResult((RoomItem)item.copy());
                } else {
                    // Only the queueing happens under the lock; the callback takes the lock again
                    // itself before storing the row.
                    innerCustom(TOKEN_QUERY_ITEM, roomId, new OnOperateListener() {

                        @Override
                        public void onResult(OperateResult result) {
                            RoomItem item = (RoomItem)result.object;
                            if (item != null) {
                                synchronized (mCacheItems) {
                                    // The object stored here is the same one handed to the
                                    // listener below, so edits the listener makes show up in the
                                    // cache.
                                    mCacheItems.put(item.roomId, item);
                                }
                            }
                            // The listener still fires with null when no row has this id or the
                            // query threw.
                            listener.onResult(item);
                        }

                    });
                }
            }
        }
    }

    /**
     * 从数据库中同步获得房间列表数据
     *
     * @param listener 查询结果处理回调
     */
    public void startQueryList(final OnQueryListListener listener) {
        // Replaces the whole cache with the table contents, sorted by creation time ascending.
        innerCustom(TOKEN_QUERY_LIST, null, new OnOperateListener() {

            @Override
            public void onResult(OperateResult result) {
                List<RoomItem> lst = (List<RoomItem>)result.object;
                synchronized (mCacheItems) {
                    // The map is cleared first so rooms deleted from the table do not linger; when
                    // the table is empty the list is null and the cache ends up empty.
                    mCacheItems.clear();
                    if (!Utils.isEmpty(lst)) {
                        for (RoomItem item : lst) {
                            mCacheItems.put(item.roomId, item);
                        }
                    }
                    // Marks the cache as a mirror of the table so the next merge diffs against it
                    // without another query.
                    mCacheValid = true;
                }
                if (listener != null) {
                    // The listener receives the same RoomItem objects now held in the cache, or
                    // null when there were no rows.
                    listener.onResult(lst);
                }
            }

        });
    }

    /**
     * 从数据库中获得房间及其设备数据
     *
     * @param listener 查询结果处理回调
     */
    public void startQueryRoomsAndDevice(final OnQueryRoomsAndDevicesListener listener) {
        // Reads rooms joined with their devices without touching the cache; the map is null when
        // the table has no rows or the query failed.
        innerCustom(TOKEN_QUERY_ROOMS_AND_DEVICES, null, new OnOperateListener() {

            @Override
            public void onResult(OperateResult result) {
                listener.onResult((Map<Integer, RoomInfo>)result.object);
            }

        });
    }

    /**
     * 将列表合并到数据库
     * <p>
     * 包括添加,删除,更新
     *
     * @param list 请求得到的房间列表数据
     * @param listener 结果处理回调
     */
    public void startMergeList(List<RoomItem> list, final OnMergeListListener listener) {
        // The list is treated as the complete set of rooms: cached rooms whose id is missing from
        // it are deleted, new ids are inserted, and changed ones are updated.
        innerCustom(TOKEN_MERGE_LIST, list, new OnOperateListener() {

            @Override
            public void onResult(OperateResult result) {
                if (result != null) {
                    if (result.dataChanged) {
                        // The cache was reloaded from the table in the background. The flag makes
                        // the next merge reload it again before it diffs.
                        mCacheValid = false;
                    }
                    if (listener != null) {
                        // True only when the merge committed at least one write.
                        listener.onResult(result.dataChanged);
                    }
                }
            }

        });
    }

    /**
     * 插入一个房间数据
     *
     * @param item 房间信息
     * @param listener 操作结果处理回调
     */
    public void startInsert(final RoomItem item, final OnUpdateListener listener) {
        // The caller's own item object is cached on success, not a copy, so later changes to it
        // also change the cache.
        innerCustom(TOKEN_INSERT_ITEM, item, new OnOperateListener() {

            @Override
            public void onResult(OperateResult result) {
                synchronized (mCacheItems) {
                    if (result.ok && item != null) {
                        mCacheItems.put(item.roomId, item);
                    }
                }
                if (listener != null) {
                    // ok is false when item is null or the insert returned -1 or threw.
                    listener.onResult(result.ok);
                }
            }

        });
    }

    /**
     * 删除一个房间数据
     *
     * @param roomId 房间id
     * @param listener 操作结果处理回调
     */
    public void startDelete(final int roomId, final OnUpdateListener listener) {
        // The int id travels boxed as the cookie; ids of zero or less make the background step
        // skip the database and report false.
        innerCustom(TOKEN_DELETE_ITEM, roomId, new OnOperateListener() {

            @Override
            public void onResult(OperateResult result) {
                synchronized (mCacheItems) {
                    if (result.ok) {
                        if (mCacheItems.containsKey(roomId)) {
                            // Only a successful delete removes the entry; a failed one leaves the
                            // cache as it was.
                            mCacheItems.remove(roomId);
                        }
                    }
                }
                if (listener != null) {
                    listener.onResult(result.ok);
                }
            }

        });
    }

    /**
     * 删除多个房间数据
     *
     * @param roomIds 房间id列表
     * @param listener 操作结果处理回调
     */
    public void startDelete(final List<Integer> roomIds, final OnUpdateListener listener) {
        // A null or empty id list writes nothing and reports false, and the cache is left
        // untouched.
        innerCustom(TOKEN_DELETE_ITEMS, roomIds, new OnOperateListener() {

            @Override
            public void onResult(OperateResult result) {
                synchronized (mCacheItems) {
                    if (result.ok && roomIds != null) {
                        // Ids that were never cached are just skipped.
                        for (Integer id : roomIds) {
                            if (mCacheItems.containsKey(id)) {
                                mCacheItems.remove(id);
                            }
                        }
                    }
                }
                if (listener != null) {
                    listener.onResult(result.ok);
                }
            }

        });
    }

    /**
     * 根据房间id更新数据库中的房间信息
     *
     * @param newItem 最新的房间信息
     * @param field 更新字段mask
     * @param listener 操作结果处理回调
     */
    public void updateRoomInfo(final RoomItem newItem, final int field, final OnUpdateRoomListener listener) {
        RoomItem oldItem = null;
        // The cached copy supplies the old values; for a room not in the cache newItem is compared
        // with itself, but force=true below still writes every field named in the mask.
        oldItem = getRoomItemFromCache(newItem.roomId);
        final UpdateValues update = getUpdateValues(oldItem != null ? oldItem : newItem, newItem, field, true);
        // No background task runs here. The listener is told success with field 0.
        if (update.field == 0) { //没有字段需要更新
            if (listener != null) {
                listener.onResult(true, update.field);
            }
        } else {
            // UpdateParam carries the column values and the target id through the single cookie
            // argument.
            innerCustom(TOKEN_UPDATE_ITEM, new UpdateParam(update.values, newItem.roomId), new OnOperateListener() {

                @Override
                public void onResult(OperateResult result) {
                    synchronized (mCacheItems) {
                        if (result.ok) {
                            // Only a room already in the cache is patched; each field is taken
                            // from the values actually written, so the cached item matches the
                            // stored row. For example field = 0x18 changes nickName and background
                            // only.
                            if (mCacheItems.containsKey(newItem.roomId)) {
                                RoomItem item = mCacheItems.get(newItem.roomId);
                                if ((update.field & FIELD_ROOM_TYPE) != 0) {
                                    item.roomType.type = update.values.getAsInteger(Table.ROOM_TYPE);
                                }
                                if ((update.field & FIELD_ROOM_NICK_NAME) != 0) {
                                    item.nickName = update.values.getAsString(Table.ROOM_NICK_NAME);
                                }
                                if ((update.field & FIELD_ROOM_DEVICE_ID_LIST) != 0) {
                                    // The list is reused when present, or created when null, then
                                    // refilled by parsing the same joined string that was written
                                    // to the column.
                                    if (item.deviceIdList == null) {
                                        item.deviceIdList = new ArrayList<String>();
                                    } else {
                                        item.deviceIdList.clear();
                                    }
                                    item.deviceIdList.addAll(RoomItem.getIDsArray(update.values.getAsString(Table.DEVICE_ID_LIST)));
                                }
                                if ((update.field & FIELD_ROOM_IS_DEFAULT) != 0) {
                                    // The column stores 1 or 0, so only 1 maps to true.
                                    item.isDefault = (update.values.getAsInteger(Table.IS_DEFAULT) == 1);
                                }
                                if ((update.field & FIELD_ROOM_BG) != 0) {
                                    item.background = update.values.getAsString(Table.BACKGROUND);
                                }
                                if ((update.field & FIELD_ROOM_CREATE_TIME) != 0) {
                                    item.createTime = update.values.getAsLong(Table.CREATE_TIME);
                                }
                            }
                        }
                    }
                    if (listener != null) {
                        // field is the mask of columns actually written; ok is true whenever the
                        // update did not throw, even when no row had this id.
                        listener.onResult(result.ok, update.field);
                    }
                }

            });
        }
    }

    /**
     * 比较两个数据源的内容,将需要更新的字段赋值到ContentValues中
     *
     * @param oldItem 旧数据
     * @param newItem 新数据
     * @param field 指定比较字段
     * @param force 是否忽略数据比较,强制更新field中指定的字段
     * @return 待更新的数据字段mask
     */
    public static UpdateValues getUpdateValues(RoomItem oldItem, RoomItem newItem, int field, boolean force) {
        UpdateValues ret = new UpdateValues();
        // An empty result (field 0, values null) is returned when either item is null, field is 0,
        // or the room ids differ. updateRoomInfo passes newItem as oldItem for an uncached room,
        // so the forced fields are still written.
        if (newItem != null && oldItem != null && field != 0 && oldItem.roomId == newItem.roomId) {
            // Each block below adds a column when its bit is in field and either force is set or
            // the two items differ on it.
            ContentValues values = new ContentValues();
            // The guard above already requires equal ids, so without force this column is never
            // added; with force it rewrites the same id.
            if ((field & FIELD_ROOM_ID) != 0 && (force || newItem.roomId != oldItem.roomId)) {
                values.put(Table.ROOM_ID, newItem.roomId);
                ret.field |= FIELD_ROOM_ID;
            }
            if ((field & FIELD_ROOM_TYPE) != 0 && (force || newItem.roomType != oldItem.roomType)) {
                values.put(Table.ROOM_TYPE, newItem.roomType.type);
                ret.field |= FIELD_ROOM_TYPE;
            }
            if ((field & FIELD_ROOM_NICK_NAME) != 0 && (force || !newItem.nickName.equals(oldItem.nickName))) {
                values.put(Table.ROOM_NICK_NAME, newItem.nickName);
                ret.field |= FIELD_ROOM_NICK_NAME;
            }
            // Device lists are compared through getIDsString, the same string form that gets
            // stored in the column.
            if ((field & FIELD_ROOM_DEVICE_ID_LIST) != 0 && (force || !RoomItem.getIDsString(newItem.deviceIdList).equals(RoomItem.getIDsString(oldItem.deviceIdList)))) {
                values.put(Table.DEVICE_ID_LIST, RoomItem.getIDsString(newItem.deviceIdList));
                ret.field |= FIELD_ROOM_DEVICE_ID_LIST;
            }
            if ((field & FIELD_ROOM_IS_DEFAULT) != 0 && (force || newItem.isDefault != oldItem.isDefault)) {
                // Stored as 1 or 0 to match the == 1 test in createFromCursor.
                values.put(Table.IS_DEFAULT, newItem.isDefault ? 1 : 0);
                ret.field |= FIELD_ROOM_IS_DEFAULT;
            }
            if ((field & FIELD_ROOM_BG) != 0 && (force || !newItem.background.equals(oldItem.background))) {
                values.put(Table.BACKGROUND, newItem.background);
                ret.field |= FIELD_ROOM_BG;
            }
            if ((field & FIELD_ROOM_CREATE_TIME) != 0 && (force || newItem.createTime != oldItem.createTime)) {
                values.put(Table.CREATE_TIME, newItem.createTime);
                ret.field |= FIELD_ROOM_CREATE_TIME;
            }
            // values stays null when nothing qualified. Example: old and new differ only in
            // isDefault, field FIELD_ALL, force false: ret.field = 0x20 and values holds
            // IS_DEFAULT = 0 or 1 only.
            if (ret.field != 0) {
                ret.values = values;
            }
        }
        return ret;
    }

    /**
     * 比较两个数据源的内容
     *
     * @param oldItem 旧数据
     * @param newItem 新数据
     * @return 有效更新结果,无更新时返回null
     */
    public static ContentValues getUpdateValues(RoomItem oldItem, RoomItem newItem) {
        // Compares every column without forcing, so only real differences come back, or null when
        // there are none.
        UpdateValues result =  getUpdateValues(oldItem, newItem, FIELD_ALL, false);
        return result.values;
    }

    /**
     * 将数据源的内容序列化到ContentValues中
     *
     * @param item 数据源
     * @return 序列化结果
     */
    static public ContentValues getContentValues(RoomItem item) {
        // Writes all seven columns for a full-row insert; _id is left to the table's
        // autoincrement, and a null item gives null.
        ContentValues values = null;
        if (item != null) {
            values = new ContentValues();
            values.put(Table.ROOM_ID, item.roomId);
            values.put(Table.ROOM_NICK_NAME, item.nickName);
            values.put(Table.ROOM_TYPE, item.roomType.type);
            values.put(Table.IS_DEFAULT, item.isDefault ? 1 : 0);
            values.put(Table.DEVICE_ID_LIST, RoomItem.getIDsString(item.deviceIdList));
            values.put(Table.BACKGROUND, item.background);
            values.put(Table.CREATE_TIME, item.createTime);
        }
        return values;
    }

    /**
     * Runs the operation for a token; the cookie's type depends on the token (room list, RoomItem,
     * Integer, id list or UpdateParam), and an unknown token gives a null result.
     */
    @Override
    protected OperateResult customInBackground(int token, Object cookie) {
        OperateResult ret = null;
        switch (token) {
            case TOKEN_QUERY_LIST:
                ret = queryListBackground();
                break;
            case TOKEN_MERGE_LIST:
                // The cache is loaded first so the diff is against current table contents; after a
                // committed write it is invalidated and reloaded so it holds the new rows.
                ensureCacheValidBackground();
                ret = mergeListBackground((List<RoomItem>)cookie);
                if (ret.dataChanged) {
                    mCacheValid = false;
                    ensureCacheValidBackground();
                }
                break;
            case TOKEN_INSERT_ITEM:
                ret = insertItemBackground((RoomItem)cookie);
                break;
            case TOKEN_DELETE_ITEM:
                ret = deleteItemBackground((Integer)cookie);
                break;
            case TOKEN_DELETE_ITEMS:
                ret = deleteItemsBackground((List<Integer>)cookie);
                break;
            case TOKEN_UPDATE_ITEM:
                UpdateParam param =  (UpdateParam)(cookie);
                ret = updateItemBackground(param.value, param.roomId);
                break;
            case TOKEN_QUERY_ITEM:
                ret = queryItemBackground((Integer)(cookie));
                break;
            case TOKEN_QUERY_ROOMS_AND_DEVICES:
                ret = queryRoomAndDeviceBackground();
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Works in two phases: under the cache lock it collects rooms to delete, rows to insert and
     * per-id changed columns; the writes then run outside the lock. Example: cache {1,2,3}, list
     * {2,3,4} where room 3 has a new name gives delete 1, update 3 with its name, insert 4, and
     * dataChanged true.
     */
    private OperateResult mergeListBackground(List<RoomItem> lst) {
        OperateResult ret = new OperateResult();
        ArrayList<RoomItem> delLst = null;
        List<ContentValues> addLst = null;
        HashMap<Integer, ContentValues> updateMap = null;
        synchronized (mCacheItems) {
            Iterator<Map.Entry<Integer, RoomItem>> it = mCacheItems.entrySet().iterator();
            while (it.hasNext()) {
                RoomItem item = it.next().getValue();
                boolean isDelete = true;
                if (lst != null) {
                    // Linear search of the incoming list for each cached id; a room absent from it
                    // is marked for deletion.
                    for (RoomItem index : lst) {
                        if (item.roomId == index.roomId) {
                            isDelete = false;
                            break;
                        }
                    }
                }
                if (isDelete) {
                    if (delLst == null) {
                        delLst = new ArrayList<RoomItem>();
                    }
                    delLst.add(item);
                    ret.dataChanged = true;
                }
            }
            if (lst != null) {
                for (RoomItem item : lst) {
                    // Ids not yet cached become inserts; cached ones are diffed column by column.
                    RoomItem oldItem = mCacheItems.get(item.roomId);
                    if (oldItem == null) {
                        if (addLst == null) {
                            addLst = new ArrayList<ContentValues>();
                        }
                        ContentValues value = getContentValues(item);
                        addLst.add(value);
                        ret.dataChanged = true;
                    } else {
                        ContentValues values = getUpdateValues(oldItem, item);
                        // Rooms with no differing column produce nothing and do not set
                        // dataChanged.
                        if (values != null && values.size() > 0) {
                            if (updateMap == null) {
                                updateMap = new HashMap<Integer, ContentValues>();
                            }
                            updateMap.put(item.roomId, values);
                            ret.dataChanged = true;
                        }
                    }
                }
            }
            // Starts as success; any write step below that throws clears it.
            ret.ok = true;
        }

        // With no changes the database is never opened, and the result is ok true with dataChanged
        // false.
        if (ret.dataChanged) {
            SQLiteDatabase  db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                if (delLst != null) {
                    try {
                        // Builds a quoted id list and trims it. For ids 5 and 7 the builder holds
                        // "'5', '7', " (length 10); replace(8, 9, "") removes the last comma,
                        // leaving "'5', '7' " for the IN clause.
                        StringBuilder sb = new StringBuilder();
                        for (RoomItem delItem : delLst) {
                            sb.append("'"+ delItem.roomId+"', ");
                        }
                        int pos = sb.length();
                        sb.replace(pos - 2, pos - 1, "");
                        String sql = String.format("DELETE FROM %s WHERE %s In (%s);",
                                                    mTableName,
                                                    Table.ROOM_ID,
                                                    sb.toString());
                        // Each write step has its own try, so a failed delete still lets the
                        // inserts and updates run, but the transaction is then not marked
                        // successful and all of them roll back together.
                        db.execSQL(sql);
                    }  catch (Exception e) {
                        e.printStackTrace();
                        ret.ok = false;
                    }
                }
                if (addLst != null) {
                    try {
                        for (ContentValues value : addLst) {
                            db.insert(mTableName, null, value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret.ok = false;
                    }
                }
                if (updateMap != null) {
                    try {
                        for (Map.Entry<Integer, ContentValues> entry : updateMap.entrySet()) {
                            String where = String.format("%s=?", Table.ROOM_ID);
                            String[] params = new String[] { String.valueOf(entry.getKey()) };
                            db.update(mTableName, entry.getValue(), where, params);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret.ok = false;
                    }
                }
                // Committed only when every step succeeded.
                if (ret.ok) {
                    db.setTransactionSuccessful();
                }
            } finally {
                try {
                    // dataChanged now reports whether anything was committed, so a rolled-back
                    // merge reports no change and customInBackground skips the second reload.
                    ret.dataChanged = ret.ok;
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    ret.dataChanged = false;
                } finally {
                    // The database is closed after every operation in this class, and each
                    // operation fetches it again from mOpenHelper.
                    db.close();
                }
            }
        }
        return ret;
    }

    /**
     * Does nothing while the cache is valid; otherwise it fills the cache the same way
     * startQueryList's callback does, but without notifying anyone.
     */
    private void ensureCacheValidBackground() {
        if (!mCacheValid) {
            OperateResult result = queryListBackground();
            List<RoomItem> lst = (List<RoomItem>)result.object;
            synchronized (mCacheItems) {
                mCacheItems.clear();
                if (!Utils.isEmpty(lst)) {
                    for (RoomItem item : lst) {
                        mCacheItems.put(item.roomId, item);
                    }
                }
                mCacheValid = true;
            }
        }
    }

    /**
     * The insert runs in its own transaction and counts as done only when insert returns a row id
     * rather than -1.
     */
    private OperateResult insertItemBackground(RoomItem item) {
        OperateResult ret = new OperateResult();
        if (item != null) {
            SQLiteDatabase  db = mOpenHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                ContentValues values = getContentValues(item);
                ret.ok = (db.insert(mTableName, null, values) != -1);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Commits only after a successful insert; an exception or -1 leaves the
                    // transaction to roll back.
                    if (ret.ok) {
                        db.setTransactionSuccessful();
                    }
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.close();
                }
            }
        }
        return ret;
    }

    private OperateResult deleteItemBackground(int roomId) {
        OperateResult ret = new OperateResult();
        // Ids of zero or less return ok false without opening the database.
        if (roomId > 0) {
            SQLiteDatabase  db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // The quoted id still matches, because the column's INTEGER affinity converts the
                // text operand before comparing.
                String sql = String.format("DELETE FROM %s WHERE %s='%s';", mTableName, Table.ROOM_ID, roomId);
                db.execSQL(sql);
                // Success means no exception, even when no row had this id.
                ret.ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (ret.ok) {
                        db.setTransactionSuccessful();
                    }
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.close();
                }
            }
        }
        return ret;
    }

    private OperateResult deleteItemsBackground(List<Integer> roomIds) {
        OperateResult ret = new OperateResult();
        // A null or empty list returns ok false without opening the database.
        if (!Utils.isEmpty(roomIds)) {
            SQLiteDatabase  db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // The id list is built and trimmed the same way as in mergeListBackground.
                StringBuilder sb = new StringBuilder();
                for (Integer id : roomIds) {
                    sb.append("'"+ id+"', ");
                }
                int pos = sb.length();
                sb.replace(pos - 2, pos - 1, "");
                String sql = String.format("DELETE FROM %s WHERE %s In (%s);",
                                            mTableName,
                                            Table.ROOM_ID,
                                            sb.toString());
                db.execSQL(sql);
                ret.ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (ret.ok) {
                        db.setTransactionSuccessful();
                    }
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.close();
                }
            }
        }
        return ret;
    }

    /**
     * The left join yields one row per room and device pair, and one row with null device columns
     * for a room without devices; those rows are folded into one RoomInfo per room.
     */
    private OperateResult queryRoomAndDeviceBackground() {
        OperateResult ret = new OperateResult();
        SQLiteDatabase  db = mOpenHelper.getReadableDatabase();
        try {
            String sql = "select *, room.room_id from room " +
                         "left join device on room.room_id = device.room_id " +
                         "order by room.create_time DESC;";
            // Rows come newest room first, but the TreeMap below orders its keys by ascending room
            // id, so iterating the result follows room id, not creation time.
            Cursor cursor = db.rawQuery(sql, null);
            TreeMap<Integer, RoomInfo>    map = null;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (map == null) {
                        map = new TreeMap<Integer, RoomInfo>();
                    }
                    RoomItem roomItem = createFromCursor(cursor);
                    DeviceItem deviceItem = DeviceTable.createFromCursor(cursor);

                    // The second and later rows of a room add their device to the RoomInfo made
                    // from that room's first row.
                    if (map.containsKey(roomItem.roomId)) {
                        RoomInfo roomInfo = map.get(roomItem.roomId);
                        roomInfo.deviceItemList.add(deviceItem);
                    } else {
                        ArrayList<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
                        // A null device from the first row is left out, so a room without devices
                        // gets an empty list.
                        if (deviceItem != null) {
                            deviceItems.add(deviceItem);
                        }
                        RoomInfo roomInfo  =  new RoomInfo(roomItem, deviceItems);
                        map.put(roomItem.roomId, roomInfo);
                    }
                }
                cursor.close();
            }
            // Null when the join returned no rows.
            ret.object = map;
            ret.ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return ret;
    }

    private OperateResult queryListBackground() {
        OperateResult   ret = new OperateResult();
        SQLiteDatabase  db = mOpenHelper.getReadableDatabase();
        try {
            // Uses DEFAULT_SORT_ORDER, so rooms come back oldest first.
            String sql = String.format("select * from %s ORDER BY %s;", mTableName, Table.DEFAULT_SORT_ORDER);
            Cursor cursor = db.rawQuery(sql, null);
            List<RoomItem>    lst = null;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (lst == null) {
                        lst = new ArrayList<RoomItem>();
                    }
                    lst.add(createFromCursor(cursor));
                }
                cursor.close();
            }
            // The list is null, not empty, when the table has no rows; callers check it with
            // Utils.isEmpty.
            ret.object = lst;
            ret.ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return ret;
    }

    private OperateResult queryItemBackground(int roomId) {
        OperateResult   ret = new OperateResult();
        SQLiteDatabase  db = mOpenHelper.getReadableDatabase();
        try {
            // The id goes straight into the SQL as an integer; only the first matching row is
            // read.
            String sql = String.format("select * from %s WHERE %s = %d ORDER BY %s;", mTableName, Table.ROOM_ID, roomId, Table.DEFAULT_SORT_ORDER);
            Cursor cursor = db.rawQuery(sql, null);
            RoomItem item = null;
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    item = createFromCursor(cursor);
                }
                cursor.close();
            }
            // A missing room gives a null object with ok still true, so callers test the object,
            // not ok.
            ret.object = item;
            ret.ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return ret;
    }

    private OperateResult updateItemBackground(ContentValues value, int roomId) {
        OperateResult ret = new OperateResult();
        if (value != null) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                String where = String.format("%s=?", Table.ROOM_ID);
                String[] params = new String[] { String.valueOf(roomId) };
                // number holds the count of rows the update changed, which is zero when no row has
                // this id.
                ret.number = db.update(mTableName, value, where, params);
                ret.ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ret.ok) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
                db.close();
            }
        }
        return ret;
    }

    /**
     * Columns are located by name, so this also works on the wider rows of the room and device
     * join.
     */
    public static RoomItem createFromCursor(Cursor cursor) {
        RoomItem item = new RoomItem();
        item.roomId = cursor.getInt(cursor.getColumnIndex(Table.ROOM_ID));
        item.roomType = new RoomType(cursor.getInt(cursor.getColumnIndex(Table.ROOM_TYPE)));
        item.nickName = cursor.getString(cursor.getColumnIndex(Table.ROOM_NICK_NAME));
        item.isDefault = (cursor.getInt(cursor.getColumnIndex(Table.IS_DEFAULT)) == 1);
        String devList = cursor.getString(cursor.getColumnIndex(Table.DEVICE_ID_LIST));
        // Parsed ids are appended to the list the new RoomItem already holds.
        item.deviceIdList.addAll(RoomItem.getIDsArray(devList));
        item.background = cursor.getString(cursor.getColumnIndex(Table.BACKGROUND));
        item.createTime = cursor.getLong(cursor.getColumnIndex(Table.CREATE_TIME));
        return item;
    }

    /**
     * 获得当前用户的房间列表数据库操作对象
     * @return 房间列表数据库操作对象
     */
    static public RoomTable getCurrInstance() {
        // Opens the database of the currently logged-in user before fetching its room table, so
        // the result follows whichever user is current at call time.
        UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());
        return (RoomTable)(UserDatabase.getCurrTable(RoomTable.TABLE_NAME));
    }

    /**
     * An upgrade drops the table with all its rows and recreates it empty; the in-memory cache is
     * not touched here.
     */
    public static void upgradeTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            RoomTable.createTable(db);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the room table.
     * @param db The database.
     */
    public static void createTable(SQLiteDatabase db) {
        // room_id is unique with ON CONFLICT ROLLBACK, so inserting a duplicate id is a conflict;
        // _id is an autoincrement key this class never writes, and the text columns default to
        // empty strings.
        StringBuilder   sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE_NAME);
        sb.append('(');
        sb.append("_id");                       sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(Table.ROOM_ID);               sb.append(" INTEGER DEFAULT 0 UNIQUE ON CONFLICT ROLLBACK,");
        sb.append(Table.ROOM_TYPE);             sb.append(" INTEGER NOT NULL,");
        sb.append(Table.ROOM_NICK_NAME);        sb.append(" TEXT DEFAULT \"\",");
        sb.append(Table.BACKGROUND);            sb.append(" TEXT DEFAULT \"\",");
        sb.append(Table.IS_DEFAULT);            sb.append(" INTEGER DEFAULT 0,");
        sb.append(Table.DEVICE_ID_LIST);        sb.append(" TEXT DEFAULT \"\",");
        sb.append(Table.CREATE_TIME);           sb.append(" INTEGER DEFAULT 0 ");
        sb.append(")");
        try {
            db.execSQL(sb.toString());
        } catch (SQLiteDoneException e) {
            e.printStackTrace();
        }
    }

    /**
     * Column names shared by the SQL text, the ContentValues keys and the cursor lookups, so
     * renaming one changes all three.
     */
    public static final class Table implements BaseColumn {
        public static final String ROOM_ID             = "room_id";            //房间id
        public static final String ROOM_TYPE           = "room_type";          //房间类型
        public static final String ROOM_NICK_NAME      = "room_nick_name";     //房间名称
        public static final String IS_DEFAULT          = "is_default_room";    //是否是默认房间
        public static final String DEVICE_ID_LIST       = "device_id_list";         //房间设备id列表
        public static final String BACKGROUND      = "background";    //房间背景
        public static final String CREATE_TIME     = "create_time";    //房间创建时间

        /**
         * Passed into ORDER BY clauses, giving oldest rooms first.
         */
        public static final String DEFAULT_SORT_ORDER = CREATE_TIME + " ASC";
    }


    /**
     * Lets the update values and the target room id travel together as the single cookie.
     */
    static class UpdateParam {
        public ContentValues value;
        public int           roomId;
        public Bitmap bm;

        public UpdateParam(ContentValues v, int id) {
            value = v;
            roomId = id;
        }
    }

    /**
     * field is the mask of columns placed in values; field 0 with values null means there is
     * nothing to write.
     */
    static class UpdateValues {
        public ContentValues values = null;
        public int          field  = 0;
    }

    public interface OnQueryRoomListener {
        public void onResult(RoomItem item);
    }

    public interface OnQueryRoomsAndDevicesListener {
        public void onResult(Map<Integer, RoomInfo> rooms);
    }

    public interface OnQueryListListener {
        public void onResult(List<RoomItem> items);
    }

    /**
     * field is the mask actually written, and 0 when nothing needed updating.
     */
    public interface OnUpdateRoomListener {
        public void onResult(boolean ok, int field);
    }

    /**
     * changed is true only when the merge committed at least one write.
     */
    public interface OnMergeListListener {
        public void onResult(boolean changed);
    }

    public interface OnUpdateListListener {
        public void onResult(boolean ok);
    }

    public interface OnDeleteListListener {
        public void onResult(boolean ok);
    }

    public interface OnDeleteAllListListener {
        public void onResult(boolean ok);
    }

    /**
     * ok reports whether the background database write succeeded.
     */
    public interface OnUpdateListener {
        public void onResult(boolean ok);
    }
}
