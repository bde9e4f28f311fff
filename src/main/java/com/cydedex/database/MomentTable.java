/*
 * Keeps each user's moments (posts with text, resource ids, comments and likes) in a SQLite table
 * and serves reads and writes for them. Each public start method packs its arguments into a params
 * object, or passes them directly, and hands them to innerCustom with a TOKEN constant.
 * customInBackground switches on that token, runs the matching private worker and fills an
 * OperateResult, which the given listener unwraps. Comments, likes and resource ids are stored as
 * JSON array text beside their counts, and createFromCursor and getContentValues convert between
 * rows and MomentItem. Every private worker that opens a database handle closes it before
 * returning.
 */
package com.cydedex.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.data.CommentItem;
import com.cydedex.data.MomentItem;
import com.cydedex.manager.UserManager;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("DefaultLocale")
public class MomentTable extends BaseTable
{
	public static final String TABLE_NAME					= "moment";
	
	public static interface OnQueryListListener {
		public void onResult(boolean ok, List<MomentItem> ls);
	}
	
	/**
	 * Opens the database for UserManager's current user id on every call, then fetches this table
	 * from UserDatabase by name and casts it.
	 */
	public static MomentTable getCurrInstance() {
		UserDatabase.openDatabase(CydedexApp.getAppContext(), 
				UserManager.userId());
		return (MomentTable) UserDatabase.getCurrTable(TABLE_NAME);
	}
	
	//////////////////////////////////////////Column
	public static final class Table implements BaseColumn {
		public static final String MOMENT_ID					= "moment_id";
		public static final String USER_ID						= "user_id";
		public static final String DESCRIBE						= "describe";
		public static final String RESOURCE_ID					= "resource_id";
		public static final String TIMESTAMP					= "timestamp";
		public static final String COMMENTS						= "comments";
		public static final String COMMENT_COUNT				= "comment_count";
		public static final String LIKES						= "likes";
		public static final String LIKE_COUNT					= "like_count";

		/**
		 * Largest moment id first. Queries page downward from the top of this order, and
		 * delOldListBackgroud keeps the top of it.
		 */
		public static final String DEFAULT_SORT_ORDER 		 	= MOMENT_ID + " DESC";

		/**
		 * Refers to the same array object as sMomentProjection, not a copy; it lists the row id
		 * and every data column in schema order.
		 */
		public static final String[] sProjection = sMomentProjection;
	}
	//////////////////////////////////////////Column

	private static final String[] sMomentProjection = {
	    	Table.ID,
			Table.MOMENT_ID,
			Table.USER_ID,
			Table.DESCRIBE,
			Table.RESOURCE_ID,
			Table.TIMESTAMP,
			Table.COMMENTS,
			Table.COMMENT_COUNT,
			Table.LIKES,
			Table.LIKE_COUNT
	    };
	
	protected MomentTable(SQLiteOpenHelper openHelper) {
		super(openHelper, TABLE_NAME);
	}

	/**
	 * Number of rows, counted from the highest moment id, that delOldListBackgroud keeps.
	 */
	public static final int MAX_LIST_SIZE					= 280;
	
	/**
	 * Tokens passed to innerCustom and matched in customInBackground; each value must stay
	 * distinct.
	 */
	public final static int TOKEN_QUERY_LIST				= 1;
	public final static int TOKEN_MERGE_LIST				= 2;
	public final static int TOKEN_INSERT_ITEM				= 3;
	public final static int TOKEN_DELETE_ITEM				= 4;
	public final static int TOKEN_ADD_COMMENT				= 5;
	public final static int TOKEN_DEL_COMMENT				= 6;
	public final static int TOKEN_DEL_OLD_LIST				= 7;
	public final static int TOKEN_DEL_FRIEND_MOMENTS		= 8;

	/**
	 * Arguments for TOKEN_QUERY_LIST: momentId is an exclusive upper bound for paging, userId
	 * narrows the rows to one author, and count caps the rows.
	 */
	class QueryParams {
		public String momentId;
		public String userId;
		public int count;
		
