/*
 * Stores one cover-image record per device id in a per-user SQLite table and mirrors those rows in
 * an in-memory map keyed by device id. Each public start method passes a token and a cookie to
 * innerCustom, and customInBackground picks the worker for that token. The worker returns an
 * OperateResult, which reaches the listener given to innerCustom; that listener updates the map or
 * the validity flag and then calls the caller's listener. A merge first makes sure the map
 * reflects the table, then compares the incoming list with it to decide the deletes, inserts and
 * updates, which are written in one transaction.
 */
package com.cydedex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.data.ImageItem;
import com.cydedex.manager.UserManager;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//设备 封面图 存储表
public class ImageTable extends BaseTable
{
    public static final String       TABLE_NAME = "image";

    /**
     * Bit flags for getUpdateValues: a caller picks the columns to compare by OR-ing them, and the
     * result reports the columns that differed.
     */
    public static final int          FIELD_IMG_URL = (1 << 0);
    public static final int          FIELD_EXPAND = (1 << 15);

    /**
     * Every bit is set in -1, so this selects every field flag.
     */
    public static final int          FIELD_ALL = -1;

    /**
     * Tokens passed to innerCustom and switched on in customInBackground to choose the worker
     * method.
     */
    private static final int         TOKEN_QUERY_LIST = 1;
    private static final int         TOKEN_MERGE_LIST = 2;
    private static final int         TOKEN_INSERT_ITEM = 3;
    private static final int         TOKEN_DELETE_ITEM = 4;

    /**
     * Becomes true once the map has been filled from a full table read. A merge that changes data
     * clears it, so the next merge reloads the map before comparing against it.
     */
    private boolean                  mCacheValid = false;
    /**
     * Guarded by its own monitor in every read and write shown here. mCacheValid is read in
     * ensureCacheValidBackground outside this lock.
     */
    private HashMap<String, ImageItem> mImageCache = new HashMap<>();

    protected ImageTable(SQLiteOpenHelper openHelper)
    {
        super(openHelper, TABLE_NAME);
    }

