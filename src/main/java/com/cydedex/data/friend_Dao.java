/*
 * Describes the "friend" SQLite table to BaseDao for ContactInfo objects: createTable builds it,
 * and the getters return the fixed table name, column lists, field configs and selection strings.
 * Besides _id and _json_data there are sixteen top-level columns. id is the only unique column, so
 * the unique selection is "id=? " and the identification count is 1.
 */
package com.cydedex.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.dao.BaseDao;
import com.evdavel.ndao.internal.FieldConfig;

public final class friend_Dao extends BaseDao {

	/***
	 * TABLENAME
	 * */
	private final String TABLENAME="friend";
	/**
	 * ALLCOlUMNS is _id, the sixteen TOPFIELDCOLUMNS in order, then _json_data, and FIELDCONFIGS
	 * repeats that order, so a column change must touch these lists, both selections and
	 * createTable together.
	 */
	private final String[] ALLCOlUMNS={"_id","account_id","account_type","create_time","email","gender","id","location_level1","location_level2","location_level3","nickname","photoid","username","label","note","sharemoment","hidemoment","_json_data"};
	
	private final String[] TOPFIELDCOLUMNS={"account_id","account_type","create_time","email","gender","id","location_level1","location_level2","location_level3","nickname","photoid","username","label","note","sharemoment","hidemoment"};
	
	private final FieldConfig[] FIELDCONFIGS={
						new FieldConfig("_id","java.lang.String",true,true),
						new FieldConfig("account_id","java.lang.String",false,false),
						new FieldConfig("account_type","int",false,false),
						new FieldConfig("create_time","long",false,false),
						new FieldConfig("email","java.lang.String",false,false),
						new FieldConfig("gender","int",false,false),
						new FieldConfig("id","java.lang.String",true,false),
						new FieldConfig("location_level1","java.lang.String",false,false),
						new FieldConfig("location_level2","java.lang.String",false,false),
						new FieldConfig("location_level3","java.lang.String",false,false),
						new FieldConfig("nickname","java.lang.String",false,false),
						new FieldConfig("photoid","java.lang.String",false,false),
						new FieldConfig("username","java.lang.String",false,false),
						new FieldConfig("label","java.lang.String",false,false),
						new FieldConfig("note","java.lang.String",false,false),
						new FieldConfig("sharemoment","int",false,false),
						new FieldConfig("hidemoment","int",false,false),
						new FieldConfig("_json_data","java.lang.String",true,true),
						};
	
	
	/***
	 * mSelectionOfUniqueFields
	 * * */
	private final String mSelectionOfUniqueFields="id=? ";
	/***
	 * mSelectionOfTopFields
	 * * */
	private final String mSelectionOfTopFields="account_id=? AND account_type=? AND create_time=? AND email=? AND gender=? AND id=? AND location_level1=? AND location_level2=? AND location_level3=? AND nickname=? AND photoid=? AND username=? AND label=? AND note=? AND sharemoment=? AND hidemoment=? ";
	/***
	 *mSelectionColumnsOfUniqueFields
	 * * */
	private final String [] mSelectionColumnsOfUniqueFields={"id"};
	
	/***
	 * mGenericClass
	 * * */
	private final Class mGenericClass=ContactInfo.class;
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
	public friend_Dao(SQLiteOpenHelper helper) {
		super(helper);
	}
	
	@Override
	public synchronized void createTable(SQLiteDatabase db){
	    StringBuffer sb = new StringBuffer();
	sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLENAME).append("(");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("account_id TEXT default \"\",");
		sb.append("account_type INTEGER default 0,");
		// create_time and gender are NOT NULL with default 0, so a missing value stores 0; the
		// other columns accept NULL.
		sb.append("create_time INTEGER not null  default 0,");
		sb.append("email TEXT default \"\",");
		sb.append("gender INTEGER not null  default 0,");
		// UNIQUE makes SQLite reject a second row with the same id, including a second row left at
		// the default.
		sb.append("id TEXT UNIQUE  default \"\",");
		sb.append("location_level1 TEXT default \"\",");
		sb.append("location_level2 TEXT default \"\",");
		sb.append("location_level3 TEXT default \"\",");
		sb.append("nickname TEXT default \"\",");
		sb.append("photoid TEXT default \"\",");
		sb.append("username TEXT default \"\",");
		sb.append("label TEXT default \"\",");
		sb.append("note TEXT default \"\",");
		sb.append("sharemoment INTEGER default 0,");
		sb.append("hidemoment INTEGER default 0,");
		sb.append("_json_data TEXT DEFAULT \"\"");
		sb.append(")");
		// Because of IF NOT EXISTS, running this on an existing table changes nothing, so new
		// columns never reach old tables this way.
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
