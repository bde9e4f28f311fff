/*
 * Supplies fixed configuration for a SQLite table named timezone through BaseDao overrides: its
 * CREATE statement, column lists, per-column FieldConfig entries and selection strings with ?
 * placeholders. Rows are keyed by an autoincrement _id, the timezone column is the single unique
 * one, and a _json_data text column sits beside them.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class timezone_Dao extends BaseDao {
	private final String TABLENAME = "timezone";
	/**
	 * Follows the same column order as FIELDCONFIGS and the CREATE TABLE statement; keep the three
	 * in step.
	 */
	private final String[] ALLCOlUMNS = { "_id", "timezone", "offset",
			"desc_zh", "desc_en", "_json_data" };
	private final String[] TOPFIELDCOLUMNS = { "timezone", "offset", "desc_zh",
			"desc_en" };
	/**
	 * The first flag is set on _id, timezone and _json_data, the second only on _id and
	 * _json_data.
	 */
	private final FieldConfig[] FIELDCONFIGS = { new FieldConfig("_id",
			"java.lang.String", true, true), new FieldConfig("timezone",
			"java.lang.String", true, false), new FieldConfig("offset",
			"java.lang.String", false, false), new FieldConfig("desc_zh",
			"java.lang.String", false, false), new FieldConfig("desc_en",
			"java.lang.String", false, false), new FieldConfig("_json_data",
			"java.lang.String", true, true) };
	private final String mSelectionOfUniqueFields = "timezone=? ";
	/**
	 * Its four placeholders follow TOPFIELDCOLUMNS order; for example, the third bound value
	 * matches desc_zh.
	 */
	private final String mSelectionOfTopFields = "timezone=? AND offset=? AND desc_zh=? AND desc_en=? ";
	private final String[] mSelectionColumnsOfUniqueFields = { "timezone" };
	private final Class mGenericClass = TimeZoneItem.class;

	private final String mJsonDataName = "_json_data";
	private final int mIdentificationCount = 1;

	public timezone_Dao(SQLiteOpenHelper helper) {
		super(helper);
	}

	@Override
	public synchronized void createTable(SQLiteDatabase db) {
		// Every text column except _json_data is NOT NULL with an empty default, and IF NOT EXISTS
		// leaves an existing table unchanged.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "timezone TEXT not null  UNIQUE  default \"\","
				+ "offset TEXT not null  default \"\","
				+ "desc_zh TEXT not null  default \"\","
				+ "desc_en TEXT not null  default \"\","
				+ "_json_data TEXT DEFAULT \"\")");
	}

	@Override
	public String[] getAllColumns() {
		return ALLCOlUMNS;
	}

	@Override
	public FieldConfig[] getFieldConfigs() {
		return FIELDCONFIGS;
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
	public String[] getSelectionColumnsOfUniqueFields() {
		return mSelectionColumnsOfUniqueFields;
	}

	@Override
	public String getSelectionOfTopFields() {
		return mSelectionOfTopFields;
	}

	@Override
	public String getSelectionOfUniqueFields() {
		return mSelectionOfUniqueFields;
	}

	@Override
	public String getTableName() {
		return TABLENAME;
	}

	@Override
	public String[] getTopFieldColumns() {
		return TOPFIELDCOLUMNS;
	}

	@Override
	public int getIdentificationCount() {
		return mIdentificationCount;
	}

}