    /**
     * Calls UserDatabase.openDatabase for the current user's id before fetching the table
     * registered under TABLE_NAME.
     */
    public static ImageTable getCurrInstance()
    {
        UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());
        return (ImageTable)UserDatabase.getCurrTable(TABLE_NAME);
    }

    /**
     * Reads only the map and never loads it, so it returns null until a query or merge has filled
     * it. It also returns null for an empty id or an unknown device. A hit is returned as
     * item.copy(), not as the cached instance.
     */
    public ImageItem getImage(String devId)
    {
        ImageItem ret = null;
        synchronized(mImageCache)
        {
            if (!TextUtils.isEmpty(devId))
            {
                ret = mImageCache.get(devId);
                if (ret != null)
                {
                    return (ImageItem)ret.copy();
                }
            }
        }
        return ret;
    }

    //数据库中查询所有
    public void startQueryList(final OnQueryListListener listener)
    {
        // The query callback replaces the whole map with the rows read and marks it valid. An
        // empty table gives a null list, which leaves the map empty, and the caller's listener
        // receives that null.
        innerCustom(TOKEN_QUERY_LIST, null, new OnOperateListener() {
                @Override
                public void onResult(OperateResult result) {
                    List<ImageItem> lst = (List<ImageItem>)result.object;
                    synchronized (mImageCache)
                    {
                        mImageCache.clear();
                        if (!Utils.isEmpty(lst))
                        {
                            for (ImageItem item : lst)
                            {
                                mImageCache.put(item.devId(), item);
                            }
                        }
                        mCacheValid = true;
                    }
                    if (listener != null)
                    {
                        listener.onResult(lst);
                    }
                }
            });
    }

    public void startMergeList(List<ImageItem> lst, final OnMergeListListener listener)
    {
        innerCustom(TOKEN_MERGE_LIST, lst, new OnOperateListener() {
                @Override
                public void onResult(OperateResult result) {
                    // The merge writes to the table but does not touch the map, so a successful
                    // change marks the map stale instead of patching it.
                    if (result.dataChanged)
                    {
                        mCacheValid = false;
                    }

                    if (listener != null)
                    {
                        listener.onResult(result.dataChanged);
                    }
                }
            });
    }

    public void startInsert(ImageItem item, final OnUpdateListener listener)
    {
        // The item is copied once when the call is made. That copy is what gets written and what
        // is put into the map, so later edits to the caller's object affect neither.
        final ImageItem it = (item != null)? (ImageItem)item.copy() : null;
        innerCustom(TOKEN_INSERT_ITEM, it, new OnOperateListener() {
                @Override
                public void onResult(OperateResult result) {
                    synchronized (mImageCache) {
                        // The map changes only when the insert succeeded, so the map never gains a
                        // row that the table rejected.
                        if (result.ok && it != null)
                        {
                            mImageCache.put(it.devId(), it);
                        }
                    }

                    if (listener != null)
                    {
                        listener.onResult(result.ok);
                    }
                }
            });
    }

    public void startDelete(final String devId, final OnUpdateListener listener)
    {
        innerCustom(TOKEN_DELETE_ITEM, devId, new OnOperateListener() {
                @Override
                public void onResult(OperateResult result) {
                    synchronized (mImageCache) {
                        // The entry is removed only on success. ok is true even when no row
                        // matched, and in that case the map has no such key either.
                        if (result.ok && mImageCache.containsKey(devId))
                        {
                            mImageCache.remove(devId);
                        }
                    }
                    if (listener != null)
                    {
                        listener.onResult(result.ok);
                    }
                }
            });
    }

    @Override
    protected OperateResult customInBackground(int token, Object cookie)
    {
        OperateResult ret = null;
        switch(token)
        {
            case TOKEN_QUERY_LIST:
                ret = queryListBackground();
                break;
            case TOKEN_MERGE_LIST:
                // mergeListBackground compares against the map, so the map has to be loaded first.
                // Otherwise every incoming item would look new and every stored row would be
                // missed.
                ensureCacheValidBackground();
                ret = mergeListBackground((List<ImageItem>)cookie);
                break;
            case TOKEN_INSERT_ITEM:
                ret = insertItemBackground((ImageItem)cookie);
                break;
            case TOKEN_DELETE_ITEM:
                ret = deleteItemBackground((String)cookie);
                break;
        }
        return ret;
    }

    /**
     * Repeats the refill done in the query callback, but inside the worker, so a merge sees the
     * table's rows without a separate query call. If the read fails, the result list is null and
     * the map ends up empty but marked valid.
     */
    private void ensureCacheValidBackground()
    {
        if (!mCacheValid)
        {
            OperateResult result = queryListBackground();
            List<ImageItem> lst = (List<ImageItem>)result.object;
            synchronized (mImageCache)
            {
                mImageCache.clear();
                if (!Utils.isEmpty(lst))
                {
                    for (ImageItem item : lst)
                    {
                        mImageCache.put(item.devId(), item);
                    }
                }
                mCacheValid = true;
            }
        }
    }

    /**
     * Reads every row into ImageItems with createFromCursor. The list stays null when there are no
     * rows. ok stays false if an exception is thrown, and the database is closed in every case.
     */
    private OperateResult queryListBackground()
    {
        OperateResult ret = new OperateResult();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        try
        {
            String sql = String.format("select * from %s;", mTableName);
            Cursor cursor = db.rawQuery(sql, null);
            List<ImageItem> list = null;
            if (cursor != null)
            {
                while(cursor.moveToNext())
                {
                    if (list == null) list = new ArrayList<>();
                    list.add(createFromCursor(cursor));
                }
                cursor.close();
            }
            ret.object = list;
            ret.ok = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.close();
        }
        return ret;
    }

    /**
     * Works out three sets while holding the map lock. Cached items missing from lst are deleted,
     * items in lst missing from the cache are inserted, and items in both that differ are updated.
     * For example, with the cache holding {A, B} and lst holding {B', C}, A is deleted, C is
     * inserted, and B is updated only when getUpdateValues(B, B') returns values.
     */
    private OperateResult mergeListBackground(List<ImageItem> lst)
    {
        OperateResult ret = new OperateResult();
        ArrayList<ImageItem> delLst = null;
        ArrayList<ContentValues> addLst = null;
        HashMap<String, ContentValues> updateMap = null;
        synchronized(mImageCache)
        {
            for (ImageItem item : mImageCache.values())
            {
                boolean isDelete = true;
                // A null lst keeps isDelete true for every cached item, so a merge with a null
                // list deletes every stored row.
                if (lst != null)
                {
                    for (ImageItem index : lst)
                    {
                        if (item.devId().equals(index.devId()))
                        {
                            isDelete = false;
                            break;
                        }
                    }
                }

                if (isDelete)
                {
                    if (delLst == null) delLst = new ArrayList<>();
                    delLst.add(item);
                    ret.dataChanged = true;
                }
            }

            if (lst != null)
            {
                for(ImageItem index : lst)
                {
                    ImageItem oldItem = mImageCache.get(index.devId());
                    if (oldItem == null)
                    {
                        if (addLst == null) addLst = new ArrayList<>();
                        ContentValues value = getContentValues(index);
                        addLst.add(value);
                        ret.dataChanged = true;
                    }
                    else
                    {
                        ContentValues values = getUpdateValues(oldItem, index);
                        if (values != null)
                        {
                            if (updateMap == null) updateMap = new HashMap<>();
                            updateMap.put(index.devId(), values);
                            ret.dataChanged = true;
                        }
                    }
                }
            }

            // ok is set while computing the diff. The write phase below can only clear it.
            ret.ok = true;
        }

        if (ret.dataChanged)
        {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Deletes, inserts and updates share one transaction, which commits only when every
            // step left ok true. Any failed step rolls back the whole merge.
            db.beginTransaction();
            try
            {
                if (delLst != null)
                {
                    try
                    {
                        // one bound placeholder per removed device id
                        StringBuilder sb = new StringBuilder();
                        Object[] delArgs = new Object[delLst.size()];
                        for (int i = 0; i < delLst.size(); i++)
                        {
                            sb.append("?, ");
                            delArgs[i] = delLst.get(i).devId();
                        }
                        int strLen = sb.length();
                        // Removes only the comma from the trailing ", ". Two ids give "?, ?, ",
                        // which becomes "?, ? ". The IN list then has exactly one placeholder per
                        // bound id, and the leftover space does no harm.
                        sb.replace(strLen - 2, strLen - 1, "");
                        String sql = String.format("DELETE FROM %s WHERE %s In (%s);", mTableName, Table.DEVICE_ID, sb.toString());
                        db.execSQL(sql, delArgs);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        ret.ok = false;
                    }
                }

                if (addLst != null)
                {
                    try
                    {
                        for (ContentValues values : addLst)
                        {
                            // insert returns -1 on failure rather than throwing. A duplicate
                            // dev_id, for example, breaks the UNIQUE column constraint.
                            if (db.insert(mTableName, null, values) == -1) ret.ok = false;
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        ret.ok = false;
                    }
                }

                if (updateMap != null)
                {
                    try
                    {
                        for(Map.Entry<String, ContentValues> entry : updateMap.entrySet())
                        {
                            String selection = String.format("%s=?", Table.DEVICE_ID);
                            // The number of rows affected is not checked, so an update that
                            // matches no row still leaves ok true.
                            db.update(mTableName, entry.getValue(), selection, new String[]{ entry.getKey() });
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        ret.ok = false;
                    }
                }

                if (ret.ok) db.setTransactionSuccessful();
            }
            finally
            {
                try
                {
                    // A merge whose writes failed reports no change, so its callback keeps the map
                    // marked valid. If endTransaction throws, the flag is cleared as well.
                    ret.dataChanged = ret.ok;
                    db.endTransaction();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    ret.dataChanged = false;
                }
                finally
                {
                    db.close();
                }
            }
        }
        return ret;
    }

    /**
     * A null item does no database work and returns ok false. When item is not null,
     * getContentValues always returns values.
     */
    private OperateResult insertItemBackground(ImageItem item)
    {
        OperateResult ret = new OperateResult();
        if (item != null)
        {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            try
            {
                // beginTransaction is inside the try here, so if it throws, the finally block
                // still runs endTransaction and close.
                db.beginTransaction();
                ContentValues value = getContentValues(item);
                ret.ok = (db.insert(mTableName, null, value) != -1);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (ret.ok) db.setTransactionSuccessful();
                    db.endTransaction();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    db.close();
                }
            }
        }
        return ret;
    }

    private OperateResult deleteItemBackground(String devId)
    {
        OperateResult ret = new OperateResult();
        if (!TextUtils.isEmpty(devId))
        {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try
            {
                String sql = String.format("DELETE FROM %s WHERE %s=?;", mTableName, Table.DEVICE_ID);
                db.execSQL(sql, new Object[]{ devId });
                // ok is set once execSQL returns, whether or not any row had that device id.
                ret.ok = true;

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (ret.ok) db.setTransactionSuccessful();
                    db.endTransaction();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    db.close();
                }
            }
        }
        return ret;
    }

    /**
     * Compares every field flag. Returns null when nothing differs, and the merge treats null as
     * meaning no update is needed.
     */
    public static ContentValues getUpdateValues(ImageItem oldItem, ImageItem newItem)
    {
        UpdateValues result = getUpdateValues(oldItem, newItem, FIELD_ALL);
        return result.values;
    }

    public static UpdateValues getUpdateValues(ImageItem oldItem, ImageItem newItem, int field)
    {
        UpdateValues ret = new UpdateValues();
        // Values are built only when both items exist, at least one flag is requested, and
        // oldItem.equals(newItem) returns true. Otherwise the result is empty, with values null
        // and field 0.
        if (newItem != null && oldItem != null && field != 0 && oldItem.equals(newItem))
        {
            ContentValues values = new ContentValues();
            if ((field & FIELD_IMG_URL) != 0)
            {
                if (!Utils.isEquals(newItem.image_url, oldItem.image_url))
                {
                    values.put(Table.IMAGE_URL, newItem.image_url);
                    ret.field |= FIELD_IMG_URL;
                }
            }

            if ((field & FIELD_EXPAND) != 0)
            {
                String newValue = newItem.expandToString();
                // newValue is the receiver of equals, so expandToString on the new item must not
                // return null here.
                if (!newValue.equals(oldItem.expandToString()))
                {
                    values.put(Table.EXPAND, newValue);
                    ret.field |= FIELD_EXPAND;
                }
            }
            // values stays null unless at least one requested column differed. With field =
            // FIELD_IMG_URL and equal image_url strings, for example, ret.field is 0 and values is
            // null.
            if (ret.field != 0) ret.values = values;
        }
        return ret;
    }

    /**
     * Builds the full column set used for inserts, including the key column. Returns null for a
     * null item.
     */
    public static ContentValues getContentValues(ImageItem item)
    {
        ContentValues values = null;
        if (item != null)
        {
            values = new ContentValues();
            values.put(Table.DEVICE_ID, item.devId());
            values.put(Table.IMAGE_URL, item.image_url);
            values.put(Table.EXPAND, item.expandToString());
        }
        return values;
    }

    /**
     * The dev_id column is stored into physical_id, while getContentValues reads the key through
     * devId(). The expand column text is handed to expandFromString.
     */
    public static ImageItem createFromCursor(Cursor cursor)
    {
        ImageItem ret = new ImageItem();
        ret.physical_id = cursor.getString(cursor.getColumnIndex(Table.DEVICE_ID));
        ret.image_url = cursor.getString(cursor.getColumnIndex(Table.IMAGE_URL));
        ret.expandFromString(cursor.getString(cursor.getColumnIndex(Table.EXPAND)));
        return ret;
    }

    public static void createTable(SQLiteDatabase db)
    {
        try
        {
            // dev_id is unique with ROLLBACK conflict resolution, so a second row for the same
            // device fails its insert. New rows default image_url to the text [] and expand to an
            // empty string.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + Table.DEVICE_ID + " TEXT NOT NULL UNIQUE ON CONFLICT ROLLBACK,"
                        + Table.IMAGE_URL + " TEXT DEFAULT \"[]\","
                        + Table.EXPAND + " TEXT DEFAULT \"\" )");
        }
        catch(SQLiteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Upgrading drops the table with all its rows and recreates it empty, so no data carries over.
     */
    public static void upgradeTable(SQLiteDatabase db)
    {
        try
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            createTable(db);
        }
        catch(SQLiteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Result of the three-argument getUpdateValues: field holds the flags of the columns that
     * differed, and values holds only those columns, or null when field is 0.
     */
    static class UpdateValues
    {
        public ContentValues         values = null;
        public int                   field = 0;
    }

    public static final class Table implements BaseColumn
    {
        /**
         * Column names shared by the schema, the cursor reads, and every selection in this class.
         */
        public static final String   DEVICE_ID = "dev_id";      // 设备id
        public static final String   IMAGE_URL = "image_url";
        public static final String   EXPAND = "expand";
    }

    public interface OnQueryListListener
    {
        void onResult(List<ImageItem> list);
    }

    public interface OnMergeListListener
    {
        void onResult(boolean dataChanged);
    }

    public interface OnUpdateImageListener
    {
        void onResult(boolean ok, int field);
    }

    public interface OnUpdateListener
    {
        void onResult(boolean ok);
    }
}
