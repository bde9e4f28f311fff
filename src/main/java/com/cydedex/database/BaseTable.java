/*
 * Queues operations on one SQLite table (query, insert, delete, update, replace, raw query, exec
 * SQL and custom) onto the work thread returned by AsyncRequest.getWorkThread(). Each request is
 * wrapped in an OperateTask. Its onRun calls the matching *InBackground method and returns an
 * OperateResult. Its onCallback hands that result to the caller's listener and then, if
 * dataChanged is set, to every registered observer. Subclasses bind a table name and an
 * SQLiteOpenHelper and may override the background methods. Once close() sets mIsClosed, tasks
 * return an empty result instead of touching the database.
 */
package com.cydedex.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.cydedex.net.AsyncRequest;
import com.cydedex.net.AsyncTask;
import com.cydedex.net.WorkThread;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 数据库解释层（用于与线程进行交互）
 *
 * @function BaseTable
 */
@SuppressLint("HandlerLeak")
public class BaseTable {

    // ------------------ 定义 ----------------------------- //
    /**
     * 基础列
     */
    protected interface BaseColumn {
        /**
         * primary key
         */
        public String ID = "_id";
    }

    /**
     * Holds the outcome of one background operation. ok reports success, dataChanged decides
     * whether observers are notified, number holds a row id or affected-row count (default -1),
     * and cursor carries query rows.
     */
    protected static class OperateResult {
        public boolean dataChanged = false;
        public boolean ok = false;
        public Cursor cursor = null;
        public Object object = null;
        public long number = -1;

        public OperateResult() {
        }

        public OperateResult(long rowId) {
            number = rowId;
        }

        public OperateResult(boolean changed) {
            dataChanged = changed;
        }

        public OperateResult(Cursor cursor) {
            this.cursor = cursor;
        }
    }

    /**
     * Receives the result of one queued operation; the result can be null when a custom operation
     * is not overridden.
     */
    public interface OnOperateListener {
        public void onResult(OperateResult result);
    }

    /**
     * Called after any operation whose result has dataChanged set; token is the OPERATE_* code
     * that produced the change.
     */
    public interface OnDataChangedObserver {
        public void onChanged(int token, OperateResult result);
    }

    ///////////////////////操作类及数据

    public static final int OPERATE_QUERY = 1;
    /**
     * These operation codes go to the work thread as the token, and OperateTask.onRun switches on
     * them to choose the background method.
     */
    public static final int OPERATE_INSERT = 2;
    public static final int OPERATE_DELETE = 3;
    public static final int OPERATE_UPDATE = 4;
    public static final int OPERATE_REPLACE = 5;
    public static final int OPERATE_RAW_QUERY = 6;
    public static final int OPERATE_EXEC_SQL = 7;
    public static final int OPERATE_CUSTOM = 8;

    /**
     * Each argument holder bundles one operation's parameters into the single object that travels
     * with the task to onRun.
     */
    static class QueryArgs {

        public String[] projection;
        public String selection;
        public String[] selectionArgs;
        public String orderBy;

        public QueryArgs(String[] pro, String sel, String[] selArgs, String order) {
            projection = pro;
            selection = sel;
            selectionArgs = selArgs;
            orderBy = order;
        }
    }

    static class DeleteArgs {

        public String selection;
        public String[] selectionArgs;

        public DeleteArgs(String sel, String[] selArgs) {
            selection = sel;
            selectionArgs = selArgs;
        }
    }

    static class UpdateArgs {

        public ContentValues values;
        public String selection;
        public String[] selectionArgs;

        public UpdateArgs(ContentValues val, String sel, String[] selArgs) {
            values = val;
            selection = sel;
            selectionArgs = selArgs;
        }
    }

    static class RawQueryArgs {

        public String sql;
        public String[] bindArgs;

        public RawQueryArgs(String s, String[] args) {
            sql = s;
            bindArgs = args;
        }
    }

    static class ExecSQLArgs {

        public String sql;
        public Object[] bindArgs;

