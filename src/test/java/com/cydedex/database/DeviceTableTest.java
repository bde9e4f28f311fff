package com.cydedex.database;

import static org.junit.Assert.assertNotEquals;

import android.database.sqlite.SQLiteDatabase;

import com.cydedex.data.DeviceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's device table, read by the getters on their own thread while the worker writes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTableTest {

    /** A getter reloading the cache on another thread leaves the database open for the worker's insert. */
    @Test
    public void getterReloadLeavesTheWorkersDatabaseOpen() throws Exception {
        UserDatabase helper = UserDatabase.openDatabase(RuntimeEnvironment.getApplication(), "ann");
        DeviceTable table = (DeviceTable) helper.getStorageTable(DeviceTable.TABLE_NAME);
        SQLiteDatabase db = helper.getWritableDatabase();   // the worker's insert has opened it
        Thread getter = new Thread(() -> table.getDevice("cam1"));
        getter.start();
        getter.join();

        assertNotEquals(-1, db.insert(DeviceTable.TABLE_NAME, null, DeviceTable.getContentValues(DeviceItem.newInstance("cam1", 0))));
    }
}
