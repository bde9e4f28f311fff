/*
 * Stores backup and album-sync bookkeeping in SQLite, in two tables. tablebackup holds one row per
 * backed-up item, looked up by id, and tablealbum holds rows per folder and path with a progress
 * value and a numeric status. The database file name is fixed once, when the class loads, from the
 * logged-in user's name, so every instance in the process opens the same file. Each data method is
 * synchronized on the helper instance, opens a database, runs one statement or query, and closes
 * it before returning.
 */
package backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import account.LoginManager;

import app.util2.FileNameUtil;

public class BackupDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Static, so a different user logging in later in the same process still gets the file chosen
     * at class load.
     */
    static String dbName;
    /**
     * Every column is VARCHAR, which gives SQLite text affinity, so numbers are stored as text and
     * getInt converts them back.
     */
    String createBackupTableSql = "create table tablebackup(id VARCHAR,path VARCHAR,status VARCHAR,len VARCHAR,point VARCHAR);";
    String createAlbumTableSql = "create table tablealbum(folder VARCHAR,path VARCHAR,count VARCHAR,progress VARCHAR,status VARCHAR);";

    // 数据库文件名按当前登录用户区分，取不到用户时使用默认名
    static {
        // The default name remains whenever the try block throws, for example when there is no
        // login info.
        dbName = "netdisk.db";
        try {
            dbName = "netdisk_" + FileNameUtil.encode(LoginManager.getLoginInfo().user.username) + ".db";
            Logger.logDebugTagged("MyDataHelper", "   " + dbName);
        } catch (Exception e) {
        }
    }

    public BackupDatabaseHelper(Context context) {
        // Version is 1, so onUpgrade runs only if this number is raised.
        super(context, dbName, null, 1);
    }

    /*插入一条记录*/
    public synchronized void insertBackup(BackupItem p) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        cv.put("id", p.getId());
        cv.put("path", p.getPath());
        // The item's time is written to the status column, and queryBackup reads status back into
        // the time parameter.
        cv.put("status", p.getTime());
        cv.put("len", p.getLen());
        cv.put("point", p.getPoint());
        // No constraint on id exists, so inserting the same id twice adds two rows and queryBackup
        // returns only the first.
        sqLiteDatabase.insert("tablebackup", null, cv);
        sqLiteDatabase.close();
    }

    /*根据id查询一条记录*/
    public synchronized BackupItem queryBackup(String id) {
        BackupItem backupItem = null;
        String sql = "SELECT * FROM tablebackup WHERE id = ?";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            // When the query throws, the exception is logged and the cursor stays null, so the
            // method returns null.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Log.e("aaa", "异常1 " + e.toString());
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    int id_ = cursor.getColumnIndex("id");
                    int path = cursor.getColumnIndex("path");
                    int status = cursor.getColumnIndex("status");
                    int len = cursor.getColumnIndex("len");
                    int point = cursor.getColumnIndex("point");


                    // The status column maps to BackupItem's third constructor argument, which is
                    // time.
                    backupItem = new BackupItem(cursor.getString(id_), cursor.getString(path), cursor.getString(status), cursor.getString(len), cursor.getString(point));
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        db.close();
        // Null when no row matches or the query failed.
        return backupItem;
    }
    /*查询相册同步记录*/
    public synchronized HashMap getAlbumPathStatus(String folder) {
        String sql = "SELECT * FROM tablealbum WHERE folder = ?";
        HashMap albumTasks = new HashMap();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(folder)});

        int indexPath = cursor.getColumnIndex("path");
        int indexStatus = cursor.getColumnIndex("status");
        while (cursor.moveToNext()) {
            albumTasks.put(cursor.getString(indexPath), cursor.getInt(indexStatus));
        }

        cursor.close();
        db.close();
        return albumTasks;
    }

    /*插入一条记录*/
    public synchronized void insertAlbumTask(AlbumTask albumTask) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        cv.put("folder", albumTask.getFolder());
        cv.put("path", albumTask.getPath());
        cv.put("count", albumTask.getCount());
        // Progress always starts at 0, whatever the AlbumTask holds.
        cv.put("progress", 0);
        cv.put("status", albumTask.getStatus());

        sqLiteDatabase.insert("tablealbum", null, cv);
        sqLiteDatabase.close();
    }
    /*更新一条记录*/
    public synchronized void updateAlbumProgress(AlbumTask albumTask) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        cv.put("folder", albumTask.getFolder());
        cv.put("path", albumTask.getPath());
        cv.put("progress", albumTask.getProgress());
        cv.put("status", albumTask.getStatus());
        // Only rows matching both folder and path change, count is left as it was, and if no row
        // matches nothing is inserted.
        db.update("tablealbum", cv, "folder = ? and path = ?", new String[]{albumTask.getFolder(),albumTask.getPath()});
        db.close();
    }
    public synchronized void deleteAlbumFolder(String folder) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        cv.put("folder", folder);
        db.delete("tablealbum", "folder = ?", new String[]{folder});
        db.close();
    }
    /*接口：查询相册同步记录*/
    public synchronized AlbumTask queryAlbumTask(AlbumTask albumTask) {
        AlbumTask task = null;

        ContentValues cv = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        cv.put("folder", albumTask.getFolder());
        cv.put("path", albumTask.getPath());
        Cursor cursor = db.query("tablealbum",new String[]{"folder","path","progress","status"}, "folder = ? and path = ?",  new String[]{albumTask.getFolder(),albumTask.getPath()},null,null,null);
        // Only the first matching row is used.
        if (cursor.moveToFirst()) {
            int indexFolder = cursor.getColumnIndex("folder");
            int indexPath = cursor.getColumnIndex("path");
            int indexProgress = cursor.getColumnIndex("progress");
            int indexStatus = cursor.getColumnIndex("status");
            task = new AlbumTask(cursor.getString(indexFolder),cursor.getString(indexPath), cursor.getInt(indexProgress), cursor.getInt(indexStatus),"count");
            Log.d("aaa", "查询结果   " + task.toString());
        }
        cursor.close();
        db.close();


        return task;
    }
    public synchronized void deleteAlbumTask(AlbumTask albumTask) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row with this folder and path pair.
        db.delete("tablealbum", "folder = ? and path = ?", new String[]{albumTask.getFolder(),albumTask.getPath()});
        db.close();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created together on first open of the file.
        db.execSQL(createBackupTableSql);
        db.execSQL(createAlbumTableSql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /*查询相册同步记录*/
    public synchronized ArrayList listAlbumFolders() {
        ArrayList arrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM tablealbum", null);

        int indexFolder = cursor.getColumnIndex("folder");
        while (cursor.moveToNext()) {
            String folder = cursor.getString(indexFolder);
            if (!arrayList.contains(folder)) {
                arrayList.add(folder);
            }
        }
        cursor.close();
        db.close();
        return arrayList;
    }
    /**
     * Statuses 0, 1 and 3 count as unfinished and every other status is skipped. Returned tasks
     * carry progress 0 and an empty count.
     */
    public synchronized ArrayList listUnfinishedTasks() {
        ArrayList arrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM tablealbum", null);

        int indexFolder = cursor.getColumnIndex("folder");
        int indexPath = cursor.getColumnIndex("path");
        int indexStatus = cursor.getColumnIndex("status");
        while (cursor.moveToNext()) {
            int status = cursor.getInt(indexStatus);
            if (status == 0 || status == 1 || status == 3) {
                String folder = cursor.getString(indexFolder);
                String path = cursor.getString(indexPath);
                arrayList.add(new AlbumTask(folder,path,0,status,""));
            }
        }
        cursor.close();
        db.close();
        return arrayList;
    }


}