        public ExecSQLArgs(String s, Object[] args) {
            sql = s;
            bindArgs = args;
        }
    }

    /**
     * token here is the caller's own code, handed to customInBackground, and is separate from
     * OPERATE_CUSTOM, which only routes the task.
     */
    static class CustomArgs {

        public int token;
        public Object cookie;

        public CustomArgs(int t, Object o) {
            token = t;
            cookie = o;
        }
    }

    /**
     * sql
     */
    protected boolean mIsClosed = false; // 是否关闭数据库线程
    protected String mTableName = null; // 表名
    protected SQLiteOpenHelper mOpenHelper = null; // 数据库帮助类

    /**
     * 监听
     */
    protected Set<OnDataChangedObserver> mObservers = new HashSet<OnDataChangedObserver>();

    // ----------------------------------------- 基础处理 ----------------------------------------------//
    protected BaseTable(SQLiteOpenHelper helper, String table) {
        // Rejects an empty table name or a missing helper up front, since every background method
        // uses both.
        if (TextUtils.isEmpty(table) || helper == null) {
            throw new IllegalArgumentException("params cannot be null.");
        }
        mTableName = table;
        mOpenHelper = helper;
    }

    /**
     * mObservers is a HashSet, so adding the same observer twice registers it only once.
     */
    public void addObserver(OnDataChangedObserver l) {
        mObservers.add(l);
    }

    public void removeObserver(OnDataChangedObserver l) {
        mObservers.remove(l);
    }

    public void removeAllObserver() {
        mObservers.clear();
    }

    public String getTableName() {
        return mTableName;
    }

    public boolean isClosed() {
        return mIsClosed;
    }

    /**
     * Clears observers and sets the closed flag. Tasks that run after this take the empty-result
     * path in onRun: their listener still gets a result with ok false, and no observer is
     * notified.
     */
    protected void close() {
        removeAllObserver();
        mIsClosed = true;
    }

    /**
     * Operate dispatch to worker thread.
     */
    public final void innerQuery(String[] projection, String selection, String[] selectionArgs,
                                 String orderBy, OnOperateListener l) {
        // Each inner* method only validates its arguments and enqueues them; the database work and
        // the listener call happen later through OperateTask.
        getDbThread().addLast(
                OPERATE_QUERY,
                new QueryArgs(projection, selection, selectionArgs, orderBy),
                new OperateTask(l));
    }

    public final void innerInsert(ContentValues values, OnOperateListener l) {
        // Rejects an empty value set as well as null, before anything is queued.
        if (null == values || values.size() <= 0)
            throw new IllegalArgumentException("Insert value cannot be null.");

        getDbThread().addLast(OPERATE_INSERT, values, new OperateTask(l));
    }

    public final void innerDelete(String selection, String[] selectionArgs, OnOperateListener l) {
        // Requires a selection, so a delete queued through this method cannot be unfiltered.
        if (TextUtils.isEmpty(selection))
            throw new IllegalArgumentException("Params cannot be null.");

        getDbThread().addLast(OPERATE_DELETE, new DeleteArgs(selection, selectionArgs),
                new OperateTask(l));
    }

    public final void innerUpdate(ContentValues values, String selection, String[] selectionArgs,
                                  OnOperateListener l) {
        // Applies the same rule as delete: a non-empty selection is required. Unlike insert, empty
        // values pass this check.
        if (null == values || TextUtils.isEmpty(selection))
            throw new IllegalArgumentException("Params are not right!");

        getDbThread().addLast(OPERATE_UPDATE, new UpdateArgs(values, selection, selectionArgs),
                new OperateTask(l));
    }

    public final void innerReplace(ContentValues values, OnOperateListener l) {
        // Only null is rejected; unlike insert, an empty value set passes this check.
        if (null == values)
            throw new IllegalArgumentException("Params are not right!");

        getDbThread().addLast(OPERATE_REPLACE, values, new OperateTask(l));
    }

