/*
 * Keeps one SQLiteOpenHelper for the signed-in user, in a database file named after the user id,
 * and hands out the table objects stored in it. openDatabase switches files when the id changes
 * and counts opens, and closeDatabase releases them. getStorageTable builds each table wrapper
 * once and caches it until close. Schema work is split three ways: onCreate only flags a new file,
 * onOpen then creates the tables, and onUpgrade rebuilds them.
 */
package com.cydedex.database;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.cydedex.CydedexApp;
import com.cydedex.manager.UserManager;
import com.cydedex.ui.login.Splash;

import java.util.HashMap;
import java.util.Map;

public class UserDatabase extends SQLiteOpenHelper {

	/**
	 * Pairs the name given to openDatabase, without any .db suffix added, with its helper. It is
	 * null when no database is open.
	 */
	private static Pair<String, UserDatabase> sInstance;
	
	public static synchronized UserDatabase getInstance() {
		openDatabase(CydedexApp.getAppContext(), UserManager.userId());
		return sInstance != null ? sInstance.second : null;
	}
	
	public static UserDatabase openDatabase(Context context, String name) {
		// With no user id, the app jumps to the Splash screen through a PendingIntent and null is
		// returned. Any existing instance is left as it is.
		if (TextUtils.isEmpty(name)) {
			Intent intent = new Intent(context, Splash.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(CydedexApp.getAppContext()
					, 11, intent, 0);
			try {
				pi.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
			return null;
		}
		// A different name closes the old helper at once, whatever its reference count, and this
		// also closes the table objects cached for the previous user.
		if (sInstance != null && !TextUtils.isEmpty(name) && !name.equals(sInstance.first)) {
			sInstance.second.close();
			sInstance = null;
		}
		if (null == sInstance) {
			String dbName = name;
			// Example: the name user42 gives the file user42.db, while user42.DB is used as it is.
			if (!name.endsWith(".db") && !name.endsWith(".DB")) {
				dbName = name + ".db";
			}
			UserDatabase dbHelper = new UserDatabase(context, dbName);
			sInstance = new Pair<String, UserDatabase>(name, dbHelper);
		}
		// Every successful open raises the count. The helper is closed only when closeDatabase
		// brings the count to zero or below.
		sInstance.second.AddRef();
		return sInstance.second;
	}
	
	public static void closeDatabase() {
		if (null != sInstance && 0 >= sInstance.second.Release()) {
			sInstance.second.close();
			sInstance = null;
		}
	}

	public static BaseTable getCurrTable(String tableName){
		UserDatabase instance = getInstance();
		return instance != null ? instance.getStorageTable(tableName) : null;
	}
	
	private int referenceCount = 0;
	
	private int AddRef() {
		return ++referenceCount;
	}

	private int Release() {
		return --referenceCount;
	}
	
	protected UserDatabase(Context context, String name) {
		// Version 14: a file stored with a lower version triggers onUpgrade.
		super(context.getApplicationContext(), name, null, 14);
	}

	private boolean isDBCreated = false;
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tables are created in onOpen instead, which SQLiteOpenHelper runs after onCreate
		// during the same open.
		isDBCreated = true;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DeviceTable.upgradeTable(db);
		FriendTable.upgradeTable(db);
		BgTable.upgradeTable(db);
		ImageTable.upgradeTable(db);
		RoomTable.upgradeTable(db);
		MediaTable.upgradeTable(db);
		// NewFriendTable loses its rows here, because its upgradeTable drops the table and
		// recreates it.
		NewFriendTable.upgradeTable(db);
		MomentTable.upgradeTable(db);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// The flag limits table creation to the first open after the file was made. It is then
		// reset, so later opens skip this step.
		if (isDBCreated) {
			DeviceTable.createTable(db);
			RoomTable.createTable(db);
			MediaTable.createTable(db);
			FriendTable.createTable(db);
			NewFriendTable.createTable(db);
			MomentTable.createTable(db);
			ImageTable.createTable(db);
			BgTable.createTable(db);
			isDBCreated = false;
		}
	}
	
	private Map<String, BaseTable> mTableList = new HashMap<String, BaseTable>();
	@SuppressWarnings("nls")
	public synchronized BaseTable getStorageTable(String tableName) {
		BaseTable retTable = null;
		if (mTableList.containsKey(tableName)) {
			retTable = mTableList.get(tableName);
		} else {
			if (tableName.equals("device")) {
				retTable = new DeviceTable(this);
			} 
			else if (tableName.equals("room")){
				retTable = new RoomTable(this);
			}
			else if (tableName.equals("media")){
				retTable = new MediaTable(this);
			}
			else if (tableName.equals("friend")){
				retTable = new FriendTable(this);
			}
			else if (tableName.equals("newfriend")){
				retTable = new NewFriendTable(this);
			}
			else if (tableName.equals("moment")){
				retTable = new MomentTable(this);
			}
			else if (tableName.equals("image")){
				retTable = new ImageTable(this);
			}else if (tableName.equals("bgtable")){
				retTable = new BgTable(this);
			}
			mTableList.put(tableName, retTable);
		}
		return retTable;
	}
	
	@Override
    public synchronized void close() {
    	// Each cached table is closed and the cache is emptied before the helper closes the
    	// database, so the next getStorageTable call builds fresh wrappers.
    	for (BaseTable table : mTableList.values()) {
    		table.close();
    	}
    	mTableList.clear();
        super.close();
    }

}
