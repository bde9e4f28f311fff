/*
 * Stores the current user's pending friend list as rows of a SQLite table and converts it to and
 * from ContactInfo objects. Callers use startQueryList or startUpdateList, which pass a token and
 * an optional cookie to innerCustom. customInBackground switches on that token and runs either the
 * full read or the full rewrite, and the wrapping listener turns the OperateResult back into a
 * typed callback. createFromCursor and getContentValues are the two column mappings and must stay
 * in step with the schema built in createTable. UserDatabase calls createTable when it first opens
 * a new file, and upgradeTable drops and recreates the table.
 */
package com.cydedex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydedex.CydedexApp;
import com.cydedex.data.ContactInfo;
import com.cydedex.manager.UserManager;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewFriendTable extends BaseTable {

	public static final String TABLE_NAME = "newfriend";
	
	/**
	 * Column names shared by the schema, the cursor reader and the ContentValues builder. Renaming
	 * one here changes all three together, but an existing database file keeps the old column
	 * until upgradeTable rebuilds the table.
	 */
	public static final class Table implements BaseColumn {
		
		public static final String USER_ID = "UserId";
		
		public static final String USER_NAME = "UserName";
		
		public static final String NICK_NAME = "NickName";
		
		public static final String PHOTO_ID = "PhotoId";
		
		public static final String GENDER = "Gender";
		
		public static final String ABOUT = "About";
	
		public static final String SHOW_DEVICE = "ShowDevice";
		
		public static final String LOCATION_1 = "Location1";
		
		public static final String LOCATION_2 = "Location2";
		
		public static final String LOCATION_3 = "Location3";
		
		public static final String EXPAND = "Expand";
		
		public static final String EXTRA = "Extra";
		
		/**
		 * Spliced verbatim after ORDER BY, so it must be a valid SQL ordering clause, not just a
		 * column name.
		 */
		public static final String DEFAULT_SORT_ORDER = "NickName ASC";
		
	}
	
	/**
	 * Opens the database named by the current user id before looking up the cached table object.
	 * openDatabase runs here and again inside getCurrTable, so for a non-empty user id each call
	 * raises the helper's reference count by two.
	 */
	public static NewFriendTable getCurrInstance() {
		UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());
		return (NewFriendTable)UserDatabase.getCurrTable(TABLE_NAME);
	}
	
	protected NewFriendTable(SQLiteOpenHelper sqliteHelper) {
		super(sqliteHelper, TABLE_NAME);
	}
	
	public interface OnQueryNewListListener {
		public void onResult(boolean ok, List<ContactInfo> infos);
	}
	
	public interface OnUpdateNewListListener {
		public void onResult();
	}

	// Custom token
	public static final int TOKEN_QUERY_LIST = 1;
	
	public static final int TOKEN_UPDATE_LIST = 2;

	/**
	 * On a failed read the listener gets ok false. On success, an empty table gives ok true and an
	 * empty list.
	 */
	public void startQueryList(final OnQueryNewListListener listener) {
		innerCustom(TOKEN_QUERY_LIST, null, new OnOperateListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(OperateResult result) {
				if (null != listener) {
					listener.onResult(result.ok, (List<ContactInfo>)result.object);
				}
			}
		});
	}
	
	/**
	 * Replaces the whole stored list with requestFriends. The listener is told only that the work
	 * finished, not whether it succeeded, because OnUpdateResultObserver ignores result.ok.
	 */
	public void startUpdateList(List<ContactInfo> requestFriends, OnUpdateNewListListener listener) {
		innerCustom(TOKEN_UPDATE_LIST, new UpdateParams(requestFriends), new OnUpdateResultObserver(listener));
	}
		
	/**
	 * The list query reports ok only when the list was read. An
	 * unknown token returns a result with default fields.
	 */
	@Override
	protected OperateResult customInBackground(int token, Object cookie) {
		OperateResult ret = new OperateResult();
		switch (token) {
			case TOKEN_QUERY_LIST:
				ret.object = queryListBackground();
				ret.ok = (null != ret.object);
				break;
			case TOKEN_UPDATE_LIST:
				// The cookie must be the UpdateParams built by startUpdateList; any other object
				// fails this cast.
				final UpdateParams param = (UpdateParams)cookie;
				ret.ok = updateListBackground(param.requestList);
				break;
			default:
				break;
		}
		return ret;
	}
	
	/**
	 * Reads every row in nickname order. Returns an empty list when the table has no rows, and
	 * null when any step throws, which customInBackground turns into ok false. The database is
	 * closed in finally on both paths.
	 */
	private List<ContactInfo> queryListBackground() {
		List<ContactInfo> retList = null;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        try {
			// With the constants here the statement becomes select * from newfriend ORDER BY
			// NickName ASC;
			String sql = String.format("select * from %s ORDER BY %s;", mTableName, Table.DEFAULT_SORT_ORDER);
			Cursor cursor = db.rawQuery(sql, null);
			retList = new ArrayList<ContactInfo>();
			if (null != cursor) {
				while (cursor.moveToNext()) {
					ContactInfo item = createFromCursor(cursor);
					retList.add(item);
				}
				cursor.close();
			}
        } catch (Exception e) {
            e.printStackTrace();
            retList = null;
        } finally {
            db.close();
        }
        return retList;
	}

	/**
	 * Clears the table and writes newList inside one transaction, and returns true only when every
	 * row went in. A list that Utils.isEmpty accepts just empties the table and reports true.
	 */
	private boolean updateListBackground(final List<ContactInfo> newList) {
		boolean allOk = true;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Deleting first makes this a full replace: users missing from newList disappear from
			// the table.
			String sql = String.format("DELETE FROM %s;", mTableName);
			db.execSQL(sql);
			if (!Utils.isEmpty(newList)) {
				// Set to false before the loop so that an exception thrown inside it reports
				// failure.
				allOk = false;
				int count = newList.size();
				for (ContactInfo item : newList) {
					ContentValues values = getContentValues(item);
					// replace is insert-or-replace, and that statement-level conflict rule
					// overrides the column's ON CONFLICT ROLLBACK. A repeated UserId in newList
					// therefore overwrites the earlier row, and both still count as written. A
					// return of -1 marks a row that failed.
					long rowId = db.replace(mTableName, null, values);
					if (0 <= rowId) {
						-- count;
					}
				}
				// Example: with three items where one replace returns -1, count ends at 1, so
				// allOk is false even though the other two rows are committed.
				allOk = (0 == count);
			}
			// Reached only if nothing threw. Otherwise endTransaction rolls back the DELETE as
			// well, and the old list stays in place.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return allOk;
	}
	
	/**
	 * Expects a cursor over this table that is positioned on a row; Extra and _id are not read.
	 * Expand is parsed back through expandFromString, the counterpart of expandToString in
	 * getContentValues.
	 */
	public static ContactInfo createFromCursor(Cursor cursor) {
		String id = cursor.getString(cursor.getColumnIndex(Table.USER_ID));
		ContactInfo itemRet = new ContactInfo(id);
		itemRet.username = cursor.getString(cursor.getColumnIndex(Table.USER_NAME));
		itemRet.nickname = cursor.getString(cursor.getColumnIndex(Table.NICK_NAME));
		itemRet.photoid = cursor.getString(cursor.getColumnIndex(Table.PHOTO_ID));
		itemRet.gender = cursor.getInt(cursor.getColumnIndex(Table.GENDER));
		itemRet.showdevice = cursor.getInt(cursor.getColumnIndex(Table.SHOW_DEVICE));
		itemRet.about = cursor.getString(cursor.getColumnIndex(Table.ABOUT));
		itemRet.location_level1 = cursor.getString(cursor.getColumnIndex(Table.LOCATION_1));
		itemRet.location_level2 = cursor.getString(cursor.getColumnIndex(Table.LOCATION_2));
		itemRet.location_level3 = cursor.getString(cursor.getColumnIndex(Table.LOCATION_3));
		itemRet.expandFromString(cursor.getString(cursor.getColumnIndex(Table.EXPAND)));
		return itemRet;
	}
	
	/**
	 * Returns null for a null item. Otherwise it puts a value for every column except _id, so
	 * SQLite assigns the row id.
	 */
	public static ContentValues getContentValues(ContactInfo item) {
		ContentValues values = null;
		if (null != item) {
			values = new ContentValues();
			values.put(Table.USER_ID, item.id);
			values.put(Table.USER_NAME, item.username);
			values.put(Table.NICK_NAME, item.nickname);
			values.put(Table.PHOTO_ID, item.photoid);
			values.put(Table.GENDER, Integer.valueOf(item.gender));
			values.put(Table.SHOW_DEVICE, Integer.valueOf(item.showdevice));
			values.put(Table.ABOUT, item.about);
			values.put(Table.LOCATION_1, item.location_level1);
			values.put(Table.LOCATION_2, item.location_level2);
			values.put(Table.LOCATION_3, item.location_level3);
			values.put(Table.EXPAND, item.expandToString());
			// Extra is written as an empty string on every save, so anything stored there is
			// cleared by the next update.
			values.put(Table.EXTRA, "");
		}
		return values;
	}
	
	public static void createTable(SQLiteDatabase db) {
		try {
            // UserId is unique, and its ROLLBACK rule applies only to inserts or updates that
            // don't name their own conflict rule. The defaults cover any column a caller leaves
            // out.
            String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + "," + Table.USER_ID + " " + "TEXT NOT NULL UNIQUE ON CONFLICT ROLLBACK"
                    + "," + Table.USER_NAME + " " + "TEXT DEFAULT \"\""
                    + "," + Table.NICK_NAME + " " + "TEXT DEFAULT \"\""
                    + "," + Table.PHOTO_ID + " " + "TEXT DEFAULT \"\""
                    + "," + Table.GENDER + " " + "INTEGER DEFAULT -1"
                    + "," + Table.ABOUT + " " + "TEXT DEFAULT \"\""
                    + "," + Table.SHOW_DEVICE + " " + "INTEGER DEFAULT 0"
                    + "," + Table.LOCATION_1 + " " + "TEXT DEFAULT \"\""
                    + "," + Table.LOCATION_2 + " " + "TEXT DEFAULT \"\""
                    + "," + Table.LOCATION_3 + " " + "TEXT DEFAULT \"\""
                    + "," + Table.EXPAND + " " + "TEXT DEFAULT \"\""
                    + "," + Table.EXTRA + " " + "TEXT DEFAULT \"\"" + " )";
			db.execSQL(sql);
		} catch (SQLiteDoneException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dropping first means every stored row is lost on a schema upgrade, and the table comes back
	 * empty with the current columns.
	 */
	public static void upgradeTable(SQLiteDatabase db) {
		try {
			String sql = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
			db.execSQL(sql);
			createTable(db);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adapts OnUpdateNewListListener to the base listener. It is an inner class, not static, so
	 * each instance holds a reference to its table.
	 */
	class OnUpdateResultObserver implements OnOperateListener {
		public OnUpdateResultObserver(OnUpdateNewListListener listener) {
			mListener = listener;
		}
		@Override
		public void onResult(OperateResult result) {
			if (null != mListener) {
				mListener.onResult();
			}
		}
		OnUpdateNewListListener mListener;
	}
	
	/**
	 * Carries the request list through the innerCustom cookie to customInBackground.
	 */
	class UpdateParams {
		public UpdateParams(List<ContactInfo> request) {
			requestList = request;
		}
		public List<ContactInfo> requestList;
	}
}