    /**
     * 原始查询数据
     *
     * @param sql
     * @param selectionArgs
     * @param l
     * @function innerRawQuery
     */
    public final void innerRawQuery(String sql, String[] selectionArgs, OnOperateListener l) {
        if (TextUtils.isEmpty(sql))
            throw new IllegalArgumentException("Params are not right!");

        getDbThread().addLast(OPERATE_RAW_QUERY, new RawQueryArgs(sql, selectionArgs),
                new OperateTask(l));
    }

    /**
     * 执行单挑sql命令
     *
     * @param sql
     * @param bindArgs
     * @param l
     * @function innerExecSQL
     */
    public final void innerExecSQL(String sql, Object[] bindArgs, OnOperateListener l) {
        if (TextUtils.isEmpty(sql))
            throw new IllegalArgumentException("Params are not right!");

        getDbThread().addLast(OPERATE_EXEC_SQL, new ExecSQLArgs(sql, bindArgs), new OperateTask(l));
    }

    /**
     * 自定义功能
     *
     * @param what
     * @param obj
     * @param listener
     * @function innerCustom
     */
    public final void innerCustom(int what, Object obj, OnOperateListener listener) {
        // Does no validation; what and obj reach customInBackground unchanged.
        getDbThread().addLast(OPERATE_CUSTOM, new CustomArgs(what, obj), new OperateTask(listener));
    }

