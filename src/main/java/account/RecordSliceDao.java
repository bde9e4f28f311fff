/*
 * Stores RecordSlice rows through DaoTaskRunner's token mechanism, as a lazily created singleton.
 * getDao uses the inherited dao field when it is set, and otherwise gets a BaseDao for RecordSlice
 * from Ndao on the app's DatabaseHelper. Overlap queries and list replacement go through runTask
 * as tokens 2 and 9. onUpgrade rebuilds the table for old schemas.
 */
package account;

import android.database.sqlite.SQLiteDatabase;

import com.cydedex.data.RecordSlice;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.List;

import app.database.DatabaseHelper;

public class RecordSliceDao extends DaoTaskRunner
{
    private static RecordSliceDao instance;

    private RecordSliceDao()
    {

    }

    public static RecordSliceDao getInstance()
    {
        if (instance == null) {
            synchronized (RecordSliceDao.class) {
                if (instance == null) {
                    instance = new RecordSliceDao();
                }
            }
        }
        return instance;
    }

    @Override
    protected BaseDao getDao() {
        if (dao != null) {
            return dao;
        }
        return Ndao.getBaseDao(RecordSlice.class, DatabaseHelper.getInstance());
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(Object value)
    {
        // String.valueOf turns null into the text null, and each single quote is doubled so it
        // stays inside the SQL literal: a'b becomes a''b.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 根据录像片段查询相交的录像片段
     * @param slice     录像片段
     * @param listener  回调监听器
     */
    public void queryRecordSlices(RecordSlice slice, final ListCallback listener)
    {
        AbstractDao dao = (AbstractDao) getDao();
        if (dao != null) {
            // Selects slices on the same physical_id that overlap the given one: a stored slice
            // matches when it ends at or after the start and starts at or before the end. For
            // 10–20, slices 5–12 and 18–30 match but 21–25 does not; the times are compared as
            // quoted literals.
            String sql = "SELECT * FROM " + dao.getTableName() +
                    " WHERE physical_id = '" + escapeSql(slice.physical_id) +
                    "' AND end_time >= '" + escapeSql(slice.start_time) +
                    "' AND start_time  <= '" + escapeSql(slice.end_time) +
                    "' ORDER BY start_time ASC;";
            // Token 2 runs the SQL and its result is cast to List. With a null DAO nothing runs
            // and the listener is never called.
            runTask(2, sql, new ResultCallback() {
                @Override
                public void onTaskDone(boolean success, Object result) {
                    if (listener != null) listener.onResult((List) result);
                }
            });
        }
    }

    /**
     * 删除并重新插入录像
     * @param items     录像列表
     * @param listener  回调监听器
     */
    public void deleteRecords(List items, final DoneCallback listener)
    {
        AbstractDao dao = (AbstractDao) getDao();
        if (dao != null) {
            // Token 9 removes the listed items and reinserts them; the success flag that deliver
            // supplies is always true.
            runTask(9, items, new ResultCallback() {
                @Override
                public void onTaskDone(boolean success, Object result) {
                    if (listener != null) listener.onDone(success);
                }
            });
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any database upgrading from version 23 or lower has its slice table dropped and
        // recreated, which discards stored rows.
        if (oldVersion <= 23) {
            AbstractDao dao = (AbstractDao) getDao();
            if (dao != null) {
                dao.dropTable(db);
                dao.createTable(db);
            }
        }
    }
}
