/*
 * Keeps per-user records of captured images and videos in an SQLite table and turns them into
 * MediaItem objects and back. Public start* methods wrap each request with a token and listener
 * and pass it to the base table's inner* helpers. The background hooks overridden here run the
 * matching work and return an OperateResult, whose object field carries the list or paths handed
 * to the listener. Inserts first write the picture file and only then add the row, while deletes
 * remove rows by image path and then the files. Successful single inserts and deletes are then
 * sent to every registered observer.
 */
package com.cydedex.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.data.MediaItem;
import com.cydedex.manager.UserManager;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 媒体数据库 */
@SuppressLint("DefaultLocale")
public class MediaTable extends BaseTable
{
	/** 数据库表名 */
	public final static String TABLE_NAME = "media";
	/** 图片类型 --- 用于type字段 */
	public final static int TYPE_IMAGE = 0;
	/** 视频类型 --- 用于type字段 */
	public final static int TYPE_VIDEO = 1;
	/** 数据操作 插入数据 */
	public final static int TOKEN_INSERT = 1;
	/** 数据操作 删除数据 */
	public final static int TOKEN_DELETE = 2;
	/** 数据操作 删除全部数据 */
	public final static int TOKEN_DELETE_ALL = 3;
	/** 数据操作 查询所有图片 */
	public final static int TOKEN_QUERY_PHOTO = 4;
	/** 数据操作 批量插入数据 */
	public final static int TOKEN_BATCH_INSERT = 5;

	/** 对应数据库字段 */
	public static final String[] sMediaProjection = new String[]{
		"_id",
		Table.DEVICE_ID,
		Table.DEVICE_NAME,
		Table.TYPE,
		Table.CURR_CHANNEL,
		Table.CHANNEL_NUM,
		Table.FILE_SIZE,
		Table.CREATE_TIME,
		Table.IMAGE_PATH,
		Table.VIDEO_PATH
	};
	
	/**
	 * 获取当前媒体信息表
	 * @return 当前的媒体信息表 {@link MediaTable}
	 */
	public static MediaTable getCurrInstance()
	{
		// Opens the database of the current user first, so the table found under TABLE_NAME
		// belongs to UserManager.userId(); the cast assumes the table registered under that name
		// is a MediaTable.
		UserDatabase.openDatabase(CydedexApp.getAppContext(), UserManager.userId());
		return (MediaTable) UserDatabase.getCurrTable(TABLE_NAME);
	}

	protected MediaTable(SQLiteOpenHelper openHelper)
	{
		super(openHelper, TABLE_NAME);
	}
	
	/** 增加数据库观察者 */
	public void addMediaObserver(OnMediaChangedObserver l) {
		synchronized (mObservers)
		{
			mObservers.add(l);
		}
	}
	
	/** 移除数据库观察者 */
	public void removeMediaObserver(OnMediaChangedObserver l) {
		synchronized (mObservers)
		{
			mObservers.remove(l);
		}
	}
	
	/** 清除所有数据库观察者 */
	public void clearMediaObserver() {
		synchronized (mObservers)
		{
			mObservers.clear();
		}
	}
	
	/** 通知所有数据库观察者 */
	public void notifyAllObserver(int type, List<MediaItem> beans) {
		// The size check runs without the lock, but the copy is taken under it and the callbacks
		// run outside it, so an observer may add or remove itself inside onChanged without
		// changing the set being iterated.
		if (mObservers.size() > 0) {
			Set<OnMediaChangedObserver> temps = new HashSet<OnMediaChangedObserver>();
			synchronized (mObservers) {
				for (OnMediaChangedObserver o : mObservers) {
					temps.add(o);
				}
			}
			for (OnMediaChangedObserver o : temps)
				o.onChanged(type, beans);
		}
	}
	
	/**
	 * A HashSet, so registering the same observer twice keeps one entry; every access synchronizes
	 * on this set itself.
	 */
	protected Set<OnMediaChangedObserver> mObservers = new HashSet<OnMediaChangedObserver>();
	
	/** 生成查询语句 */
	private String generateQuerySql()
	{
		// 生成表名语句
		final String table = String.format("select * from %s", mTableName);
		// 生成排序语句
		final String orderBy = String.format("ORDER BY %s", Table.DEFAULT_SORT_ORDER);

		// Yields "select * from media ORDER BY create_time ASC", so items come back oldest first.
		String sql = table + " " + orderBy;
		return sql;
	}

