/*
 * Runs database operations for a subclass-supplied BaseDao through an AsyncConnection. runTask
 * passes an integer token and an argument to the connection with a DaoTokenCallback. That
 * callback's onResult performs the operation the token selects and returns its value, and its
 * deliver hands a result to the caller's ResultCallback. Subclasses supply getDao and may override
 * the three empty hooks, which tokens 10, 14 and 15 invoke; the dao field lets a subclass keep its
 * DAO.
 */
package account;

import android.database.sqlite.SQLiteDatabase;

import com.cydedex.support.util.Logger;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.List;

import app.http.AsyncConnection;
import app.http.AsyncRequest;
import app.http.RequestCallback;

/**
 * 利用Connection进行DB操作
 */
public abstract class DaoTaskRunner
{
    /**
     * onResult performs the database action chosen by the token. deliver passes a result to the
     * callback.
     */
    class DaoTokenCallback implements RequestCallback
    {
        /**
         * Cleared after the first successful delivery, so a repeated deliver reaches the caller at
         * most once.
         */
        ResultCallback callback;

        int lastToken = -1;

        public DaoTokenCallback(ResultCallback listener)
        {
            this.callback = listener;
        }

        @Override
        public Object onResult(int token, Object object) {
            Logger.logDebugTagged("devlog", "---token----:" + token);

            lastToken = token;
            Object result = null;

            BaseDao dao = getDao();
            // When getDao returns null no operation runs and null is returned whatever the token;
            // tokens not listed in the switch also return null.
            if (dao != null) {
                // 只有14和15会回调onOperationFinished
                switch (token) {
                    case 5:
                        dao.insertItem(object);
                        break;
                    case 4:
                        dao.deleteItem(object);
                        break;
                    case 3:
                        result = dao.updateItem(object);
                        break;
                    case 2:
                    {
                        String sql = (String) object;
                        result = dao.queryItemsBySql(sql, null);
                    }
                    break;
                    case 8:
                    {
                        result = dao.queryItem(dao.getSelectionOfUniqueFields(), new String[] { (String) object}, null);
                    }
                    break;
                    case 9:
                    {
                        List items = (List) object;

                        Logger.logDebugTagged("devlog", "---TOKEN_DELETE_QUERY_ITEMS----1");

                        // Token 9 removes the given items and then inserts the same list again.
                        dao.deleteAllItems(items, true, null);
                        Logger.logDebugTagged("devlog", "---TOKEN_DELETE_QUERY_ITEMS----2");

                        dao.insertAllItems(items);
                        Logger.logDebugTagged("devlog", "---TOKEN_DELETE_QUERY_ITEMS----3");
                    }
                    break;
                    case 10:
                        onCustomOperation(dao, object);
                        break;
                    case 1:
                        result = dao.queryItems();
                        break;
                    case 7:
                        dao.execSql((String) object);
                        break;
                    case 11:
                        dao.deleteAllItems();
                        break;
                    case 12:
                    {
                        List items = (List) object;
                        // results gets one flag per item, and only items flagged 1 are returned:
                        // items [a, b, c] with flags [1, 0, 1] yield [a, c].
                        int[] results = new int[items.size()];
                        dao.deleteAllItems(items, true, results);

                        List retItems = new ArrayList();
                        for (int i = 0; i < items.size(); i++) {
                            if (results[i] == 1) retItems.add(items.get(i));
                        }
                        result = retItems;
                    }
                    break;
                    case 13:
                        dao.insertAllItems((List) object);
                        break;
                    case 14:
                        onSpecialOperation(dao, object);
                        onOperationFinished(dao, object);
                        break;
                    case 15:
                        onOperationFinished(dao, object);
                        break;
                    case 6:
                        // Token 6 clears the whole table before inserting, while token 9 first
                        // removes only the listed items.
                        dao.deleteAllItems();
                        dao.insertAllItems((List) object);
                        break;
                    default:
                        break;
                }
            }
            return result;
        }

        @Override
        public void deliver(Object result) {
            try {
                if (this.callback != null) {
                    // success is always true here, since errors inside onResult are not reported
                    // through this flag. If onTaskDone throws, the exception is swallowed and
                    // callback is not cleared.
                    callback.onTaskDone(true, result);
                    this.callback = null;
                }
            } catch (Exception e) {
                // 忽略回调中的异常
            }
        }

    }

    protected abstract BaseDao getDao();

    protected BaseDao dao;

    public void onCreateTables(SQLiteDatabase db)
    {
        // getDao's result is cast to AbstractDao to reach createTable; a null DAO skips table
        // creation.
        AbstractDao dao = (AbstractDao) getDao();
        if (dao != null) {
            dao.createTable(db);
        }
    }

    /**
     * Overridable so a subclass can send its tasks to a different AsyncConnection.
     */
    protected AsyncConnection getDaoExecutor()
    {
        return AsyncRequest.getConnection();
    }

    public void onOperationFinished(BaseDao dao, Object object)
    {

    }

    public void onCustomOperation(BaseDao dao, Object object)
    {

    }

    public void onSpecialOperation(BaseDao dao, Object object)
    {

    }

    public interface ResultCallback
    {
        public void onTaskDone(boolean success, Object result);
    }

    public interface DoneCallback
    {
        public void onDone(boolean success);
    }

    public interface EmptyCallback
    {

    }

    public interface ListCallback
    {
        public void onResult(List result);
    }

    public interface BooleanResultCallback
    {
        public void onResult(boolean success);
    }

    public interface ListResultCallback
    {
        public void onListResult(boolean success, List result);
    }

    public interface TokenResultCallback
    {
        public void onTokenResult(int token, Object result);
    }

    /**
     * Each call builds a fresh DaoTokenCallback, so every task delivers to its own listener. A
     * null listener is allowed and gets no result.
     */
    protected void runTask(int action, Object object, ResultCallback listener)
    {
        getDaoExecutor().execute(action, object, new DaoTaskRunner.DaoTokenCallback(listener));
    }
}
