/*
 * Base for table DAOs that share one SQLiteOpenHelper. Subclasses supply the table name, schema
 * and unique-field selection, and the protected helpers insert, replace, update, delete and query
 * on that table. Each helper that opens the database holds the instance lock and then the
 * AbstractDao class lock, so writes from all DAOs run one at a time. Writes close the shared
 * database when they finish, but closeDatabase skips the close while any cursor wrapped by
 * holdDatabase is still open.
 */
package com.evdavel.ndao.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbstractDao {

    /** Cursors from holdDatabase not yet closed; guarded by the class lock. */
    private static int sOpenCursors;

    private SQLiteOpenHelper mOpenHelper;

    public AbstractDao(SQLiteOpenHelper openHelper) {
        mOpenHelper = openHelper;
    }

    public synchronized void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + getTableName() + ";");
    }

    public abstract void createTable(SQLiteDatabase db);

    public abstract String getTableName();

    public abstract String[] getAllColumns();

    public abstract String getSelectionOfUniqueFields();

    public abstract String[] getSelectionArgsOfUniqueFields(ContentValues values);

    public abstract String[] getSelectionColumnsOfUniqueFields();

    public SQLiteOpenHelper getOpenHelper() {
        return mOpenHelper;
    }

    public SQLiteDatabase getReadableDatabase() {
        return mOpenHelper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return mOpenHelper.getWritableDatabase();
    }

    /**
     * Returns true when SQLiteDatabase.insert gives a row id rather than -1. With autoCloseDb
     * false the database stays open for the caller.
     */
    protected synchronized boolean insert(ContentValues values, boolean autoCloseDb) {
        long result = -1;
        SQLiteDatabase db;
        synchronized (AbstractDao.class) {
            db = getWritableDatabase();
            result = db.insert(getTableName(), null, values);
            if (autoCloseDb) {
                closeDatabase(db);
            }
        }
        return -1 != result;
    }

    /**
     * Any non-negative row id counts as success, and closeDatabase runs afterwards just as it does
     * for insert.
     */
    protected synchronized boolean replace(ContentValues values){
        long result = -1;
        SQLiteDatabase db;
        synchronized (AbstractDao.class) {
            db = getWritableDatabase();
            result = db.replace(getTableName(),null,values);
            closeDatabase(db);
        }
        return 0 <= result;
    }

    /**
     * 使用事务更新表数据
     */
    protected synchronized boolean update(ContentValues values,String whereClause, String[] whereArgs){
        int result = -1;
        SQLiteDatabase db;
        synchronized (AbstractDao.class) {
            db = getWritableDatabase();
            try {
                db.beginTransaction();
                result = db.update(getTableName(), values, whereClause, whereArgs);
            } catch (Throwable e) {
                // On failure the transaction is ended and the database offered for closing before
                // the rethrow, so no open transaction is left on the shared connection.
                db.endTransaction();
                closeDatabase(db);
                throw e;
            }
            // The transaction is committed only when rows changed. An update that matches nothing
            // ends uncommitted but still returns true, since 0 >= 0.
            if(result > 0){
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            closeDatabase(db);
        }
        return result >= 0;
    }
    
    protected synchronized Cursor query(String[] columns, String selection,
            String[] selectionArgs, String orderBy) {
    	// The database is not closed here because the returned cursor still reads from it; the
    	// caller closes the cursor, and until then writes leave the database open.
        synchronized (AbstractDao.class) {
            SQLiteDatabase db = getReadableDatabase();
            // The increment inside holdDatabase happens while the class lock is held here, which
            // holdDatabase requires.
            return holdDatabase(db.query(getTableName(), columns, selection, selectionArgs, null,
                    null, orderBy));
        }
    }

    /**
     * Keeps writes from closing the shared database until the returned cursor is closed. Call
     * with the class lock held.
     */
    protected static Cursor holdDatabase(Cursor cursor) {
        // Each wrapper adds one to the count. Only its first close takes the one back, because
        // mReleased turns later close calls into no-ops for the counter.
        sOpenCursors++;
        return new CursorWrapper(cursor) {
            private boolean mReleased;

            @Override
            public void close() {
                super.close();
                synchronized (AbstractDao.class) {
                    if (!mReleased) {
                        mReleased = true;
                        sOpenCursors--;
                    }
                }
            }
        };
    }

    /** Closes the shared database unless a cursor from holdDatabase still reads from it. */
    private static void closeDatabase(SQLiteDatabase db) {
        // Example: with two query cursors open the count is 2, so an insert leaves the database
        // open. Once both cursors are closed the count is 0, and the next write closes the
        // database.
        if (sOpenCursors == 0) {
            db.close();
        }
    }


    /**
     * Runs on a database the caller passes in and returns an unwrapped cursor, so it neither
     * changes the count nor closes anything.
     */
    protected synchronized Cursor query(String[] columns, String selection, String[] selectionArgs, String orderBy, SQLiteDatabase database) {
        return database.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * 删除
     */
    protected synchronized boolean delete(String whereClause, String[] whereArgs){
        int result = -1;
        SQLiteDatabase db;
        synchronized (AbstractDao.class) {
            db = getWritableDatabase();
            try {
                db.beginTransaction();
                result = db.delete(getTableName(), whereClause, whereArgs);
                // The transaction commits only when rows were deleted. The finally blocks end the
                // transaction and close the database even if delete throws, and an endTransaction
                // error is printed rather than thrown.
                if(result > 0){
                    db.setTransactionSuccessful();
                }
            } finally{
                try {
                    db.endTransaction();
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    closeDatabase(db);
                }
            }
        }
        return result >= 0;
    }
    
    /**
     * 使用事务删除表数据
     * @param whereClause  , 删除条件子句
     */
    protected synchronized boolean delete(String[] whereClause, String[][] whereArgs, int[] deleteStatus){
        int result = -1;
        SQLiteDatabase db;
        synchronized (AbstractDao.class) {
            db = getWritableDatabase();
            try {
                System.out.print("---sam-----1----whereClause.length:"+whereClause.length);
                db.beginTransaction();
                // All clauses run in one transaction, and whereArgs (and deleteStatus, if given)
                // need at least whereClause.length entries. A clause that throws is printed and
                // skipped, its deleteStatus slot is left as it was, and the rest still commit.
                for (int i = 0; i < whereClause.length; i++) {
                    try {
                        result = db.delete(getTableName(), whereClause[i], whereArgs[i]);
                        if (deleteStatus != null) {
                            if (result > 0) {
                                deleteStatus[i] = 1;
                            } else {
                                deleteStatus[i] = 0;
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                db.setTransactionSuccessful();
                System.out.print("---sam-----2----");
            } finally{
                try {
                    db.endTransaction();
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    closeDatabase(db);
                }

            }
        }
        // Returns on the last clause's count: for clauses deleting 3 and then 0 rows the result is
        // 0, which returns true. An empty array leaves the result at -1, which returns false.
        return result >= 0;
    }
    
    
}