	/**
	 * 从数据库中加载所有媒体信息
	 * @return 请求是否成功
	 */
	public boolean startQuery(final OnQueryListener l)
	{
		String sql = generateQuerySql();
		// The cast to List<MediaItem> holds because rawQueryInBackground below replaces the cursor
		// with converted items; true is returned whatever the outcome, which arrives only through
		// the listener.
		innerRawQuery(sql, null, new OnOperateListener() {
			
			@Override
			public void onResult(OperateResult result) {
				if (l != null)
					l.onResult(result.ok, (List<MediaItem>) result.object);
			}
		});
		return true;
	}
	
	public boolean startQueryPicture(final OnQueryPictureListener l)
	{
		// result.object is the list of image_path strings built by queryPictureInBackground.
		innerCustom(TOKEN_QUERY_PHOTO, null, new OnOperateListener() {
			@Override
			public void onResult(OperateResult result) 
			{
				if (l != null) {
					l.onResult(result.ok, (List<String>)result.object);
				}
			}
		});
		return true;
	}
	
	/**
	 * 开始批量插入数据
	 * @return 请求是否成功，列表为空时返回false
	 */
	public boolean startBatchInsert(List<MediaItem> beans, final OnBatchInsertListener l)
	{
		boolean result = false;
		// A null or empty list returns false and the listener is never called.
		if (beans != null && beans.size() != 0) {
			result = true;
			innerCustom(TOKEN_BATCH_INSERT, beans, new OnOperateListener() {
				
				@Override
				public void onResult(OperateResult result) {
					if (l != null)
						l.onResult(result.ok);
				}
			});
		}
		return result;
	}
	/**
	 * Runs the batch insert directly on the calling thread instead of through innerCustom, and
	 * notifies no observers; null or empty input returns false.
	 */
	public boolean batchInsertInBackgroud(List<MediaItem> eventBeans)
	{
		boolean result = false;
		if(eventBeans!=null&&eventBeans.size()!=0)
		{
			OperateResult ret = batchInsertBackground(eventBeans);
			result = ret.ok;
		}
		return result;
	}

	/** 插入数据到数据库，图片类型 */
	public boolean startInsert(MediaItem bean, Bitmap bm, final OnInsertListener l)
	{
		// Both the item and the bitmap are required; insertInBackground saves the bitmap as JPEG
		// to the item's mPicture path before adding the row.
		if (bean != null && bm != null) 
		{
			InsertTask task = new InsertTask(bean, bm);
			return innerInsert(task, l);
		}
		else 
		{
			return false;
		}
	}
	
	/** 插入数据到数据库，视频类型 */
	public boolean startInsert(MediaItem bean, String path, final OnInsertListener l) 
	{
		// Both the item and a non-empty path are required; the path goes with mPicture to
		// FileUtils.copyFile before the row is added.
		if (bean != null && !TextUtils.isEmpty(path)) {
			InsertTask task = new InsertTask(bean, path);
			return innerInsert(task, l);
		}
		else 
		{
			return false;
		}
	}

	private boolean innerInsert(final InsertTask task, final OnInsertListener l) 
	{
		innerCustom(TOKEN_INSERT, task, new OnOperateListener() {
			@Override
			public void onResult(OperateResult result) 
			{
				if (result.ok) {
					// result.number is the row id from db.insert, so the caller's item gets its
					// database id.
					task.item.Id = result.number;
				}
				if (l != null) {
					l.onResult(result.ok, task.item);
				}
				// Observers are told only after the caller's listener and only on success, with
				// the one-element list built in insertInBackground.
				if (result.ok) {
					notifyAllObserver(TOKEN_INSERT, (List<MediaItem>) result.object);
				}
			}
		});
		return true;
	}

	public boolean startDelete(MediaItem bean, final OnDeleteListener l) 
	{
		boolean result = false;
		if (bean != null) 
		{
			// Wraps the single item so it follows the list rules: a null item returns false
			// without calling the listener.
			List<MediaItem> list = new ArrayList<MediaItem>();
			list.add(bean);
			result = startDelete(list, l);
		}
		return result;
	}

	public boolean startDelete(List<MediaItem> list, final OnDeleteListener l)
	{
		boolean result = false;
		if (list != null && list.size() > 0) 
		{
			result = true;
			// result.object holds only the items whose rows were really removed; the listener gets
			// it even when some were not, while observers are notified only when every requested
			// item was removed.
			innerCustom(TOKEN_DELETE, list, new OnOperateListener() {
				@Override
				public void onResult(OperateResult result) 
				{
					if (l != null) 
					{
						l.onResult(result.ok, (List<MediaItem>) result.object);
					}
					if (result.ok) 
					{
						notifyAllObserver(TOKEN_DELETE, (List<MediaItem>) result.object);
					}
				}
			});
		}
		return result;
	}
	
