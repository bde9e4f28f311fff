/*
 * Supplies fixed configuration for a SQLite table named moment through BaseDao overrides: its
 * CREATE statement, column lists, per-column FieldConfig entries and selection strings with ?
 * placeholders. Rows are keyed by an autoincrement _id, momentid is the single unique column, and
 * a _json_data text column sits beside the typed columns.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class moment_Dao extends BaseDao {
	private final String TABLENAME = "moment";
	/**
	 * Follows the same column order as FIELDCONFIGS and the CREATE TABLE statement; keep the three
	 * in step when adding a column.
	 */
	private final String[] ALLCOlUMNS = { "_id", "describe", "userid",
			"momentid", "comment_count", "like_count", "timestamp", "flag",
			"_json_data" };
	private final String[] TOPFIELDCOLUMNS = { "describe", "userid",
			"momentid", "comment_count", "like_count", "timestamp", "flag" };
	/**
	 * The first flag is set on _id, momentid and _json_data, the second only on _id and
	 * _json_data.
	 */
	private final FieldConfig[] FIELDCONFIGS = { new FieldConfig("_id",
			"java.lang.String", true, true), new FieldConfig("describe",
			"java.lang.String", false, false), new FieldConfig("userid",
			"java.lang.String", false, false), new FieldConfig("momentid",
			"java.lang.String", true, false), new FieldConfig(
			"comment_count", "int", false, false), new FieldConfig(
			"like_count", "int", false, false), new FieldConfig("timestamp",
			"long", false, false), new FieldConfig("flag", "int", false, false),
			new FieldConfig("_json_data", "java.lang.String", true, true) };
	private final String mSelectionOfUniqueFields = "momentid=? ";
	/**
	 * Its seven placeholders follow TOPFIELDCOLUMNS order; for example, the sixth bound value
	 * matches timestamp.
	 */
	private final String mSelectionOfTopFields = "describe=? AND userid=? AND momentid=? AND comment_count=? AND like_count=? AND timestamp=? AND flag=? ";
	private final String[] mSelectionColumnsOfUniqueFields = { "momentid" };
	private final Class mGenericClass = MomentItem.class;

	private final String mJsonDataName = "_json_data";
	/**
	 * Equals the length of mSelectionColumnsOfUniqueFields.
	 */
	private final int mIdentificationCount = 1;

	public moment_Dao(SQLiteOpenHelper helper) {
		super(helper);
	}

	@Override
	public synchronized void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS leaves an existing table unchanged. Apart from the key, momentid is the
		// only NOT NULL column and the only UNIQUE one.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "describe TEXT default \"\"," + "userid TEXT default \"\","
				+ "momentid TEXT not null  UNIQUE  default \"\","
				+ "comment_count INTEGER default 0,"
				+ "like_count INTEGER default 0,"
				+ "timestamp INTEGER default 0," + "flag INTEGER default 0,"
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
