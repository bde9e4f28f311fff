/*
 * Keeps a list of time zones in a SQLite table, each with two description strings, an identifier
 * and an offset string. updateTimeZone and startQuery hand a token to innerCustom.
 * customInBackground then opens the database, runs the matching helper and closes the database
 * again. An update drops and recreates the table before inserting, so each update replaces the
 * previous list rather than adding to it.
 */
package com.cydedex.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydedex.CydedexApp;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.manager.UserManager;

import java.util.ArrayList;
import java.util.List;

public class TimeZoneTable extends BaseTable {

	public static final String TABLE_NAME = "timezone";
	
	
	@SuppressWarnings("nls")
	protected static final class Table implements BaseColumn {
		public static final String DESC_EN = "desc_en";
		
		public static final String DESC_ZH = "desc_zh";

		public static final String TIME_ZONE = "time_zone";
		
		public static final String OFFSET = "offset";
		
	}
	
	/**
	 * Opens the current user's database, then takes the table object from CommonDatabase rather
	 * than from UserDatabase.
	 */
	public static TimeZoneTable getInstance() {
		UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());
        return (TimeZoneTable) CommonDatabase.getTable(TABLE_NAME);
    }
	
	protected TimeZoneTable(SQLiteOpenHelper sqliteHelper) {
		super(sqliteHelper, TABLE_NAME);
	}
	
	public interface  OnUpdateListener {
		public void onResult(boolean ok);
	}
	
	public static final int TOKEN_UPDATE = 1;
	
	/**
	 * Returns false and schedules nothing for a null or empty list. Otherwise it returns true,
	 * which means only that the work was handed to innerCustom; the outcome of the write reaches
	 * the listener as result.ok.
	 */
	public boolean updateTimeZone(List<TimeZoneItem> list, final OnUpdateListener l) {
		boolean ret = false;
		if (null == list || 0 >= list.size()) {
			return ret;
		}
		ret = true;
		innerCustom(TOKEN_UPDATE, list, new OnOperateListener() {
			
			@Override
			public void onResult(OperateResult result) {
				if (null != l) {
					l.onResult(result.ok);
				}
			}
		});
		return ret;
	}
	
	public static final int TOKEN_QUERY = 2;
	
	public interface  OnQueryListener {
		public void onResult(boolean ok, List<TimeZoneItem> list);
	}
	
	/**
	 * Returns true in every case; a failed read shows up in the listener as ok false.
	 */
	public boolean startQuery(final OnQueryListener l) {
		innerCustom(TOKEN_QUERY, null, new OnOperateListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(OperateResult result) {
				if (null != l) {
					l.onResult(result.ok, (List<TimeZoneItem>)result.object);
				}
			}
		});
		return true;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected OperateResult customInBackground(int token, Object cookie) {
		// Stays null for any token other than the two handled here.
		OperateResult ret = null;
		if ( TOKEN_UPDATE == token) {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// The table is rebuilt here, before each insert, rather than when the database is
			// created.
			updateTableInBackground(db);
			ret = new OperateResult();
			ret.ok = instInBackground(db, (List<TimeZoneItem>) cookie);
			// dataChanged mirrors ok, so only a fully successful insert is reported as a change.
			ret.dataChanged = ret.ok;
			db.close();
		}else if (TOKEN_QUERY == token) {
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			ret = qurInBackground(db);
			db.close();
		}
		return ret;
	}

	/**
	 * Reads all rows in storage order, with no ORDER BY. Any exception yields ok false with no
	 * list set.
	 */
	private OperateResult qurInBackground(SQLiteDatabase db) {
		OperateResult ret = new OperateResult();
		try {
			String sql = "select * from "+mTableName;
			Cursor cursor = db.rawQuery(sql, null);
			List<TimeZoneItem> Beans = new ArrayList<TimeZoneItem>();
			while (cursor.moveToNext()) {
				TimeZoneItem bean = new TimeZoneItem();
				bean.setDesc_en(cursor.getString(cursor.getColumnIndex(Table.DESC_EN)));
				bean.setDesc_zh(cursor.getString(cursor.getColumnIndex(Table.DESC_ZH)));
				bean.setTimezone(cursor.getString(cursor.getColumnIndex(Table.TIME_ZONE)));
				bean.setOffset(cursor.getString(cursor.getColumnIndex(Table.OFFSET)));
				Beans.add(bean);
			}
			cursor.close();
			ret.ok = true;
			ret.object = Beans;
		}catch (Exception e) {
			ret.ok = false;
		}
		return ret;
	}

	@SuppressWarnings("nls")
	private boolean instInBackground(SQLiteDatabase db,List<TimeZoneItem> list) {
		// Columns are listed as DESC_EN, DESC_ZH, OFFSET, TIME_ZONE, and the bound values below
		// follow the same order. This differs from the column order in the CREATE statement.
		String sql = String.format("insert into %s(%s,%s,%s,%s) values(?,?,?,?);", mTableName,
				Table.DESC_EN, Table.DESC_ZH, Table.OFFSET, Table.TIME_ZONE);
		
		boolean bRet = false;
		try {
			for (TimeZoneItem bean : list) {
				db.execSQL(sql, new Object[] { bean.getDesc_en(), bean.getDesc_zh(), bean.getOffset(), bean.getTimezone()});
			}
			bRet = true;
		}catch (Exception e) {
		}
		return bRet;
	}

	@SuppressWarnings("nls")
	private void updateTableInBackground(SQLiteDatabase db) {
		// Errors while dropping or creating the table are only printed. If the table is then
		// missing, instInBackground fails on its first insert.
		try {
			String sql = "DROP TABLE IF EXISTS " + mTableName + ";";
			db.execSQL(sql);
			sql = "CREATE TABLE IF NOT EXISTS " + mTableName
                    + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ","  + Table.TIME_ZONE + " " + "TEXT DEFAULT \"\""
                    + "," + Table.DESC_EN + " " + "TEXT DEFAULT \"\""
                    + "," + Table.DESC_ZH + " " + "TEXT DEFAULT \"\""
                    + "," + Table.OFFSET + " " + "TEXT DEFAULT \"\""
                    + " )";
			db.execSQL(sql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		
	}

}