	public void clearAllData(){
		// The listener ignores the result and no observers are notified.
		innerCustom(TOKEN_DELETE_ALL, null, new OnOperateListener() {
			
			@Override
			public void onResult(OperateResult result) {
			}
		});
	}

	

	/** 查询数据监听器 */
	public interface OnQueryListener 
	{
		/** 
		 * 查询数据监听器
		 * @param ok 操作是否执行成功
		 */
		void onResult(boolean ok, List<MediaItem> beans);
	}
	
	public interface OnQueryPictureListener
	{
		void onResult(boolean ok, List<String> beans);
	}
	
	/** 存储数据监听器 */
	public interface OnInsertListener 
	{
		/** 
		 * 存储数据监听器
		 * @param ok 操作是否执行成功
		 */
		void onResult(boolean ok, MediaItem bean);
	}
	
	/** 删除数据监听器 */
	public interface OnDeleteListener 
	{
		/** 
		 * 删除数据监听器
		 * @param ok 操作是否执行成功
		 */
		void onResult(boolean ok, List<MediaItem> beans);
	}
	
	/** 批量插入数据监听器 */
	public interface OnBatchInsertListener
	{
		void onResult(boolean ok);
	}
	
	/** 媒体数据观察者 */
	public interface OnMediaChangedObserver 
	{
		/** 
		 * 媒体数据观察者
		 * @param action 数据操作类型
		 * @param beans 媒体信息
		 */
		void onChanged(int action, List<MediaItem> beans);
	}
	
	/** 插入数据任务 */
	private static class InsertTask 
	{
		/**
		 * Each constructor sets only one of bitmap and path; insertInBackground chooses the JPEG
		 * save when bitmap is not null, otherwise the file copy.
		 */
		public MediaItem item;
		public Bitmap bitmap = null;
		public String path = null;
		public InsertTask(MediaItem bean, Bitmap bm) 
		{
			item = bean;
			bitmap = bm;
		}
		public InsertTask(MediaItem bean, String p) 
		{
			item = bean;
			path = p;
		}
	}

	@Override
	protected OperateResult queryInBackground(String[] projection,
			String selection, String[] selectionArgs, String sortOrder)
	{
		OperateResult ret = super.queryInBackground(projection, selection, selectionArgs, sortOrder);
		return convertInBackground(ret);
	}
	
	@Override
	protected OperateResult rawQueryInBackground(String sql,
			String[] selectionArgs)
	{
		OperateResult ret = super.rawQueryInBackground(sql, selectionArgs);
		return convertInBackground(ret);
	}

	/**
	 * Dispatches on the token given by the start* methods; an unknown token returns null.
	 */
	@Override
	protected OperateResult customInBackground(int token, Object cookie)
	{
		OperateResult ret = null;
	
		if (token == TOKEN_INSERT) 
		{
			InsertTask task = (InsertTask) cookie;
			ret = insertInBackground(task);
		}
		else if (token == TOKEN_BATCH_INSERT)
		{
			List<MediaItem> insertList = (List<MediaItem>) cookie;
			ret = batchInsertBackground(insertList);
		} 
		else if (token == TOKEN_DELETE) 
		{
			List<MediaItem> delList = (List<MediaItem>) cookie;
			ret = delInBackground(delList);
		}
		else if (token == TOKEN_DELETE_ALL) 
		{
			ret = delAllDataInBackground();
		}else if (token == TOKEN_QUERY_PHOTO){
			ret = queryPictureInBackground();
		}
		return ret;
	}
	
