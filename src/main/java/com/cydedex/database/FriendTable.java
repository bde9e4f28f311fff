/*
 * Keeps one user's friend list in a SQLite table named friend and serves it to callers through
 * callbacks. Each public start method wraps its arguments, passes a token to innerCustom, and the
 * result comes back as an OperateResult through an OnOperateListener. customInBackground maps each
 * token to the private method that queries or writes the table. The full-list query also fills
 * mFriendsList, an in-memory cache that getContactInfo, getShowName and startQueryUser read before
 * going to the database. The static helpers define the schema and convert a row to a ContactInfo
 * and back.
 */
package com.cydedex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.data.ContactInfo;
import com.cydedex.manager.UserManager;
import com.cydedex.social.SocialPlatform;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FriendTable extends BaseTable
{
	/**
	 * Routes a token to its worker. The query branches set ok to true whatever the worker
	 * returned, so a failed read shows up only as a null or empty object. An unknown token returns
	 * an OperateResult that has not been filled in.
	 */
	@Override
	protected OperateResult customInBackground(int what, Object arg) {
		OperateResult or = new OperateResult();
		switch (what) {
		case TOKEN_QUERY_LIST:
			or.object = queryListBackground();
			or.ok = true;
			break;
		case TOKEN_QUERY_USER:
			or.object = queryUserBackground((String)arg);
			or.ok = true;
			break;
		case TOKEN_UPDATE_LIST:
			UpdateParams up = (UpdateParams)arg;
			or.ok = updateListBackground(up.addList, up.delList);
			break;
		case TOKEN_DELETE_FRIEND:
			DeleteParams dp = (DeleteParams)arg;
			or.ok = deleteFriendBackground(dp.userid);
			break;
		case TOKEN_QUERY_LIST_USER_IDS:
			or.object = queryUserIdsListBackground();
			or.ok = true;
			break;
		}
		return or;
	}
	
	public static final String TABLE_NAME = "friend";
	public final static int TOKEN_QUERY_LIST = 1;
	public static final int TOKEN_QUERY_USER = 2;
	public final static int TOKEN_UPDATE_LIST = 3;
	public final static int TOKEN_DELETE_FRIEND = 4;
	public static final int TOKEN_QUERY_LIST_USER_IDS = 5;
	/**
	 * Stays null until a full-list query returns ok, and is replaced as a whole by each later one;
	 * nothing else in this class writes it.
	 */
	private List<ContactInfo> mFriendsList = null;
	
	protected FriendTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME);
	}
	
	/**
	 * Opens the database for the currently logged-in user id before fetching the table, so the
	 * instance returned belongs to whichever user is current at call time.
	 */
	public static FriendTable getCurrInstance() {
		UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());
		return (FriendTable)UserDatabase.getCurrTable(TABLE_NAME);
	}
	
	public interface OnQueryUserListener {
		public void onResult(ContactInfo contactInfo);
	}
	
	/**
	 * Linear scan of the cache only, with no database access. It returns null for an empty id,
	 * before any successful list query, or when the id is not cached.
	 */
	public ContactInfo getContactInfo(String userId) {
		
		if (!TextUtils.isEmpty(userId) && null != mFriendsList) {
			for (ContactInfo contactInfo : mFriendsList) {
				if (null != contactInfo && userId.equals(contactInfo.id)) {
					return contactInfo;
				}
			}
		}
		
		return null;
	}
	
	public String getShowName(String userId) {
		ContactInfo contactInfo = getContactInfo(userId);
		// Falls back to the raw id, so for example an unknown "u42" is shown as "u42" rather than
		// as an empty string.
		return (null != contactInfo) ? contactInfo.showName() : userId;
	}

	public interface OnQueryUserIdsListener {
		public void onResult(boolean ok, List<String> idsLst);
	}

	public void startQueryUserIds(final OnQueryUserIdsListener l) {
		innerCustom(TOKEN_QUERY_LIST_USER_IDS, null, new OnOperateListener() {
			
			@Override
			public void onResult(OperateResult result) {
				if (null != l) {
					l.onResult(result.ok, (List<String>)result.object);
				}
			}
		});
	}

	public interface OnQueryListListener {
		public void onResult(boolean ok, List<ContactInfo> friendsLst);
	}
	
	/**
	 * A result that is not ok leaves the previous cache in place, and the listener still receives
	 * a copy of that older list. The listener gets a fresh list, so callers can change it without
	 * touching mFriendsList.
	 */
	public void startQueryList(final boolean includeSelf, final OnQueryListListener l) {
		innerCustom(TOKEN_QUERY_LIST, null, new OnOperateListener() {
			
			@Override
			public void onResult(OperateResult result) {
				if (result.ok) {
					mFriendsList = (List<ContactInfo>) result.object;
				}
				
				if (null != l) {
					
					List<ContactInfo> tempList = null;
					if (mFriendsList != null) {
						tempList = new ArrayList<ContactInfo>();
						for (ContactInfo contactInfo : mFriendsList) {
							if (includeSelf) {
								tempList.add(contactInfo);
							} else {
								// The comparison ignores case, so a self entry stored as "ABC" is
								// still dropped when the current user id is "abc".
								if (!contactInfo.id.equalsIgnoreCase(UserManager.userId())) {
									tempList.add(contactInfo);
								}
							}
						}
					}
					
					l.onResult(result.ok, tempList);
				}
			}
		});
	}
	
	/**
	 * The listener is never called for an empty id or when no listener is passed. On a cache hit
	 * it is called before this method returns, and otherwise it is called from the query result. A
	 * miss in both cache and table delivers null.
	 */
	public void startQueryUser(String userid, final OnQueryUserListener l) {
		
		if (TextUtils.isEmpty(userid) || null == l) {
			return;
		}
		
		ContactInfo contactInfo = getContactInfo(userid);
		if (null != contactInfo) {
			l.onResult(contactInfo);
		} else {
			innerCustom(TOKEN_QUERY_USER, userid, new OnOperateListener() {
				
				@Override
				public void onResult(OperateResult result) {
					l.onResult((ContactInfo)result.object);
				}
			});
		}
	}

	class DeleteParams {
		public DeleteParams(String u) {
			userid = u;
		}
		public String userid;
	}
	
	/**
	 * Runs as a single-statement transaction and reports success even when no row matched the id.
	 * The database is closed when the method finishes.
	 */
	private boolean deleteFriendBackground(String userid) {
		boolean ret = false;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			String sql = String.format("DELETE FROM %s WHERE %s=?;",
					mTableName, Table.USER_ID);
			db.execSQL(sql, new Object[] { userid });
			db.setTransactionSuccessful();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		
		return ret;
	}
	
	public interface OnDeleteListListener {
		public void onResult(boolean ok);
	}

	public interface OnDeleteAllListListener {
		public void onResult(boolean ok);
	}

	public void deleteFriendOperate(String userid, OnDeleteListListener l) {
		DeleteParams dp = new DeleteParams(userid);
		innerCustom(TOKEN_DELETE_FRIEND, dp, new OnDeleteResultObserver(l));
	}
	
	class OnDeleteResultObserver implements OnOperateListener {
		
		public OnDeleteResultObserver(OnDeleteListListener l) {
			mListener = l;
		}
		
		OnDeleteListListener mListener = null;
		@Override
		public void onResult(OperateResult result) {
			// The null check on result keeps a missing result from turning into an exception; in
			// that case the listener is simply not called.
			if (null != mListener && null != result) {
				mListener.onResult(result.ok);
			}
		}
		
	};
	
	class UpdateParams {
		public UpdateParams(List<ContactInfo> a, List<String> d) {
			addList = a;
			delList = d;
		}
		public List<ContactInfo> addList;
		public List<String> delList;
	}
	
	public interface OnUpdateListListener {
		public void onResult(boolean ok);
	}

	public void startUpdateList(List<ContactInfo> add, List<String> del, OnUpdateListListener l) {
		UpdateParams up = new UpdateParams(add, del);
		innerCustom(TOKEN_UPDATE_LIST, up, new OnUpdateResultObserver(l));
	}
	
	class OnUpdateResultObserver implements OnOperateListener {

		public OnUpdateResultObserver(OnUpdateListListener l) {
			mListener = l;
		}
		
		OnUpdateListListener mListener = null;
		@Override
		public void onResult(OperateResult result) {
			if (null != mListener && null != result) {
				mListener.onResult(result.ok);
			}
		}
		
	};

	/**
	 * Only user_id is selected, so column 0 is that id. Ids come back in nickname order, not id
	 * order.
	 */
	private List<String> queryUserIdsListBackground() {
		List<String> temp = null;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		
		try {
			String sql = String.format("select %s from %s ORDER BY %s;",
					Table.USER_ID,
					mTableName,
					Table.DEFAULT_SORT_ORDER);
			Cursor c = db.rawQuery(sql, null);
			temp = new ArrayList<String>();
			if (c != null) {
				while (c.moveToNext()) {
					String item = c.getString(0);
					temp.add(item);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		return temp;
	}

	/**
	 * An exception thrown by rawQuery happens before temp is created, so the caller gets null. A
	 * failure while reading rows returns the rows read so far.
	 */
	private List<ContactInfo> queryListBackground() {
		List<ContactInfo> temp = null;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		
		try {
			String sql = String.format("select * from %s ORDER BY %s;",  
										mTableName,
										Table.DEFAULT_SORT_ORDER);
			Cursor c = db.rawQuery(sql, null);
			temp = new ArrayList<ContactInfo>();
			if (c != null) {
				while (c.moveToNext()) {
					ContactInfo item = createFromCursor(c);
					temp.add(item);
				}
				
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		
		return temp;
	}
	
	/**
	 * The id is bound as a parameter instead of being formatted into the SQL. Only the first row
	 * is read; user_id is unique, so there is at most one.
	 */
	private ContactInfo queryUserBackground(String userid) {
		ContactInfo result = null;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = null;
		
		try {
			String sql = String.format("select * from %s where %s=?;",  
										mTableName,
										Table.USER_ID);
			c = db.rawQuery(sql, new String[] { userid });
			if (c != null && c.moveToNext()) {
				result = createFromCursor(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		
		return result;
	}
	
	/**
	 * Replaces the whole table with addList minus any entry whose id is in delList. For example,
	 * add [A, B, C] with del ["B"] writes A and C, so modifyCount starts at 2 and drops to 0 after
	 * two inserts, and the method returns true. An empty or null addList clears the table and
	 * returns true.
	 */
	private boolean updateListBackground(List<ContactInfo> addList, List<String> delList) {
		List<ContactInfo> newList = new ArrayList<ContactInfo>();
		if (!Utils.isEmpty(addList)) {
			for (ContactInfo contactInfo : addList) {
				if (null == delList) {
					newList.add(contactInfo);
				} else if (!delList.contains(contactInfo.id)) {
					newList.add(contactInfo);
				}
			}
		}
		
		// Counts down once per successful insert. Ending at exactly zero means every kept contact
		// was written; a failed insert returns -1 and leaves the count above zero.
		int modifyCount = newList.size();
		
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The delete runs in the same transaction as the inserts, so without
			// setTransactionSuccessful the old rows remain.
			String sql = String.format("DELETE FROM %s;", mTableName);
			db.execSQL(sql);
			
			for (ContactInfo info : newList) {
				ContentValues cv = getContentValues(info);
				long rowid = db.insert(mTableName, null, cv);
				if (0 <= rowid) {
					modifyCount--;
				}
			}
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		
		return (modifyCount == 0);
	}
	
	/**
	 * Drops the table with all its rows and recreates it with the current schema.
	 */
	public static void upgradeTable(SQLiteDatabase db) {
		try {
			final String DROP = "DROP TABLE IF EXISTS %s;";
			db.execSQL(String.format(DROP, TABLE_NAME));
			createTable(db);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	public final static class Table implements BaseColumn {

		public static final String USER_ID = "user_id";
		public static final String USER_NAME = "user_name";
		public static final String NICK_NAME = "nick_name";
		public static final String PHOTO_ID = "photo_id";
		public static final String ABOUT = "about";
		public static final String GENDER = "gender";
		public static final String SHOW_DEVICE = "show_device";
		public static final String LOCATION_1 = "location1";
		public static final String LOCATION_2 = "location2";
		public static final String LOCATION_3 = "location3";
		public static final String ACCOUNT_TYPE = "account_type";
		public static final String PHOTO_URL = "photo_url";
		public static final String SHARE_MOMENT = "sharemoment";
		public static final String HIDE_MOMENT = "hidemoment";
		public static final String EXPAND = "expand";
		/**
		 * Used by both list queries, so list order follows nickname rather than insertion order.
		 */
		public static final String DEFAULT_SORT_ORDER = NICK_NAME + " ASC";
		public static final String EXTRA = "extra";
	}

	/**
	 * Looks up each column by name, so it works for any query that selects these columns, such as
	 * select *. A column that is missing from the cursor makes getColumnIndex return -1.
	 */
	public static ContactInfo createFromCursor(Cursor cursor) {
		ContactInfo itemRet = null;
		String id = cursor.getString(cursor.getColumnIndex(Table.USER_ID));
		itemRet = new ContactInfo(id);

		itemRet.username = cursor.getString(cursor.getColumnIndex(Table.USER_NAME));
		itemRet.nickname = cursor.getString(cursor.getColumnIndex(Table.NICK_NAME));
		itemRet.photoid = cursor.getString(cursor.getColumnIndex(Table.PHOTO_ID));
		itemRet.gender = cursor.getInt(cursor.getColumnIndex(Table.GENDER));
		itemRet.showdevice = cursor.getInt(cursor.getColumnIndex(Table.SHOW_DEVICE));
		itemRet.about = cursor.getString(cursor.getColumnIndex(Table.ABOUT));
		itemRet.location_level1 = cursor.getString(cursor.getColumnIndex(Table.LOCATION_1));
		itemRet.location_level2 = cursor.getString(cursor.getColumnIndex(Table.LOCATION_2));
		itemRet.location_level3 = cursor.getString(cursor.getColumnIndex(Table.LOCATION_3));
		itemRet.account_type = cursor.getInt(cursor.getColumnIndex(Table.ACCOUNT_TYPE));
		itemRet.photoid = cursor.getString(cursor.getColumnIndex(Table.PHOTO_URL));
		itemRet.sharemoment = cursor.getInt(cursor.getColumnIndex(Table.SHARE_MOMENT));
		itemRet.hidemoment = cursor.getInt(cursor.getColumnIndex(Table.HIDE_MOMENT));
		// The expand column holds a string form that ContactInfo parses; getContentValues writes
		// it with expandToString.
		itemRet.expandFromString(cursor.getString(cursor.getColumnIndex(Table.EXPAND)));

		return itemRet;
	}

	/**
	 * Returns null for a null item. Every column except _id is filled in, and extra is always
	 * written as an empty string.
	 */
	public static ContentValues getContentValues(ContactInfo item) {
		ContentValues cv = null;
		if (null != item) {
			cv = new ContentValues();
			cv.put(Table.USER_ID, item.id);
			cv.put(Table.USER_NAME, item.username);
			cv.put(Table.NICK_NAME, item.nickname);
			cv.put(Table.PHOTO_ID, item.photoid);
			cv.put(Table.GENDER, item.gender);
			cv.put(Table.SHOW_DEVICE, item.showdevice);
			cv.put(Table.ABOUT, item.about);
			cv.put(Table.LOCATION_1, item.location_level1);
			cv.put(Table.LOCATION_2, item.location_level2);
			cv.put(Table.LOCATION_3, item.location_level3);
			cv.put(Table.ACCOUNT_TYPE, item.account_type);
			cv.put(Table.PHOTO_URL, item.photoid);
			cv.put(Table.SHARE_MOMENT, item.sharemoment);
			cv.put(Table.HIDE_MOMENT, item.hidemoment);
			cv.put(Table.EXPAND, item.expandToString());
			cv.put(Table.EXTRA, "");
		}

		return cv;
	}

	/**
	 * The format has 18 placeholders: the table name, then 17 columns. Arguments are matched by
	 * position, so reordering the column list without also reordering the type clauses would give
	 * columns the wrong type and default. For example, gender takes the INTEGER DEFAULT -1 clause
	 * and sharemoment the INTEGER DEFAULT 1 clause.
	 */
	public static void createTable(SQLiteDatabase db) {
		try {
			// Under SQLite's ON CONFLICT ROLLBACK, inserting a user_id that already exists rolls
			// back the whole enclosing transaction, not just that one insert.
			final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS %s("
					+ "%s INTEGER PRIMARY KEY AUTOINCREMENT," + "%s TEXT NOT NULL UNIQUE ON CONFLICT ROLLBACK,"
					+ "%s TEXT DEFAULT \"\"," + "%s TEXT DEFAULT \"\"," + "%s TEXT DEFAULT \"\","
					+ "%s INTEGER DEFAULT -1," + "%s TEXT DEFAULT \"\"," + "%s INTEGER DEFAULT 0,"
					+ "%s TEXT DEFAULT \"\"," + "%s TEXT DEFAULT \"\"," + "%s TEXT DEFAULT \"\","
					+ "%s INTEGER DEFAULT 0," + "%s TEXT DEFAULT \"\"," + "%s INTEGER DEFAULT 1,"
					+ "%s INTEGER DEFAULT 0," + "%s TEXT DEFAULT \"\"," + "%s TEXT DEFAULT \"\" )";
			db.execSQL(String.format(CREATE_TABLE, TABLE_NAME, // friend
					"_id",
					Table.USER_ID,
					Table.USER_NAME,
					Table.NICK_NAME,
					Table.PHOTO_ID,
					Table.GENDER,
					Table.ABOUT,
					Table.SHOW_DEVICE,
					Table.LOCATION_1,
					Table.LOCATION_2,
					Table.LOCATION_3,
					Table.ACCOUNT_TYPE,
					Table.PHOTO_URL,
					Table.SHARE_MOMENT,
					Table.HIDE_MOMENT,
					Table.EXPAND,
					Table.EXTRA));
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
}
