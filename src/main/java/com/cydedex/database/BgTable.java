/*
 * Stores background settings for the current user in the bgtable SQLite table and writes the
 * matching picture files. Each public start method hands a token and item to innerCustom with a
 * listener, and customInBackground routes that token to one private worker whose OperateResult is
 * unwrapped for the caller's callback. Rows are looked up and updated by display type plus target
 * id but deleted by bg_path. Saving is an upsert: the insert worker first queries for an existing
 * row and switches to update when one is found. Each worker that touches the database opens its
 * own handle and closes it before returning.
 */
package com.cydedex.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.data.BgItem;
import com.cydedex.manager.UserManager;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.ImageCompressUitls;
import com.cydedex.support.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 背景Table管理
 */
@SuppressLint("DefaultLocale")
public class BgTable extends BaseTable {
    
	/**
	 * Column names shared by the schema in createTable, getContentValues, createFromCursor and the
	 * where clauses, so those four stay in step.
	 */
	public final static class Table implements BaseColumn
    {
        public static final String DISPLAY_TYPE = "display_type";
        
        public static final String TARGET_ID = "target_id";
        
        public static final String BG_TYPE = "bg_type";
        
        public static final String BG_PATH = "bg_path";
    }

    public static final String TABLE_NAME = "bgtable";
    
    /**
     * Tokens pick the worker in customInBackground; an unknown token yields a null result, which
     * every listener wrapper below ignores.
     */
    public static final int TOKEN_INSERT = 0;
    public static final int TOKEN_DELETE = 1;
    public static final int TOKEN_QUERY_ITEM = 2;
    public static final int TOKEN_QUERYS = 3;
    public static final int TOKEN_UPDATE_ITEM = 4;
    
