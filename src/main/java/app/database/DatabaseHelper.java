/*
 * Keeps one process-wide SQLite helper for the database named by an id, with a reference count.
 * open() reuses the cached helper for the same id, or closes it and builds a new one for a
 * different id. closeIfUnused() undoes one open and closes the helper when the count reaches zero.
 * For a new database file, onCreate only sets a flag, and the following onOpen asks each manager
 * singleton to create its tables. onUpgrade passes the old and new version numbers to the same
 * managers.
 */
package app.database;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.login.Splash;
import com.evdavel.ndao.Ndao;

import account.ContactDao;
import account.DaoTaskRunner;
import account.DeviceManager;
import account.ImageCache;
import account.MediaDao;
import account.MomentManager;
import account.RecordSliceDao;
import account.TimeZoneManager;
import app.download2.DownloadTaskManager;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/** Cached pair of database id and its helper. */
	private static Pair cachedHelper = null;

	/**
	 * Number of open() calls not yet balanced by closeIfUnused(); the helper is closed once
	 * decrementRefCount() returns zero or less.
	 */
	private int refCount = 0;

	/**
	 * Set in onCreate and cleared at the end of onOpen, so table creation runs only on the open
	 * that follows creation of a new database file.
	 */
	private boolean needsSchemaInit = false;

	/**
	 * The application context keeps the helper from holding an Activity; when the file's stored
	 * version is below 30, SQLiteOpenHelper calls onUpgrade.
	 */
	protected DatabaseHelper(Context context, String databaseName)
	{
		// database name, cursor factory, version
		super(context.getApplicationContext(), databaseName, null, 30);
	}

	/**
	 * Returns the helper from the last open() without touching the reference count, or null if
	 * nothing is open or closeIfUnused() has released it.
	 */
	public synchronized static DatabaseHelper getInstance()
	{
		Pair pair = cachedHelper;
		if (pair == null)
		{
			return null;
		}
		return (DatabaseHelper) pair.second;
	}

	private int decrementRefCount()
	{
		return --refCount;
	}

	/**
	 * 当当前已缓存的DatabaseHelper与当前要open的db数据库不一致时, 关闭当前的数据库, 重新open指定的数据库.
	 */
	public static DatabaseHelper open(Context ctx, String dbId)
	{
		// With an empty or null id the splash screen is launched and null is returned, so every
		// caller of open() must handle a null helper.
		if (TextUtils.isEmpty(dbId))
		{
			// No database id: go back to the splash screen
			Intent i = new Intent(ctx, Splash.class);

			// NO_HISTORY keeps the splash screen off the back stack; NEW_TASK is required because
			// ctx need not be an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent sender = PendingIntent.getActivity(CydedexApp.getContext(), 11, i, 0);
			try
			{
				sender.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		// A different id closes the cached helper whatever its reference count, and the new
		// helper's count starts again from zero.
		if (cachedHelper != null && !TextUtils.isEmpty(dbId) && !dbId.equals(cachedHelper.first))
		{
			((DatabaseHelper) cachedHelper.second).close();
			cachedHelper = null;
		}

		if (cachedHelper == null)
		{
			String name = dbId;
			// "abc" becomes "abc.db" and "abc.DB" is kept as is; the cache key below stays the raw
			// id.
			if (!name.endsWith(".db") && !dbId.endsWith(".DB"))
			{
				name += ".db";
			}
			DatabaseHelper helper = new DatabaseHelper(ctx, name);
			// The key is the id without the suffix, so open("abc") followed by open("abc.db")
			// counts as a switch and reopens the file.
			cachedHelper = new Pair(dbId, helper);
		}
		((DatabaseHelper) cachedHelper.second).incrementRefCount();
		return (DatabaseHelper) cachedHelper.second;
	}

	/**
	 * Each call removes one reference. After two open() calls, the first call here drops the count
	 * from 2 to 1; the second drops it to 0, which closes the helper and clears the cache. With no
	 * cached helper the call does nothing.
	 */
	public static void closeIfUnused()
	{
		if (cachedHelper != null)
		{
			if ((((DatabaseHelper) cachedHelper.second).decrementRefCount() <= 0))
			{
				((DatabaseHelper) cachedHelper.second).close();
				cachedHelper = null;
			}
		}
	}

	private int incrementRefCount()
	{
		return ++refCount;
	}

	@Override
	synchronized public void close()
	{
		Ndao.removeDaos();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase)
	{
		// SQLiteOpenHelper calls onCreate before onOpen within the same open, so table creation is
		// deferred to onOpen.
		needsSchemaInit = true;
	}

	@Override
	public void onOpen(SQLiteDatabase sqliteDatabase)
	{
		super.onOpen(sqliteDatabase);
		// Every manager whose instance exists at this point creates its tables; a null manager is
		// skipped and gets no second chance, because the flag is cleared below.
		if (needsSchemaInit)
		{
			DaoTaskRunner taskRunner = DeviceManager.getInstance();
			if (taskRunner != null)
			{
				taskRunner.onCreateTables(sqliteDatabase);
			}

			taskRunner = ImageCache.getInstance();
			if (taskRunner != null)
			{
				taskRunner.onCreateTables(sqliteDatabase);
			}

			taskRunner = TimeZoneManager.getInstance();
			if (taskRunner != null)
			{
				taskRunner.onCreateTables(sqliteDatabase);
			}

			taskRunner = RecordSliceDao.getInstance();
			if (taskRunner != null)
			{
				taskRunner.onCreateTables(sqliteDatabase);
			}

			taskRunner = MediaDao.getInstance();
			if (taskRunner != null)
			{
				taskRunner.onCreateTables(sqliteDatabase);
			}
			
			taskRunner = MomentManager.getInstance();
			if (taskRunner != null)
			{
				taskRunner.onCreateTables(sqliteDatabase);
			}
			
			taskRunner = ContactDao.getInstance();
			if (taskRunner != null)
			{
				taskRunner.onCreateTables(sqliteDatabase);
			}
			
			taskRunner = DownloadTaskManager.getInstance();
			if (taskRunner != null)
			{
				taskRunner.onCreateTables(sqliteDatabase);
			}

			needsSchemaInit = false;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion)
	{
		// Each manager receives both version numbers and decides for itself what to migrate; a
		// manager whose instance is null here gets no migration on this open.
		Logger.logDebugMessage("oldVersion = " + oldVersion + " -- newVersion = " + newVersion);
		
		RecordSliceDao recordSliceDao = RecordSliceDao.getInstance();
		if (recordSliceDao != null)
		{
			recordSliceDao.onUpgrade(sqliteDatabase, oldVersion, newVersion);
		}
		
		DeviceManager deviceManager = DeviceManager.getInstance();
		if (deviceManager != null)
		{
			deviceManager.upgradeTable(sqliteDatabase, oldVersion, newVersion);
		}

		ImageCache imageCache = ImageCache.getInstance();
		if (imageCache != null)
		{
			imageCache.upgradeImageTable(sqliteDatabase, oldVersion, newVersion);
		}

		TimeZoneManager timeZoneManager = TimeZoneManager.getInstance();
		if (timeZoneManager != null)
		{
			timeZoneManager.onUpgrade(sqliteDatabase, oldVersion, newVersion);
		}

		MediaDao mediaDao = MediaDao.getInstance();
		if (mediaDao != null)
		{
			mediaDao.upgradeMediaTable(sqliteDatabase, oldVersion, newVersion);
		}
		
		MomentManager momentManager = MomentManager.getInstance();
		if (momentManager != null)
		{
			momentManager.onUpgrade(sqliteDatabase, oldVersion, newVersion);
		}
		
		ContactDao contactDao = ContactDao.getInstance();
		if (contactDao != null)
		{
			contactDao.upgradeContactTable(sqliteDatabase, oldVersion, newVersion);
		}
		
		DownloadTaskManager downloadTaskManager = DownloadTaskManager.getInstance();
		if (downloadTaskManager != null)
		{
			downloadTaskManager.onUpgrade(sqliteDatabase, oldVersion, newVersion);
		}
	}
}
