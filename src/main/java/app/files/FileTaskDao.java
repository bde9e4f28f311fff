/*
 * Singleton that runs FileItem database work through DaoTaskRunner.runTask. Each public method
 * picks an operation by number and adapts the generic result to the caller's callback type. Every
 * method returns true at once, and results arrive only through the callbacks.
 */
package app.files;

import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.List;

import account.DaoTaskRunner;
import app.database.DatabaseHelper;

public class FileTaskDao extends DaoTaskRunner {
    /**
     * volatile lets the double-checked creation in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile FileTaskDao instance;

    public static FileTaskDao getInstance() {
        if (instance == null) {
            synchronized (FileTaskDao.class) {
                if (instance == null) {
                    instance = new FileTaskDao();
                }
            }
        }
        return instance;
    }

    @Override
    protected BaseDao getDao() {
        // Returns the inherited dao when it is set; otherwise it builds a new BaseDao for FileItem
        // on each call.
        if (dao != null) {
            return dao;
        }
        return Ndao.getBaseDao(FileItem.class, DatabaseHelper.getInstance());
    }

    /**
     * Operation 1 with no argument; the result is cast to a FileItem list for the callback.
     */
    public boolean queryAll(final ListCallback callback) {

        runTask(1, null, new ResultCallback() {
            @Override
            public void onTaskDone(boolean result, Object data) {
                List<FileItem> items = (List<FileItem>) data;
                if (callback != null) {
                    callback.onResult(items);
                }
            }
        });
        return true;
    }

    /**
     * Operation 2, filtered by the given server string.
     */
    public boolean queryByServer(String server, final ListCallback callback) {
        runTask(2, server, new ResultCallback() {
            @Override
            public void onTaskDone(boolean result, Object data) {
                List<FileItem> items = (List<FileItem>) data;
                if (callback != null) {
                    callback.onResult(items);
                }
            }
        });
        return true;
    }

    /**
     * Operation 4; the callback receives only the success flag.
     */
    public boolean updateTask(final FileItem item, final BooleanResultCallback callback) {

        runTask(4, item, new ResultCallback() {
            @Override
            public void onTaskDone(boolean result, Object data) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
        return true;
    }

    public boolean updateState(FileItem item, final EmptyCallback callback) {
        // Operation 3 with the item; completion is not passed on to the caller.
        runTask(3, item, new ResultCallback() {
            @Override
            public void onTaskDone(boolean result, Object data) {
            }
        });
        return true;
    }

    /**
     * Operation 5; success maps to token 0 and failure to -1, and the removed item is passed back.
     */
    public boolean removeTask(final FileItem item, final TokenResultCallback callback) {
        runTask(5, item, new ResultCallback() {
            @Override
            public void onTaskDone(boolean result, Object data) {
                if (callback != null) {
                    callback.onTokenResult(result ? 0 : -1, item);
                }
            }
        });
        return true;
    }
}