		public QueryParams(String momentId, String userId, int count) {
			this.momentId = momentId;
			this.userId = userId;
			this.count = count;
		}
	}
	
	/**
	 * Arguments for TOKEN_MERGE_LIST; either list may be null or empty.
	 */
	class MergeParams {
		public List<MomentItem> mergeMoments;
		public List<String> delMoments;
		
		public MergeParams(List<MomentItem> add, List<String> del) {
			mergeMoments = add;
			delMoments = del;
		}
	}
	
	class CommentParams {
		public String momentId;
		public CommentItem comment = null;
		
		public CommentParams(String momentId, CommentItem item) {
			this.momentId = momentId;
			comment = item;
		}
	}
	
	/**
	 * The listener always receives ok true and a list that may be empty, because the query worker
	 * catches its own errors.
	 */
	public void startQueryList(String momentId, String userId, int count, final OnQueryListListener l) {
		innerCustom(TOKEN_QUERY_LIST, 
				new QueryParams(momentId, userId, count), 
				new OnOperateListener() {
					
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(OperateResult prms) {
				if (l != null) {
					// The unchecked cast holds because the TOKEN_QUERY_LIST case always stores a
					// List<MomentItem> as the object.
					l.onResult(prms.ok, (List<MomentItem>)prms.object);
				}
			}
		});
	}
	
	public void startMergeList(List<MomentItem> mergeMoments, 
								List<String> delMoments, 
								OnUpdateResultListener l) {
		
		innerCustom(TOKEN_MERGE_LIST, 
					new MergeParams(mergeMoments, delMoments), 
					new OnUpdateResultObserver(l));
	}
	
	public void startInsertMoment(MomentItem item,
									OnUpdateResultListener l) {
		innerCustom(TOKEN_INSERT_ITEM, item, new OnUpdateResultObserver(l));
	}
	
	public void startDeleteMoment(String momId,
									OnUpdateResultListener l) {
		innerCustom(TOKEN_DELETE_ITEM, momId, new OnUpdateResultObserver(l));
	}
	
	public void startAddComment(String momId, CommentItem comment,
								OnUpdateResultListener l) {
		innerCustom(TOKEN_ADD_COMMENT, 
					new CommentParams(momId, comment), 
					new OnUpdateResultObserver(l));		
	}
	
	public void startDeleteComment(String momId, CommentItem comment,
									OnUpdateResultListener l) {
		innerCustom(TOKEN_DEL_COMMENT, 
					new CommentParams(momId, comment), 
					new OnUpdateResultObserver(l));		
	}
	
	/**
	 * Trims the table to the newest MAX_LIST_SIZE moments; on success the lowest kept id is
	 * written to UserProfile under min_momentid.
	 */
	public void startDelOldList() {
		innerCustom(TOKEN_DEL_OLD_LIST, null, new OnOperateListener() {
			
			@Override
			public void onResult(OperateResult prms) {
				// The object is null when the table was empty, and then nothing is written.
				if (prms.ok && prms.object != null) {
					String minMomentId = (String) prms.object;
					UserProfile.writeString("min_momentid", minMomentId);
				}
			}
		});
	}
	
	public void startDelFriendMoments(String userId) {
		// No listener is attached, so the outcome is not reported.
		innerCustom(TOKEN_DEL_FRIEND_MOMENTS, userId, null);
	}
	