    /**
     * query data from database in background; sub-classes may override this method.
     * It's called at background thread only.
     */
    protected OperateResult queryInBackground(String[] projection, String selection,
                                              String[] selectionArgs, String orderBy) {
        // The cursor goes to the listener as returned. ok only records that a cursor object came
        // back, not that it has rows.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(mTableName, projection, selection, selectionArgs, null, null,
                orderBy);
        OperateResult ret = new OperateResult(cursor);
        ret.ok = (null != cursor);
        return ret;
    }

    protected OperateResult insertInBackground(ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 on failure, so a row id of 0 or more counts as both
        // success and a data change.
        long rowId = db.insert(mTableName, null, values);
        OperateResult ret = new OperateResult(rowId);

        ret.ok = (0l <= rowId);
        ret.dataChanged = ret.ok;

        return ret;
    }

    protected OperateResult deleteInBackground(String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int rowId = -1;
        try {
            // The delete runs in a transaction that is marked successful only when at least one
            // row was removed. Zero rows or an exception ends it without that mark.
            db.beginTransaction();
            rowId = db.delete(mTableName, selection, selectionArgs);
        } finally {
            if (rowId > 0) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }

        OperateResult ret = new OperateResult(rowId);
        // Here rowId is a row count. An exception leaves the method through the finally block, so
        // the count is at least 0 at this point, and ok and dataChanged are true even when nothing
        // matched.
        ret.ok = (rowId >= 0);
        ret.dataChanged = ret.ok;

        return ret;
    }

    protected OperateResult updateInBackground(ContentValues values, String selection,
                                               String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int rowId = -1;
        try {
            db.beginTransaction();
            rowId = db.update(mTableName, values, selection, selectionArgs);
        } finally {
            // As with delete, the transaction is marked successful only when at least one row was
            // updated.
            if (rowId > 0) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }

        OperateResult ret = new OperateResult(rowId);
        // As in delete, the count is at least 0 here, so a matchless update still notifies
        // observers.
        ret.ok = (rowId >= 0);
        ret.dataChanged = ret.ok;

        return ret;
    }

    protected OperateResult replaceInBackground(ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // replace inserts, or overwrites a conflicting row, and returns -1 on failure, so the same
        // success rule as insert applies.
        long rowId = db.replace(mTableName, null, values);
        OperateResult ret = new OperateResult(rowId);

        ret.ok = (0l <= rowId);
        ret.dataChanged = ret.ok;

        return ret;
    }

    protected OperateResult rawQueryInBackground(String sql, String[] bindArgs) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, bindArgs);
        OperateResult ret = new OperateResult(cursor);
        // As in queryInBackground, ok only records that a cursor was returned.
        ret.ok = (null != cursor);
        return ret;
    }

    protected OperateResult execSQLInBackground(String sql, Object[] bindArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        OperateResult ret = new OperateResult();
        try {
            // Null bind args use the one-argument overload. An SQLException becomes ok false.
            // dataChanged stays false either way, so statements run here never notify observers.
            if (null != bindArgs)
                db.execSQL(sql, bindArgs);
            else
                db.execSQL(sql);

            ret.ok = true;
        } catch (SQLException e) {
            ret.ok = false;
        }

        return ret;
    }

    /**
     * operation custom
     */
    protected OperateResult customInBackground(int what, Object obj) {
        // The default returns null. onCallback then skips observers, but the listener receives
        // null.
        return null;
    }

    /**
     * There is one instance per request. onRun executes the operation and onCallback delivers it,
     * and mToken carries the operation code from the first call to the second.
     */
    class OperateTask implements AsyncTask {

        int mToken = -1;
        OnOperateListener mListener = null;

        public OperateTask(OnOperateListener listener) {
            mListener = listener;
        }

        @Override
        public Object onRun(int token, Object obj) {
            mToken = token;

            OperateResult ret = null;
            // After close(), an empty result (ok false, dataChanged false) is returned without
            // touching the database.
            if (mIsClosed) {
                ret = new OperateResult();
            } else {
                // A token matching no case leaves ret null, which onCallback handles like an
                // unimplemented custom operation.
                switch (token) {
                    case OPERATE_QUERY:
                        QueryArgs qa = (QueryArgs) obj;
                        ret = queryInBackground(qa.projection, qa.selection, qa.selectionArgs, qa.orderBy);
                        break;
                    case OPERATE_INSERT:
                        ret = insertInBackground((ContentValues) obj);
                        break;
                    case OPERATE_DELETE:
                        DeleteArgs da = (DeleteArgs) obj;
                        ret = deleteInBackground(da.selection, da.selectionArgs);
                        break;
                    case OPERATE_UPDATE:
                        UpdateArgs ua = (UpdateArgs) obj;
                        ret = updateInBackground(ua.values, ua.selection, ua.selectionArgs);
                        break;
                    case OPERATE_REPLACE:
                        ret = replaceInBackground((ContentValues) obj);
                        break;
                    case OPERATE_RAW_QUERY:
                        RawQueryArgs rqa = (RawQueryArgs) obj;
                        ret = rawQueryInBackground(rqa.sql, rqa.bindArgs);
                        break;
                    case OPERATE_EXEC_SQL:
                        ExecSQLArgs esa = (ExecSQLArgs) obj;
                        ret = execSQLInBackground(esa.sql, esa.bindArgs);
                        break;
                    case OPERATE_CUSTOM:
                        CustomArgs ca = (CustomArgs) obj;
                        ret = customInBackground(ca.token, ca.cookie);
                        break;
                }
            }
            return ret;
        }

        @Override
        public void onCallback(Object obj) {
            OperateResult result = (OperateResult) obj;

            if (null != mListener)
                mListener.onResult(result);

            // The listener always sees the result first; observers follow only for a non-null
            // result that changed data.
            if (null == result || !result.dataChanged || mObservers.isEmpty()) {
                return;
            }

            // call observers().
            Set<OnDataChangedObserver> ls = new HashSet<OnDataChangedObserver>();
            // Observers are copied into a new set before notifying, so an observer can add or
            // remove observers from onChanged without disturbing iteration over mObservers.
            for (Iterator<OnDataChangedObserver> iterator = mObservers.iterator(); iterator
                    .hasNext(); ) {
                OnDataChangedObserver l = iterator.next();
                ls.add(l);
            }

            for (Iterator<OnDataChangedObserver> iterator = ls.iterator(); iterator.hasNext(); ) {
                OnDataChangedObserver l = iterator.next();
                l.onChanged(mToken, result);
            }
        }

    }

    /**
     * The method is static, so every table instance sends its tasks to the work thread returned by
     * AsyncRequest.getWorkThread().
     */
    protected static WorkThread getDbThread() {
        return AsyncRequest.getWorkThread();
    }

}