    /**
     * Opens the database for the current user id before the lookup, so the returned table belongs
     * to whoever is signed in now; the cast assumes a BgTable is registered under this name.
     */
    public static BgTable getCurrInstance() {
        UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());
        return (BgTable)UserDatabase.getCurrTable(BgTable.TABLE_NAME);
    }

    protected BgTable(SQLiteOpenHelper openhelper) {
        super(openhelper, TABLE_NAME);
    }
    
    /**
     * 背景对象操作完成的回调接口
     */
    public interface OnCommonListener {
        public void onResult(boolean ok, BgItem item);
    }
    
    /**
     * 启动保存对象的线程.
     * 
     * @param item 要保存的背景对象
     * @param l 保存完成后的回调对象 {@link #OnCommonListener}
     */
    public void startSaveItem(final BgItem item, final OnCommonListener l) {
        // The callback fires only when both listener and result are non-null; when the save turns
        // into an update, the item delivered is the caller's own object.
        innerCustom(TOKEN_INSERT, item, new OnOperateListener() {
            @Override
            public void onResult(OperateResult result) {
                if (l != null && result != null) {
                    l.onResult(result.ok, (BgItem) result.object);
                }
            }
        });
    }
    
    /**
     * background查询list的接口 
     */
    public interface OnQueryListListener {
        public void onResult(List<BgItem> list);
    }
    
    /**
     * 启动背景查询的线程.
     * 
     * @param l 对象列表查询完成时回调 {@link #OnQueryListListener}
     */
    public void startQueryList(final OnQueryListListener l) {
        // The list can be null rather than empty when the table has no rows, because
        // queryAllInBackground creates it only on the first row.
        innerCustom(TOKEN_QUERYS, null, new OnOperateListener() {
            @Override
            public void onResult(OperateResult result) {
                if (l != null && result != null) {
                    l.onResult((List<BgItem>) result.object);
                }
            }
        });
    }
    
    /**
     * 启动背景查询的线程.
     * 
     * @param item 要查询的背景对象
     * @param l 查询完成后的回调 {@link #OnCommonListener}
     */
    public void startQueryItem(BgItem item, final OnCommonListener l) {
        // The delivered item is a new object built from the first matching row, or null when
        // nothing matched while ok stays true; ok is false only if the query threw.
        innerCustom(TOKEN_QUERY_ITEM, item, new OnOperateListener() {
            @Override
            public void onResult(OperateResult result) {
                if (l != null && result != null) {
                    l.onResult(result.ok, (BgItem) result.object);
                }
            }
        });
    }
    
    /**
     * 启动删除背景对象线程.
     * 
     * @param item 要删除的背景对象
     * @param l 删除完成后的回调 {@link #OnCommonListener}
     */
    public void startDeleteItem(BgItem item, final OnCommonListener l) {
        // Rows are matched by bg_path here, not by display type and target id, so the item must
        // carry the stored path.
        innerCustom(TOKEN_DELETE, item, new OnOperateListener() {
            @Override
            public void onResult(OperateResult result) {
                if (l != null && result != null) {
                    l.onResult(result.ok, (BgItem) result.object);
                }
            }
        });
    }

    /**
     * 启动更新背景对象线程.
     * 
     * @param item 要更新的背景对象
     * @param l 更新完成后的回调 {@link #OnCommonListener}
     */
    public void startUpdateItem(BgItem item, final OnCommonListener l) {
        // This never inserts: if no row matches display type and target id, ok can still be true
        // with zero rows changed.
        innerCustom(TOKEN_UPDATE_ITEM, item, new OnOperateListener() {
            @Override
            public void onResult(OperateResult result) {
                if (l != null && result != null) {
                    l.onResult(result.ok, (BgItem) result.object);
                }
            }
        });
    }
    
    @Override
    protected OperateResult customInBackground(int token, Object cookie) {
        OperateResult ret = null;
        // The cookie is the item passed to innerCustom; TOKEN_QUERYS ignores it because
        // startQueryList passes null.
        switch (token) {
            case TOKEN_INSERT:
                ret = insertInBackground((BgItem) cookie);
                break;
                
            case TOKEN_DELETE:
                ret = deleteInBackground((BgItem) cookie);
                break;
                
            case TOKEN_QUERY_ITEM:
                ret = queryInBackground((BgItem) cookie);
                break;
                
            case TOKEN_QUERYS:
                ret = queryAllInBackground();
                break;
                
            case TOKEN_UPDATE_ITEM:
                ret = updateInBackground((BgItem)cookie);
                break;
        }
        
        return ret;
    }
    
    /**
     * 对背景对象进行保存入库操作
     * 
     * @param item 要入库的背景对象
     */
    private OperateResult insertInBackground(BgItem item) {
        // A row with the same display type and target id routes to updateInBackground; a query
        // that threw leaves ok false and is treated like no row, leading to an insert.
        OperateResult ret = queryInBackground(item);
        if (ret.ok && ret.object != null) {
            ret = updateInBackground(item);
        } else {
            ret = new OperateResult();
            
            // A missing path gets a name generated from display type and target id, so the file
            // step and the stored row share one path.
            if (TextUtils.isEmpty(item.bg_path)) {
                item.bg_path = FileUtils.createBgName(item.display_type, item.target_id, false);
            }

            // Types 2 and 3 copy the picture from tempPath, type 0 writes the in-memory bitmap as
            // JPEG, and any other type, or type 0 without a bitmap, stores the row with no file
            // written. Unlike the update path, type 3 keeps its temp file here.
            if (item.bg_type == 2 || item.bg_type == 3) {
                ret.ok = ImageCompressUitls.copyAndRotatePic(item.bg_path, item.tempPath);
            } else if (item.bg_type == 0 && item.bitmap != null){
                ret.ok = Utils.savePic(item.bg_path, item.bitmap, Bitmap.CompressFormat.JPEG);
            } else {
                ret.ok = true;
            }

            if (ret.ok) {
                ContentValues cv = getContentValues(item);

                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                try {
                    // insert returns the new row id, or -1 on error, so a negative number marks
                    // failure; the item is attached only on success.
                    ret.number = db.insert(mTableName, null, cv);
                    ret.ok = (0L > ret.number) ? false : true;
                    if (ret.ok) {
                        ret.object = item;
                    }
                } catch (Exception e) {
                    ret.ok = false;

                } finally {
                    db.close();
                }

            }
        }
        return ret;
    }
    
    /**
     * 从库中删除背景对象
     * 
     * @param item 要删除的背景对象
     */
    private OperateResult deleteInBackground(BgItem item) {
        OperateResult ret = new OperateResult();
        // A null item returns ok false without opening the database.
        if (item != null) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            
            try {
            	 String sql = String.format("DELETE FROM %s WHERE %s=?;",
                 		mTableName, Table.BG_PATH);
                 db.execSQL(sql, new Object[] { String.valueOf(item.bg_path) });
                 ret.ok = true;
            } catch (Exception e) {
                e.printStackTrace();
               
            } finally {
                // Committing only when ok is set makes a failing DELETE roll back; the inner
                // finally still closes the handle if ending the transaction throws.
                try {
                    if(ret.ok)
                    {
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
     * 从库中查询背景对象
     *
     * @param item 要查询的背景对象
     */
    private OperateResult queryInBackground(BgItem item) {

        OperateResult ret = new OperateResult();

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        try {
            // Display type is an int formatted straight into the SQL, while target id is bound as
            // a parameter; only the first matching row is read.
            String sql = String.format(
                    "select * from %s WHERE display_type = %d and target_id = ?;",
                    mTableName, item.display_type);
            Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(item.target_id) });
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // Reassigning item leaves the caller's object untouched; the result is a new
                    // BgItem holding only the four columns createFromCursor reads.
                    item = BgTable.createFromCursor(cursor);
                    ret.object = item;
                }
                cursor.close();
            }
            // ok is true whether or not a row matched; only an exception leaves it false.
            ret.ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return ret;
    }

    /**
     * 从库中查询所有背景对象
     */
    private OperateResult queryAllInBackground() {
        OperateResult ret = new OperateResult();

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        try {
            String sql = String.format("select * from %s;", mTableName);
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                BgItem item = null;
                List<BgItem> items = null;
                // The list is created on the first row, so an empty table gives a null object with
                // ok true.
                while (cursor.moveToNext()) {
                    if (items == null) {
                        items = new ArrayList<BgItem>();
                    }
                    item = BgTable.createFromCursor(cursor);
                    items.add(item);
                }
                cursor.close();
                ret.object = items;
            }
            ret.ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return ret;
    }
    
    /**
     * 更新背景对象
     * 
     * @param item 要更新的背景对象
     */
    private OperateResult updateInBackground(BgItem item) {
        OperateResult ret = new OperateResult();
        if (item != null) {
            
            if (TextUtils.isEmpty(item.bg_path)) {
                item.bg_path = FileUtils.createBgName(item.display_type, item.target_id, false);
            }
            
            // Type 2 keeps tempPath after copying; type 3 deletes the temp file whether or not the
            // copy succeeded; type 0 with a bitmap rewrites the JPEG. Any other case leaves ok
            // false here and only the columns are updated.
            if (item.bg_type == 2) {
                ret.ok = ImageCompressUitls.copyAndRotatePic(item.bg_path, item.tempPath);
            } else if (item.bg_type == 3){
                ret.ok = ImageCompressUitls.copyAndRotatePic(item.bg_path, item.tempPath);
            	File tempFile = new File(item.tempPath);
            	if (tempFile.exists()) {
            		tempFile.delete();
				}
            } else if (item.bg_type == 0 && item.bitmap != null){
                ret.ok = Utils.savePic(item.bg_path, item.bitmap, Bitmap.CompressFormat.JPEG);
            } 
            
            if ((item.bg_type == 2 || item.bg_type == 3) && !ret.ok) {
                return ret;
            }

            // A failed picture copy for types 2 and 3 skips the row update. Otherwise ok is set to
            // true once the update call succeeds.
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.beginTransaction();
            
            try
            {
                // Only bg_type and bg_path are written; display type and target id serve as the
                // row key in the where clause.
                ContentValues value = new ContentValues();
                value.put(Table.BG_TYPE, item.bg_type);
                value.put(Table.BG_PATH, item.bg_path);
                String whereClause = BgTable.Table.DISPLAY_TYPE + "=? AND " + BgTable.Table.TARGET_ID + "=?";
                String[] whereArgs = { String.valueOf(item.display_type), item.target_id};
                // number is the count of rows changed, so an update matching no row reports 0 with
                // ok still true.
                ret.number = db.update(mTableName, value, whereClause, whereArgs);   
                ret.object = item;
                ret.ok = true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // An exception from update leaves ok false, so the transaction rolls back before
                // the handle is closed.
                if(ret.ok)
                {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
                db.close();
            }
        }
        return ret;
    }
    
    /**
     * 设置数据库列值
     * 
     * @param item 要设置的背景对象
     * @return 设置好的contentValue对象
     */
    public ContentValues getContentValues(BgItem item)
    {
        // _id is left out so SQLite assigns it on insert.
        ContentValues cv = new ContentValues();
        cv.put(Table.DISPLAY_TYPE, item.display_type);
        cv.put(Table.TARGET_ID, item.target_id);
        cv.put(Table.BG_TYPE, item.bg_type);
        cv.put(Table.BG_PATH, item.bg_path);
        
        return cv;
    }

    /**
     * 从指针中获取数据生成背景对象
     * 
     * @param cursor 用来获取数据的指针
     * @return 新生成的背景对象
     */
    public static BgItem createFromCursor(Cursor cursor) {
        BgItem item = new BgItem();
        // Columns are looked up by name, so the cursor must include all four; _id is not read.
        item.display_type = cursor.getInt(cursor.getColumnIndex(Table.DISPLAY_TYPE));
        item.target_id = cursor.getString(cursor.getColumnIndex(Table.TARGET_ID));
        item.bg_type = cursor.getInt(cursor.getColumnIndex(Table.BG_TYPE));
        item.bg_path = cursor.getString(cursor.getColumnIndex(Table.BG_PATH));
        return item;
    }
    
    /**
     * 创建表
     * @param db 要操作的表所在数据库
     */
    public static void createTable(SQLiteDatabase db) {
        
        try {
            // Both text columns default to an empty string and _id autoincrements; IF NOT EXISTS
            // makes repeated calls harmless, and SQL errors are only logged.
            String str = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT," + Table.DISPLAY_TYPE
                    + " INTEGER," + Table.TARGET_ID + " TEXT DEFAULT \"\"," + Table.BG_TYPE + " INTEGER,"
                    + Table.BG_PATH + " TEXT DEFAULT \"\" " + ")";
            db.execSQL(str);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * 升级表
     * @param db 升级过的表所在数据库
     */
    public static void upgradeTable(SQLiteDatabase db) {
        
        try {
            // Upgrading drops every stored background row and recreates the table empty; picture
            // files on disk are not removed here.
            String dropSql = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
            db.execSQL(dropSql);
            
            createTable(db);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        
    }

}
