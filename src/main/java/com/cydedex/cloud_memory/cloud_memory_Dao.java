/*
 * Describes, through getters it overrides from BaseDao, how FileItem objects map onto the SQLite
 * table cloud_memory. Each row has an autoincrement _id, a unique text id, a hash and a _json_data
 * text column. The id column alone identifies a row, while id together with hash forms the
 * top-field selection.
 */
package com.cydedex.cloud_memory;

import app.files.FileItem;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class cloud_memory_Dao extends BaseDao {
    private final String TABLENAME = "cloud_memory";
    /**
     * Column names in the same order as the CREATE TABLE statement in createTable.
     */
    private final String[] ALLCOlUMNS = new String[]{"_id", "id", "hash", "_json_data"};
    private final String[] TOPFIELDCOLUMNS = new String[]{"id", "hash"};
    /**
     * One FieldConfig per entry of ALLCOlUMNS, in the same order; every entry is typed
     * java.lang.String, even _id, which the table declares INTEGER.
     */
    private final FieldConfig[] FIELDCONFIGS = new FieldConfig[]{new FieldConfig("_id", "java.lang.String", true, true), new FieldConfig("id", "java.lang.String", true, false), new FieldConfig("hash", "java.lang.String", false, false), new FieldConfig("_json_data", "java.lang.String", true, true)};
    private final String mSelectionOfUniqueFields = "id=? ";
    /**
     * The two placeholders are bound in TOPFIELDCOLUMNS order, id first and then hash.
     */
    private final String mSelectionOfTopFields = "id=? AND hash=? ";
    private final String[] mSelectionColumnsOfUniqueFields;
    private final Class mGenericClass = FileItem.class;
    private final String mJsonDataName = "_json_data";
    private final int mIdentificationCount = 1;

    public cloud_memory_Dao(SQLiteOpenHelper sQLiteOpenHelper) {
        super(sQLiteOpenHelper);
        // Holds the one column bound to the single placeholder in "id=? ", which matches the
        // identification count of 1.
        this.mSelectionColumnsOfUniqueFields = new String[]{"id"};
    }

    @Override
    public synchronized void createTable(SQLiteDatabase sQLiteDatabase) {
        // IF NOT EXISTS lets this run again on an existing database without error; the UNIQUE
        // constraint on id makes SQLite reject a second row with the same id.
        String sql = "CREATE TABLE IF NOT EXISTS cloud_memory(_id INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT not null  UNIQUE  default \"\",hash TEXT not null  default \"\",_json_data TEXT DEFAULT \"\")";
        sQLiteDatabase.execSQL(sql);
    }

    @Override
    public String getTableName() {
        return "cloud_memory";
    }

    @Override
    public String[] getAllColumns() {
        return this.ALLCOlUMNS;
    }

    @Override
    public String[] getTopFieldColumns() {
        return this.TOPFIELDCOLUMNS;
    }

    @Override
    public FieldConfig[] getFieldConfigs() {
        return this.FIELDCONFIGS;
    }

    @Override
    public String getSelectionOfUniqueFields() {
        // Returns the same literal as mSelectionOfUniqueFields, so both must change together.
        return "id=? ";
    }

    @Override
    public String getSelectionOfTopFields() {
        return "id=? AND hash=? ";
    }

    @Override
    public Class getGenericClass() {
        return this.mGenericClass;
    }

    @Override
    public String getJsonDataName() {
        return this.mJsonDataName;
    }

    @Override
    public String[] getSelectionColumnsOfUniqueFields() {
        return this.mSelectionColumnsOfUniqueFields;
    }

    @Override
    public int getIdentificationCount() {
        // Returns the same value as mIdentificationCount and must stay equal to the length of
        // mSelectionColumnsOfUniqueFields.
        return 1;
    }
}
