/*
 * Describes the "cloud_record" SQLite table to BaseDao for RecordSlice objects: createTable builds
 * it, and the getters return fixed names, column lists, field configs and selection strings. Rows
 * hold an autoincrement _id, four top-level columns and the _json_data text column named by
 * getJsonDataName. No column is unique, so the unique selection and its column list are null and
 * the identification count is 0.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class cloud_record_Dao extends BaseDao {

	/***
	 * TABLENAME
	 * */
	private final String TABLENAME="cloud_record";
	/**
	 * The lists must stay in step: ALLCOlUMNS is _id, then the TOPFIELDCOLUMNS in order, then
	 * _json_data, and FIELDCONFIGS follows the same order and gives each column's Java type.
	 */
	private final String[] ALLCOlUMNS={"_id","physical_id","start_time","end_time","record_type","_json_data"};
	
	private final String[] TOPFIELDCOLUMNS={"physical_id","start_time","end_time","record_type"};
	
	private final FieldConfig[] FIELDCONFIGS={
						new FieldConfig("_id","java.lang.String",true,true),
						new FieldConfig("physical_id","java.lang.String",false,false),
						new FieldConfig("start_time","long",false,false),
						new FieldConfig("end_time","long",false,false),
						new FieldConfig("record_type","int",false,false),
						new FieldConfig("_json_data","java.lang.String",true,true),
						};
	
	
	/***
	 * mSelectionOfUniqueFields
	 * * */
	private final String mSelectionOfUniqueFields=null;
	/***
	 * mSelectionOfTopFields
	 * * */
	private final String mSelectionOfTopFields="physical_id=? AND start_time=? AND end_time=? AND record_type=? ";
	/***
	 *mSelectionColumnsOfUniqueFields
	 * * */
	private final String [] mSelectionColumnsOfUniqueFields=null;
	
	/***
	 * mGenericClass
	 * * */
	private final Class mGenericClass=RecordSlice.class;
	/***
	 * mJsonDataName
	 * * */
	private final String mJsonDataName="_json_data";
	/***
	 * mIdentificationCount
	 * * */
	private final int mIdentificationCount=0;
	/**
	 * Construction method
	 * **/
	public cloud_record_Dao(SQLiteOpenHelper helper) {
		super(helper);
	}
	
	@Override
	public synchronized void createTable(SQLiteDatabase db){
	    StringBuffer sb = new StringBuffer();
	// IF NOT EXISTS makes repeat calls harmless, but it also means a column added here never
	// reaches a table that already exists.
	sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLENAME).append("(");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		// These columns are NOT NULL with defaults, so an insert that leaves them out stores "" or
		// 0.
		sb.append("physical_id TEXT not null  default \"\",");
		sb.append("start_time INTEGER not null  default 0,");
		sb.append("end_time INTEGER not null  default 0,");
		sb.append("record_type INTEGER not null  default 0,");
		sb.append("_json_data TEXT DEFAULT \"\"");
		sb.append(")");
		db.execSQL(sb.toString());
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
	public int getIdentificationCount() {
		return mIdentificationCount;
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

    
}