	/** 插入数据到数据库，并返回数据库操作的结果 */
	private OperateResult insertInBackground(InsertTask task)
	{
		OperateResult ret = new OperateResult();
		if (task.bitmap != null)
		{
			// The file is written before the row; if this fails no row is inserted and ok stays
			// false.
			ret.ok = Utils.savePic(task.item.mPicture, task.bitmap, Bitmap.CompressFormat.JPEG);
		}
		else 
		{
			ret.ok = FileUtils.copyFile(task.item.mPicture, task.path);
		}
		
		if (ret.ok) 
		{
			ContentValues cv = getContentValues(task.item);
			final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			try 
			{
				// db.insert returns -1 when it fails, for example when a duplicate image_path
				// breaks the UNIQUE column, so ok means a row id of 0 or more.
				ret.number = db.insert(mTableName, null, cv);
				ret.ok = (0 <= ret.number);
				if (ret.ok) 
				{
					List<MediaItem> list = new ArrayList<MediaItem>();
					list.add(task.item);
					ret.object = list;
				}
			}
			catch (Exception e)
			{
				ret.ok = false;
			}
			finally 
			{
				// The database is closed after each insert, failed or not.
				db.close();
			}
		}
		return ret;
	}
	
	
	private OperateResult batchInsertBackground(List<MediaItem> eventBeans)
	{
		OperateResult ret = new OperateResult();
		ContentValues cv = null;
		// count starts at the list size and drops by one per successful insert, so ok needs every
		// row; with 3 items and 1 failure, count ends at 1 and ok is false. No transaction is
		// used, so the rows already inserted stay.
		int count = eventBeans.size();
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		try{
			for(MediaItem bean : eventBeans){
	     		cv = getContentValues(bean);
	     		long id = db.insert(mTableName, null, cv);
	     		if(id !=-1){
	     			count--;
	     		}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.close();
		}
		ret.ok = (count == 0) ? true : false;
		return ret;
	}
	
	
	/** 删除并重建数据表 */
	private OperateResult delAllDataInBackground(){
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Drops and recreates the table, removing every row; no media files are deleted here.
		upgradeTable(db);
		OperateResult ret = new OperateResult();
		ret.ok = true;
		db.close();
		return ret;
	}

	/** 删除数据库并返回操作结果 */
	private OperateResult delInBackground(List<MediaItem> delList)
	{
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		List<MediaItem> realDel = new ArrayList<MediaItem>();
		String whereClause;
		String[] whereArgs;
		try 
		{
			// Rows are matched by image_path, not _id. Each item has its own try, so an error on
			// one item does not stop the others, and files are deleted right after their row,
			// before the commit.
			db.beginTransaction();
			for (MediaItem b : delList) 
			{
				try {
					whereClause = Table.IMAGE_PATH + "=?";
					whereArgs = new String[] {b.mPicture};
					if (db.delete(mTableName, whereClause, whereArgs) > 0) 
					{
						realDel.add(b);
						FileUtils.deleteFile(new File(b.mPicture));
						if (b.isVideo() && !TextUtils.isEmpty(b.mVideo)) 
						{
							FileUtils.deleteFile(new File(b.mVideo));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} 
		finally 
		{
			// Commits only when at least one row was deleted; otherwise the transaction ends
			// without being marked successful.
			if (!realDel.isEmpty()) 
			{
				db.setTransactionSuccessful();
			}
			db.endTransaction();
			db.close();
		}
		
		OperateResult ret = new OperateResult(realDel.size());
		// ok needs every requested item removed: for 2 requested and 1 matched, number is 1, ok is
		// false and object holds the one removed item.
		ret.ok = (delList.size() == realDel.size());
		ret.object = realDel;
		db.close();
		return ret;
	}
	
	private OperateResult queryPictureInBackground()
	{	
		// Type 0 is TYPE_IMAGE, so only image rows are read, oldest first, and only their
		// image_path values are kept.
		String sql = String.format("select * from %s where %s=%d ORDER BY %s;", mTableName, Table.TYPE,0,Table.DEFAULT_SORT_ORDER);
		Cursor cursor = mOpenHelper.getReadableDatabase().rawQuery(sql, null);
		OperateResult ret = new OperateResult(cursor);
		ret.ok = (cursor != null);
		if (ret.ok && cursor != null) 
		{
			List<String> list = new ArrayList<String>();
			while (cursor.moveToNext())
			{
				list.add(cursor.getString(cursor.getColumnIndex(Table.IMAGE_PATH)));
			}
			cursor.close();
			ret.object = list;
		}
		return ret;
	}

	/**
	 * Turns each cursor row into a MediaItem and closes the cursor, leaving the list in
	 * ret.object; a failed or cursorless result is returned unchanged.
	 */
	private OperateResult convertInBackground(OperateResult ret)
	{
		if (ret.ok && ret.cursor != null) 
		{
			List<MediaItem> list = new ArrayList<MediaItem>();
			MediaItem bean = null;
			Cursor cursor = ret.cursor;
			while (cursor.moveToNext()) 
			{
				bean = createFromCursor(cursor);
				list.add(bean);
			}
			cursor.close();
			ret.object = list;
		}
		return ret;
	}

	/**
	 * Column names shared by the SQL, getContentValues and createFromCursor; DEFAULT_SORT_ORDER
	 * sorts on the create_time column.
	 */
	public static final class Table implements BaseColumn {
		/** 排序规则，默认是以时间戳升序排列(最新拍的照片排在末尾) */
		public static final String DEFAULT_SORT_ORDER = "create_time ASC";
		/** 媒体类型 --- INTEGER */
		public static final String TYPE = "type";
		/** 设备ID --- TEXT */
		public static final String DEVICE_ID = "device_id";
		/** 设备名称 --- TEXT */
		public static final String DEVICE_NAME = "device_name";
		/** 当前通道id*/
		public static final String CURR_CHANNEL = "curr_channel";
		/** 通道总数目*/
		public static final String CHANNEL_NUM = "channel_num";
		
		/** 文件大小 --- INTEGER */
		public static final String FILE_SIZE = "file_size";
		/** 创建时间 --- INTEGER */
		public static final String CREATE_TIME = "create_time";
		/** 图片路径 --- TEXT */
		public static final String IMAGE_PATH = "image_path";
		/** 视频路径 --- TEXT */
		public static final String VIDEO_PATH = "video_path";
		/** 包含的字段 --- TEXT */
		public static final String[] sProjection = sMediaProjection;

	}
	
	/**
	 * Leaves out _id so the database assigns it; the keys must match the columns made in
	 * createTable.
	 */
	public ContentValues getContentValues(MediaItem bean)
	{
		ContentValues cv = new ContentValues();
		cv.put(Table.TYPE, bean.mType);
		cv.put(Table.DEVICE_ID, bean.mDevId);
		cv.put(Table.DEVICE_NAME, bean.mName);
		cv.put(Table.CURR_CHANNEL, bean.mCurrChannel);
		cv.put(Table.CHANNEL_NUM, bean.mChannelNum);
		cv.put(Table.FILE_SIZE, bean.mSize);
		cv.put(Table.CREATE_TIME, bean.mTime);
		cv.put(Table.IMAGE_PATH, bean.mPicture);
		cv.put(Table.VIDEO_PATH, bean.mVideo);
		return cv;
	}

	/**
	 * The cursor must contain every column read here, as the select * queries do, because each
	 * value is looked up by column name.
	 */
	public static MediaItem createFromCursor(Cursor cursor)
	{
		MediaItem bean = new MediaItem(cursor.getInt(cursor.getColumnIndex(Table.TYPE)));
		bean.Id = cursor.getLong(cursor.getColumnIndex("_id"));
		bean.mDevId = cursor.getString(cursor.getColumnIndex(Table.DEVICE_ID));
		bean.mName = cursor.getString(cursor.getColumnIndex(Table.DEVICE_NAME));
		bean.mCurrChannel = cursor.getInt(cursor.getColumnIndex(Table.CURR_CHANNEL));
		bean.mChannelNum = cursor.getInt(cursor.getColumnIndex(Table.CHANNEL_NUM));
		bean.mSize = cursor.getInt(cursor.getColumnIndex(Table.FILE_SIZE));
		bean.mPicture = cursor.getString(cursor.getColumnIndex(Table.IMAGE_PATH));
		bean.mVideo = cursor.getString(cursor.getColumnIndex(Table.VIDEO_PATH));
		bean.mTime =cursor.getLong(cursor.getColumnIndex(Table.CREATE_TIME)) ;
		return bean;
	}

	public static void createTable(SQLiteDatabase db)
	{
		try
		{
			// create_time has no default and is NOT NULL, so every row needs a time; image_path is
			// UNIQUE with ON CONFLICT ROLLBACK, which makes a duplicate path fail the insert.
			String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
						 + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						 + Table.TYPE + " INTEGER DEFAULT 0,"
						 + Table.DEVICE_ID + " TEXT DEFAULT \"\","
						 + Table.DEVICE_NAME + " TEXT DEFAULT \"\","
						 + Table.CURR_CHANNEL + " INTEGER DEFAULT 0,"
						 + Table.CHANNEL_NUM + " INTEGER DEFAULT 1," 
						 + Table.FILE_SIZE + " INTEGER DEFAULT 0,"
						 + Table.CREATE_TIME + " INTEGER NOT NULL,"
						 + Table.IMAGE_PATH + " TEXT UNIQUE ON CONFLICT ROLLBACK,"
						 + Table.VIDEO_PATH + " TEXT DEFAULT \"\""
						 + " )";
			db.execSQL(sql);
		}
		catch (SQLiteException e)
		{
			// SQL errors are printed and not thrown on.
			e.printStackTrace();
		}
	}

	public static void upgradeTable(SQLiteDatabase db)
	{
		try
		{
			// Dropping before recreating removes all data, so any column change through this path
			// loses existing rows.
			String sql = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
			db.execSQL(sql);
			createTable(db);
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}
}