	@Override
	protected OperateResult customInBackground(int token, Object prms) {
		OperateResult ret = new OperateResult();

		switch (token) {
		case TOKEN_QUERY_LIST:
			QueryParams qp = (QueryParams) prms;
			// The worker takes userId first, so the two ids are passed in the reverse of
			// QueryParams order.
			ret.object = queryListBackground(qp.userId, qp.momentId, qp.count);
			ret.ok = true;
			break;
			
		case TOKEN_MERGE_LIST:
			MergeParams mp = (MergeParams) prms;
			ret.ok = mergeListBackground(mp.mergeMoments, mp.delMoments);
			break;

		case TOKEN_INSERT_ITEM:
			ret.ok = insertMomentBackground((MomentItem)prms);
			break;
			
		case TOKEN_DELETE_ITEM:
			ret.ok = deleteMomentBackground((String)prms);
			break;
			
		case TOKEN_ADD_COMMENT:
			CommentParams cmp = (CommentParams) prms;
			ret.ok = addCommentBackground(cmp.momentId, cmp.comment);
			break;
			
		case TOKEN_DEL_COMMENT:
			cmp = (CommentParams) prms;
			ret.ok = delCommentBackground(cmp.momentId, cmp.comment);
			break;
			
		case TOKEN_DEL_OLD_LIST:
			ret.object = delOldListBackgroud();
			ret.ok = true;
			break;
			
		case TOKEN_DEL_FRIEND_MOMENTS:
			String userId = (String) prms;
			ret.ok = delFriendMomentsBackground(userId);
			break;
		// An unknown token returns the OperateResult as constructed.
		default:
			break;
		}
		
		return ret;
	}
	
	public static final int DEF_QUERY_COUNTS				= 20;
	
