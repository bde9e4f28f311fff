/*
 * Holds one process-wide SQLiteOpenHelper for the shared cydedex.db file at schema version 2 and
 * hands out table objects cached by name. getInstance first opens the current user's database,
 * then creates the helper lazily; getTable and getStorageTable return the same object for a
 * repeated name. Version changes only drop the two tables named by OldDeviceTB and OldTimeZoneTB,
 * and onCreate builds nothing.
 */
package com.cydedex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydedex.CydedexApp;
import com.cydedex.manager.UserManager;

import java.util.HashMap;
import java.util.Map;

public class CommonDatabase extends SQLiteOpenHelper {

    private static final int COMMON_DATABASE_VERSION = 2;
    private static final String COMMON_DATABASE_NAME = "cydedex.db";
    private static CommonDatabase sInstance = null;
    protected Context mContext = null;
    /**
     * Table wrappers keyed by name, accessed only inside the synchronized getStorageTable.
     */
    private Map<String, BaseTable> mTableList = new HashMap<String, BaseTable>();

    public synchronized static CommonDatabase getInstance() {
        UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());
        if (sInstance == null) {
            sInstance = new CommonDatabase(CydedexApp.getInstance());
        }
        return sInstance;
    }
    
    public static BaseTable getTable(String TableName) {
        CommonDatabase common = getInstance();
        return (common != null) ? common.getStorageTable(TableName) : null;
    }

    private CommonDatabase(Context context) {
        super(context, COMMON_DATABASE_NAME, null, COMMON_DATABASE_VERSION);

        mContext = context;
    }

    public synchronized BaseTable getStorageTable(String TableName) {
        BaseTable baseTable = null;
        if (mTableList.containsKey(TableName)) {
            baseTable = mTableList.get(TableName);
        } else {
            // Only the name timezone gets TimeZoneTable; every other name gets a plain BaseTable
            // bound to this helper.
            if (TableName.equals("timezone")) {
                baseTable = new TimeZoneTable(this);
            } else {
                baseTable = new BaseTable(this, TableName);
            }
            mTableList.put(TableName, baseTable);
        }
        return baseTable;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Runs only when crossing from version 1 or lower to 2 or higher: 1 to 2 drops the two
        // tables, while 2 to 3 does nothing.
        if (oldVersion <= 1 && 2 <= newVersion) {
            dropOldTable(db);
        }
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this replaces SQLiteOpenHelper's default, which throws on downgrade; any
        // downgrade here just drops the two tables.
        dropOldTable(db);
    }
    
    
    
    private void dropOldTable(SQLiteDatabase db) {
        dropOldTable(db, OldDeviceTB.TABLE_NAME);
        dropOldTable(db, OldTimeZoneTB.TABLE_NAME);
    }
    
    private void dropOldTable(SQLiteDatabase db, String tableName) {
        String dropSql = "DROP TABLE IF EXISTS " + tableName + ";";
        db.execSQL(dropSql);
    }
    

    /**
     * These classes hold only table names, used by dropOldTable on upgrade and downgrade.
     */
    public final static class OldDeviceTB {
        public static final String TABLE_NAME = "devicelist";

    }
    
    public static final class OldTimeZoneTB {

        public static final String TABLE_NAME = "timezonelist";
    }

}
