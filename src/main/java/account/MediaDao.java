/*
 * Stores media records in a local table through DaoTaskRunner tasks and reports results through
 * the callback types passed in. Saves, list saves, loads and clears each run one task and pass on
 * its success flag or resulting list. updateMediaPicture sends a record and a bitmap together, in
 * the same two-slot array that onCustomOperation unpacks to write a JPEG file and insert the row.
 * upgradeMediaTable migrates rows from an older column layout into the current table.
 */
package account;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.cydedex.data.MediaItem;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.List;

import app.database.DatabaseHelper;
import app.util2.CommonUtils;

public class MediaDao extends DaoTaskRunner {
    private static MediaDao instance;

    private MediaDao() {
    }

    public static MediaDao getInstance() {
        if (instance == null) {
            synchronized (MediaDao.class) {
                if (instance == null) {
                    instance = new MediaDao();
                }
            }
        }
        return instance;
    }

    public void clearMedia() {
        // The task's outcome is discarded, so callers cannot learn whether the clear succeeded.
        runTask(11, null, new ResultCallback() {
            @Override
            public void onTaskDone(boolean success, Object result) {
            }
        });
    }

    /**
     * Always returns true; the real outcome reaches the caller only through callback.
     */
    public boolean saveMedia(MediaItem mediaItem, final BooleanResultCallback callback) {
        runTask(4, mediaItem, new ResultCallback() {
            @Override
            public void onTaskDone(boolean success, Object result) {
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        });
        return true;
    }

    /**
     * Always returns true; the success flag and the task's list reach the caller only through
     * callback.
     */
    public boolean saveMediaList(List mediaItems, final ListResultCallback callback) {
        runTask(12, mediaItems, new ResultCallback() {
            @Override
            public void onTaskDone(boolean success, Object result) {
                if (callback != null) {
                    callback.onListResult(success, (List) result);
                }
            }
        });
        return true;
    }

    @Override
    protected BaseDao getDao() {
        if (this.dao != null) {
            return this.dao;
        }
        return Ndao.getBaseDao(MediaItem.class, DatabaseHelper.getInstance());
    }

    /**
     * When getDao returns null, nothing is loaded and callback is never called.
     */
    public void loadAllMedia(final ListCallback callback) {
        BaseDao baseDao = getDao();
        if (baseDao != null) {
            runTask(1, null, new ResultCallback() {
                @Override
                public void onTaskDone(boolean success, Object result) {
                    if (callback != null) {
                        callback.onResult((List) result);
                    }
                }
            });
        }
    }

    /**
     * The bitmap is written as JPEG to the path held in mediaItem.mPicture before the row is
     * inserted.
     */
    @Override
    public void onCustomOperation(BaseDao dao, Object extras) {
        Object[] pair = (Object[]) extras;
        MediaItem mediaItem = (MediaItem) pair[0];
        Bitmap bitmap = (Bitmap) pair[1];
        CommonUtils.saveBitmapToPath(mediaItem.mPicture, bitmap, Bitmap.CompressFormat.JPEG);
        dao.insertItem(mediaItem);
    }

    public void loadSortedMedia(final ListCallback listCallback) {
        AbstractDao abstractDao = getDao();
        if (abstractDao != null) {
            // Selects only rows with mType 0, oldest first by mTime. An empty or null result is
            // passed on as null rather than as an empty list.
            runTask(2, String.format("select * from %s where mType=%d ORDER BY mTime ASC", new Object[]{abstractDao.getTableName(), Integer.valueOf(0)}), new ResultCallback() {
                @Override
                public void onTaskDone(boolean success, Object result) {
                    List mediaItems;
                    if (listCallback != null) {
                        mediaItems = (List) result;
                        if (mediaItems == null || mediaItems.size() <= 0) {
                            listCallback.onResult(null);
                        } else {
                            listCallback.onResult(mediaItems);
                        }
                    }
                }
            });
        }
    }

    public void upgradeMediaTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrades from version 24 or older rename the old table, create the new one, copy the
        // rows across and drop the old one. Any exception is printed and rethrown, so the
        // upgrade fails as a whole.
        if (oldVersion <= 24) {
            AbstractDao abstractDao = getDao();
            if (abstractDao != null) {
                try {
                    database.execSQL("ALTER TABLE " + abstractDao.getTableName() + " RENAME TO " + abstractDao.getTableName() + "_Old");
                    abstractDao.createTable(database);
                    // Old columns map to new ones by position, so device_name fills mName and
                    // create_time fills mTime. _id is copied too, which keeps existing row ids.
                    database.execSQL("INSERT INTO " + abstractDao.getTableName() + "(_id,mName,mDevId,mPicture,mVideo,mCurrChannel,mChannelNum,mSize,mType,mTime) SELECT _id,device_name,device_id,image_path,video_path,curr_channel,channel_num,file_size,type,create_time FROM " + abstractDao.getTableName() + "_Old");
                    database.execSQL("DROP TABLE " + abstractDao.getTableName() + "_Old");
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The callback gets 0 on success and -1 on failure, together with the mediaItem that was
     * passed in. The method returns true regardless of the outcome.
     */
    public boolean updateMediaPicture(final MediaItem mediaItem, Bitmap bitmap, final TokenResultCallback callback) {
        runTask(10, new Object[]{mediaItem, bitmap}, new ResultCallback() {
            @Override
            public void onTaskDone(boolean success, Object result) {
                if (callback != null) {
                    callback.onTokenResult(success ? 0 : -1, mediaItem);
                }
            }
        });
        return true;
    }
}
