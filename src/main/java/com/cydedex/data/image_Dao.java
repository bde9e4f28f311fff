/*
 * Describes the "image" SQLite table to BaseDao for ImageItem objects, keyed by dev_id:
 * createTable builds it, and the getters return fixed names, column lists, field configs and
 * selection strings. Each device id can own one row, with its image_url stored next to the
 * _json_data text.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class image_Dao extends BaseDao {

	/***
	 * TABLENAME
	 * */
	private final String TABLENAME="image";
	/**
	 * The column lists and FIELDCONFIGS share the order _id, dev_id, image_url, _json_data.
	 */
	private final String[] ALLCOlUMNS={"_id","dev_id","image_url","_json_data"};
	
	private final String[] TOPFIELDCOLUMNS={"dev_id","image_url"};
	
	private final FieldConfig[] FIELDCONFIGS={
						new FieldConfig("_id","java.lang.String",true,true),
						new FieldConfig("dev_id","java.lang.String",true,false),
						new FieldConfig("image_url","java.lang.String",false,false),
						new FieldConfig("_json_data","java.lang.String",true,true),
						};
	
	
	/***
	 * mSelectionOfUniqueFields
	 * * */
	private final String mSelectionOfUniqueFields="dev_id=? ";
	/***
	 * mSelectionOfTopFields
	 * * */
	private final String mSelectionOfTopFields="dev_id=? AND image_url=? ";
	/***
	 *mSelectionColumnsOfUniqueFields
	 * * */
	private final String [] mSelectionColumnsOfUniqueFields={"dev_id"};
	
	/***
	 * mGenericClass
	 * * */
	private final Class mGenericClass=ImageItem.class;
	/***
	 * mJsonDataName
	 * * */
	private final String mJsonDataName="_json_data";
	/***
	 * mIdentificationCount
	 * * */
	private final int mIdentificationCount=1;
	/**
	 * Construction method
	 * **/
	public image_Dao(SQLiteOpenHelper helper) {
		super(helper);
	}
	
	@Override
	public synchronized void createTable(SQLiteDatabase db){
	    StringBuffer sb = new StringBuffer();
	// Running this on an existing table changes nothing, so a new column here does not reach old
	// databases.
	sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLENAME).append("(");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		// NOT NULL and UNIQUE together mean every row has a dev_id and no two rows share one;
		// inserting an existing dev_id fails the constraint.
		sb.append("dev_id TEXT not null  UNIQUE  default \"\",");
		// image_url is also NOT NULL and defaults to "" when left out.
		sb.append("image_url TEXT not null  default \"\",");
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