	@SuppressLint("DefaultLocale")
	private List<MomentItem> queryListBackground(String userId, String maxId, int count) {
		List<MomentItem> retList = new ArrayList<MomentItem>();
		
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		
		String whereClause = "";
		String[] whereArgs = null;
		String baseSql = String.format("select * from %s", 
								mTableName);
																							
		// Four cases: userId and maxId give "moment_id<? and user_id=?", userId alone gives
		// "user_id=?", maxId alone gives "moment_id<?", and neither leaves whereClause empty with
		// null args, so all rows are selected.
		if (!TextUtils.isEmpty(userId)) {
			if (!TextUtils.isEmpty(maxId)) {
				whereClause = String.format("where %s<? and %s=?", 
						Table.MOMENT_ID, Table.USER_ID);
				whereArgs = new String[]{maxId, userId};
			} else {
				whereClause = String.format("where %s=?", 
						Table.USER_ID);
				whereArgs = new String[]{userId};
			}
		} else {
			if (!TextUtils.isEmpty(maxId)) {
				whereClause = String.format("where %s<?", 
						Table.MOMENT_ID);
				whereArgs = new String[]{maxId};
			}
		}
		
		// A zero or negative count falls back to DEF_QUERY_COUNTS.
		int i = count <= 0 ? DEF_QUERY_COUNTS : count;
		String order = String.format("ORDER BY %s", Table.DEFAULT_SORT_ORDER);
		
		// String.format uses the default locale for %d here, which the DefaultLocale lint
		// suppression covers.
		String limit = String.format("limit %d ;", i);
		
		try {
			// For userId "7", maxId "100" and count 0 this builds "select * from moment where
			// moment_id<? and user_id=?  ORDER BY moment_id DESC limit 20 ;" bound to ["100",
			// "7"]. The whereArgs order must match the placeholder order.
			String finalSql = baseSql + " " + whereClause + "  " + order + " " + limit;
			Cursor cursor = db.rawQuery(finalSql, whereArgs);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					MomentItem item = createFromCursor(cursor);
					retList.add(item);
				}
				
				cursor.close();
			}
		} catch (Exception e) {
			// Errors are only printed, so the caller receives whatever rows were read before the
			// failure.
			e.printStackTrace();
		} finally {
			db.close();
		}
		return retList;
	}
	
	private boolean mergeListBackground(List<MomentItem> mergeMoments, List<String> delMoments) {
		boolean ret = true;
		// Having nothing to merge or delete counts as success and skips opening the database.
		if (Utils.isEmpty(mergeMoments) && Utils.isEmpty(delMoments)) return ret;
		
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		try {
			// Deletes run before replaces, so an id present in both lists ends with the merged row
			// stored.
			db.beginTransaction();
			deleteMomentsBackground(db, delMoments);
			mergeMomentsBackground(db, mergeMoments);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			db.endTransaction();
			db.close();
		}
		
		return ret;
	}
	
	private boolean insertMomentBackground(MomentItem moment) {
		boolean ok = true;
		// A null moment is treated as nothing to insert and reports success.
		if (moment == null) return ok;
		
		ok = false;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues value = getContentValues(moment);
			// A repeated moment id throws here, so ok stays false and the transaction rolls back.
			ok = 0L <= db.insertWithOnConflict(mTableName, null, value, SQLiteDatabase.CONFLICT_ABORT);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return ok;
	}
	
	private boolean deleteMomentBackground(String momId) {
		boolean ok = true;
		// An empty id reports success without opening the database.
		if (TextUtils.isEmpty(momId)) return ok;

		ok = false;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The transaction commits, and ok becomes true, only when at least one row matched;
			// deleting an absent id reports false.
			if (0 < db.delete(mTableName, Table.MOMENT_ID + "=?", 
																new String[]{momId})) {
				db.setTransactionSuccessful();
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return ok;
	}
	
	private boolean addCommentBackground(String momentId, CommentItem comment) {
		boolean ok = false;
		// Unlike the delete workers, missing input here reports false.
		if (TextUtils.isEmpty(momentId) || comment == null) return ok;

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Reads the stored row first and rewrites only the list and count the comment belongs to,
		// as a read, modify, write on this one handle.
		MomentItem moment = getMomentBackground(db, momentId);
		if (moment == null) {
			db.close();
			return ok;
		}
		
		try {
			// addComment changes the in-memory moment; its like or comment list and count are read
			// back right after to build the update.
			moment.addComment(comment);
			
			ContentValues value = new ContentValues();
			if (comment.isLike()) {
				value.put(Table.LIKES, commentsToJson(moment.like));
				value.put(Table.LIKE_COUNT, moment.like_count);
			} else {
				value.put(Table.COMMENTS, commentsToJson(moment.comment));
				value.put(Table.COMMENT_COUNT, moment.comment_count);
			}
			
			db.beginTransaction();
			// update returns the changed row count, and this test accepts any count, including
			// zero.
			if (0 <= db.update(mTableName, value, Table.MOMENT_ID + "=?", 
														new String[]{moment.momentid})) {
				db.setTransactionSuccessful();
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return ok;
	}
	
	private boolean delCommentBackground(String momentId, CommentItem comment) {
		boolean ok = false;
		if (TextUtils.isEmpty(momentId) || comment == null) return ok;

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		MomentItem moment = getMomentBackground(db, momentId);
		ContentValues value = null;
		// value stays null when the moment is missing or delComment reports no removal; then
		// nothing is written and false is returned.
		if (moment != null && moment.delComment(comment)) {
			value = new ContentValues();
			if (comment.isLike()) {
				value.put(Table.LIKE_COUNT, moment.like_count);
				value.put(Table.LIKES, commentsToJson(moment.like));
			} else {
				value.put(Table.COMMENT_COUNT, moment.comment_count);
				value.put(Table.COMMENTS, commentsToJson(moment.comment));
			}
		}
		
		if (value == null) {
			db.close();
			return ok;
		}
		
		try {
			db.beginTransaction();
			if (0 <= db.update(mTableName, value, Table.MOMENT_ID + "=?", 
														new String[]{moment.momentid})) {
				db.setTransactionSuccessful();
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return ok;
	}
	
	/**
	 * Uses the caller's handle and leaves it open. Returns the first matching row, or null when
	 * none matches or the query fails; moment_id is UNIQUE, so at most one row can match.
	 */
	private MomentItem getMomentBackground(SQLiteDatabase db, String momentId) {
		MomentItem moment = null;
		try {
			String sql = String.format("select * from %s where %s=?;", 
										mTableName, Table.MOMENT_ID);
					
			Cursor cursor = db.rawQuery(sql, new String[]{momentId});
			if (cursor != null) {
				if (cursor.moveToNext()) {
					moment = createFromCursor(cursor);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return moment;
	}
	
	private void mergeMomentsBackground(SQLiteDatabase db, List<MomentItem> mergeMoments) {
		if (Utils.isEmpty(mergeMoments)) return;

		try {
			// An exception stops the loop, and rows written earlier in it stay within the caller's
			// transaction.
			for (MomentItem moment : mergeMoments) {
				ContentValues value = getContentValues(moment);
				// replace is INSERT OR REPLACE: a row with the same moment_id is deleted and the
				// new row is inserted with a fresh autoincrement ID.
				db.replace(mTableName, null, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteMomentsBackground(SQLiteDatabase db, List<String> delMoments) {
		if (Utils.isEmpty(delMoments)) return;

		try {
			// one placeholder per id: "?, ?, ... ?"
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < delMoments.size(); i++) {
				sb.append("?, ");
			}
			
			// Removes only the final comma: for three ids "?, ?, ?, " becomes "?, ?, ? ", and SQL
			// ignores the trailing space.
			sb.replace(sb.length() - 2, sb.length()-1, "");
			
			String sql = String.format("DELETE FROM %s WHERE %s In (%s);", mTableName, Table.MOMENT_ID, sb.toString());
			// toArray keeps list order, binding each id to one placeholder.
			db.execSQL(sql, delMoments.toArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String delOldListBackgroud() {
		String minMomentId = null;
		// The inner select takes the MAX_LIST_SIZE largest ids and MIN picks the lowest of them.
		// With 300 rows holding ids 1 to 300 it yields 21, and the delete below removes ids 1 to
		// 20. With 280 rows or fewer, the minimum is the smallest id and nothing is deleted.
		String baseSql = String.format("select MIN(%s) from (select %s from %s ORDER BY %s limit %d)", 
										Table.MOMENT_ID, Table.MOMENT_ID, mTableName, 
										Table.DEFAULT_SORT_ORDER, MAX_LIST_SIZE);
		
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery(baseSql , null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// MIN over an empty table yields SQL NULL, which getString returns as null, so
					// the delete is skipped.
					minMomentId = cursor.getString(0);
				}
				cursor.close();
				
				if (minMomentId != null) {
					// This delete runs outside a transaction. If it throws, the exception is
					// printed and the cut-off id is still returned.
					db.delete(mTableName, Table.MOMENT_ID + "<?", 
										  new String[]{minMomentId});
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return minMomentId;
	}

	private boolean delFriendMomentsBackground(String userId) {
		boolean ok = true;
		// An empty user id reports success without touching the table.
		if (TextUtils.isEmpty(userId)) return ok;

		ok = false;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Removes every row by that author; ok is true only when at least one row was deleted.
			if (0 < db.delete(mTableName, Table.USER_ID + "=?", 
																new String[]{userId})) {
				db.setTransactionSuccessful();
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return ok;
	}
	
	/** The comments or likes as stored in their JSON column. */
	private static String commentsToJson(List<CommentItem> items) {
		JSONArray arr = new JSONArray();
		if (items != null) {
			for (CommentItem item : items) {
				arr.put(item.toJsonObj());
			}
		}
		return arr.toString();
	}

	private static List<CommentItem> commentsFromJson(JSONArray arr, boolean likes) throws JSONException {
		List<CommentItem> items = new ArrayList<CommentItem>();
		// Likes are built with CommentItem(true) and filled by fromJsonObj, while comments go
		// through CommentItem.createFromJson.
		for (int i = 0; i < arr.length(); i++) {
			CommentItem item;
			if (likes) {
				item = new CommentItem(true);
				item.fromJsonObj(arr.getJSONObject(i));
			} else {
				item = CommentItem.createFromJson(arr.getJSONObject(i));
			}
			items.add(item);
		}
		return items;
	}

	/**
	 * Collects each element as a string, in array order.
	 */
	private static List<String> imagesFromJson(JSONArray arr) throws JSONException {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < arr.length(); i++) {
			ids.add(arr.getString(i));
		}
		return ids;
	}

	/**
	 * Scalar columns are read before the JSON ones, so a parse failure keeps the ids, text, time
	 * and counts.
	 */
	public static MomentItem createFromCursor(Cursor cursor) {
		
		MomentItem aMoment = new MomentItem();
		
		aMoment.momentid = cursor.getString(
				cursor.getColumnIndex(Table.MOMENT_ID));
		
		aMoment.userid = cursor.getString(
				cursor.getColumnIndex(Table.USER_ID));
		
		aMoment.describe = cursor.getString(
				cursor.getColumnIndex(Table.DESCRIBE));
		
		aMoment.timestamp = cursor.getLong(
				cursor.getColumnIndex(Table.TIMESTAMP));
		
		aMoment.comment_count = cursor.getInt(
				cursor.getColumnIndex(Table.COMMENT_COUNT));
		
		aMoment.like_count = cursor.getInt(
				cursor.getColumnIndex(Table.LIKE_COUNT));
		
		// The three JSON columns are parsed in the order resources, comments, likes. At the first
		// failure the error is printed and that list and the ones after it keep MomentItem's
		// defaults.
		try {
			String content = cursor.getString(
					cursor.getColumnIndex(Table.RESOURCE_ID));
			aMoment.resourceid = imagesFromJson(new JSONArray(content));
			
			content = cursor.getString(
					cursor.getColumnIndex(Table.COMMENTS));
			aMoment.comment = commentsFromJson(new JSONArray(content), false);
			
			content = cursor.getString(
					cursor.getColumnIndex(Table.LIKES));
			aMoment.like = commentsFromJson(new JSONArray(content), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return aMoment;
	}
	
	/**
	 * Returns null for a null item. Counts are copied from the item as they are, not recounted
	 * from its lists. A null resourceid list is stored as an empty JSON array, and null comment or
	 * like lists are written by commentsToJson as "[]".
	 */
	public static ContentValues getContentValues(MomentItem item) {
		ContentValues values = null;
		if (item != null) {
			values = new ContentValues();
			values.put(Table.MOMENT_ID, item.momentid);
			values.put(Table.USER_ID, item.userid);
			values.put(Table.DESCRIBE, item.describe);
			values.put(Table.TIMESTAMP, item.timestamp);
			values.put(Table.RESOURCE_ID, new JSONArray(item.resourceid != null ? item.resourceid : new ArrayList<String>()).toString());
			values.put(Table.COMMENTS, commentsToJson(item.comment));
			values.put(Table.LIKES, commentsToJson(item.like));
			values.put(Table.COMMENT_COUNT, item.comment_count);
			values.put(Table.LIKE_COUNT, item.like_count);
		}
		
		return values;
	}
	
	/**
	 * IF NOT EXISTS lets this run on a database that already has the table. moment_id is UNIQUE,
	 * and the comment and like columns default to empty JSON array text.
	 */
	public static void createTable(SQLiteDatabase db) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
				.append("(")
				.append(Table.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(Table.MOMENT_ID + " INTEGER UNIQUE ON CONFLICT ROLLBACK,")
				.append(Table.USER_ID + " INTEGER DEFAULT -1,")
				.append(Table.DESCRIBE + " TEXT DEFAULT \"\",")
				.append(Table.RESOURCE_ID + " TEXT DEFAULT \"\",")
				.append(Table.TIMESTAMP + " INTEGER DEFAULT -1,")
				.append(Table.COMMENTS + " TEXT DEFAULT \"[]\",")
				.append(Table.COMMENT_COUNT + " INTEGER DEFAULT 0,")
				.append(Table.LIKES + " TEXT DEFAULT \"[]\",")
				.append(Table.LIKE_COUNT + " INTEGER DEFAULT 0")
				.append(")");
			
			db.execSQL(sb.toString());
			
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	public static void upgradeTable(SQLiteDatabase db) {
		try {
			// Discards every stored moment and rebuilds the schema from createTable.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			createTable(db);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adapts the OperateResult callback to OnUpdateResultListener by passing on only ok; a null
	 * listener is skipped.
	 */
	class OnUpdateResultObserver implements OnOperateListener {
		OnUpdateResultListener mListener;
		
		public OnUpdateResultObserver(OnUpdateResultListener l) {
			mListener = l;
		}
		
		@Override
		public void onResult(OperateResult prms) {
			if (mListener != null) {
				mListener.onResult(prms.ok);
			}
		}
		
	}
	
	public static interface OnUpdateResultListener {
		public void onResult(boolean ok);
	}
}
