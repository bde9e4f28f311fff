/*
 * Supplies fixed configuration for a SQLite table named media through BaseDao overrides: its
 * CREATE statement, column lists, per-column FieldConfig entries and selection strings with ?
 * placeholders. Rows are keyed by an autoincrement _id, mPicture is the single unique column, and
 * a _json_data text column sits beside the typed columns.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class media_Dao extends BaseDao{
	private final String TABLENAME = "media";
	/**
	 * Follows the same column order as FIELDCONFIGS and the CREATE TABLE statement; changing one
	 * of the three without the others breaks that correspondence.
	 */
	private final String[] ALLCOlUMNS = { "_id", "mName", "mDevId",
			"mPicture", "mVideo", "mCurrChannel", "mChannelNum", "mSize",
			"mType", "mTime", "_json_data" };
	/**
	 * Same as ALLCOlUMNS without _id and _json_data.
	 */
	private final String[] TOPFIELDCOLUMNS = { "mName", "mDevId", "mPicture",
			"mVideo", "mCurrChannel", "mChannelNum", "mSize", "mType", "mTime" };
	/**
	 * Each entry gives column name, type name and two flags; the first flag is set on _id,
	 * mPicture and _json_data, the second only on _id and _json_data.
	 */
	private final FieldConfig[] FIELDCONFIGS = { new FieldConfig("_id",
			"java.lang.String", true, true), new FieldConfig("mName",
			"java.lang.String", false, false), new FieldConfig("mDevId",
			"java.lang.String", false, false), new FieldConfig("mPicture",
			"java.lang.String", true, false), new FieldConfig("mVideo",
			"java.lang.String", false, false), new FieldConfig("mCurrChannel",
			"int", false, false), new FieldConfig("mChannelNum", "int", false,
			false), new FieldConfig("mSize", "int", false, false),
			new FieldConfig("mType", "int", false, false), new FieldConfig(
					"mTime", "long", false, false), new FieldConfig(
					"_json_data", "java.lang.String", true, true) };
	private final String mSelectionOfUniqueFields = "mPicture=? ";
	/**
	 * Its nine placeholders follow TOPFIELDCOLUMNS order, so bind arguments go in that order; for
	 * example, the seventh value binds mSize.
	 */
	private final String mSelectionOfTopFields = "mName=? AND mDevId=? AND mPicture=? AND mVideo=? AND mCurrChannel=? AND mChannelNum=? AND mSize=? AND mType=? AND mTime=? ";
	private final String[] mSelectionColumnsOfUniqueFields = { "mPicture" };
	private final Class mGenericClass = MediaItem.class;

	private final String mJsonDataName = "_json_data";
	/**
	 * Equals the length of mSelectionColumnsOfUniqueFields.
	 */
	private final int mIdentificationCount = 1;

	public media_Dao(SQLiteOpenHelper helper) {
		super(helper);
	}

	@Override
	public synchronized void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS makes repeat calls harmless but leaves an existing table's layout
		// unchanged.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "mName TEXT not null  default \"\","
				+ "mDevId TEXT not null  default \"\","
				+ "mPicture TEXT UNIQUE  default \"\","
				+ "mVideo TEXT default \"\","
				+ "mCurrChannel INTEGER default 0,"
				+ "mChannelNum INTEGER default 0,"
				+ "mSize INTEGER not null  default 0,"
				+ "mType INTEGER not null  default 0,"
				+ "mTime INTEGER not null  default 0,"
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
