/*
 * Describes the SQLite "device" table to BaseDao: its creation SQL, column lists, per-column type
 * configs and the WHERE clauses used to match rows, with DeviceItem as the mapped class. Rows are
 * matched by the unique physical_id column. _json_data is reported as the JSON data column through
 * getJsonDataName. BaseDao reads these getters to build its statements, so the arrays and clauses
 * here must stay in step with the CREATE TABLE text.
 */
package com.cydedex.data.device;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class device_Dao extends BaseDao {

  private final String TABLENAME = "device";
  /**
   * Lists every column, including _id and _json_data, while TOPFIELDCOLUMNS keeps only the four
   * typed columns between them, in table order.
   */
  private final String[] ALLCOlUMNS = {"_id", "physical_id", "room_id", "device_type", "create_time",
      "_json_data"};
  private final String[] TOPFIELDCOLUMNS =
      {"physical_id", "room_id", "device_type", "create_time",};
  /**
   * Each FieldConfig pairs a column with the Java type name it maps to: _id, physical_id and
   * _json_data as String, room_id and device_type as int, create_time as long.
   */
  private final FieldConfig[] FIELDCONFIGS = {new FieldConfig("_id", "java.lang.String", true, true
      ), new FieldConfig("physical_id", "java.lang.String", true, false),
      new FieldConfig("room_id", "int", false, false),
      new FieldConfig("device_type", "int", false, false),
      new FieldConfig("create_time", "long", false, false),
      new FieldConfig("_json_data", "java.lang.String", true, true)};
  /**
   * Has one "?" placeholder for physical_id; mSelectionColumnsOfUniqueFields and
   * mIdentificationCount also describe that single identifying column.
   */
  private final String mSelectionOfUniqueFields = "physical_id=? ";
  /**
   * Has four placeholders in the same order as TOPFIELDCOLUMNS, so bound arguments must follow
   * that order.
   */
  private final String mSelectionOfTopFields =
      "physical_id=? AND room_id=? AND device_type=? AND create_time=? ";
  private final String[] mSelectionColumnsOfUniqueFields = {"physical_id",};
  private final Class mGenericClass = DeviceItem.class;
  private final String mJsonDataName =  "_json_data";
  private final int mIdentificationCount =  1;


  public device_Dao(SQLiteOpenHelper sqLiteOpenHelper) {
    super(sqLiteOpenHelper);
  }

  @Override
  public synchronized void createTable(SQLiteDatabase db) {
    // physical_id is NOT NULL UNIQUE with default "", so a second row with the same id, or two
    // rows that both leave it at the default, breaks the unique constraint.
    String sqlCreateTable =
        "CREATE TABLE IF NOT EXISTS device(_id INTEGER PRIMARY KEY AUTOINCREMENT,physical_id TEXT not null " +
            " UNIQUE  default \"\",room_id INTEGER not null  default 0,device_type INTEGER not null  default 0,create_time INTEGER not null  default 0,_json_data TEXT DEFAULT \"\")";
    db.execSQL(sqlCreateTable);
  }

  @Override
  public String getTableName() {
    return TABLENAME;
  }

  @Override
  public String[] getAllColumns() {
    return ALLCOlUMNS;
  }

  @Override
  public String[] getTopFieldColumns() {
    return TOPFIELDCOLUMNS;
  }

  @Override
  public FieldConfig[] getFieldConfigs() {
    return FIELDCONFIGS;
  }

  @Override
  public String getSelectionOfUniqueFields() {
    return mSelectionOfUniqueFields;
  }

  @Override
  public String getSelectionOfTopFields() {
    return mSelectionOfTopFields;
  }

  @Override
  public String[] getSelectionColumnsOfUniqueFields() {
    return mSelectionColumnsOfUniqueFields;
  }

  @Override
  public Class getGenericClass() {
    return mGenericClass;
  }

  @Override
  public String getJsonDataName() {
    return mJsonDataName;
  }

  @Override
  public int getIdentificationCount() {
    return mIdentificationCount;
  }
}
