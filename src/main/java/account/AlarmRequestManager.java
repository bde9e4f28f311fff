/*
 * Wraps AlarmApi calls for listing, deleting and marking alarms, and loads and saves alarm images,
 * behind one lazily created shared instance. Each list query either passes fixed arguments to a
 * more general overload or calls AlarmApi directly. Every AlarmApi callback here sorts the
 * returned items into AlarmItem's natural order. It then gives them to a PageListener along with
 * the total minus that method's fixed number. When the server reports a delete or a read-state
 * change as successful, notifyListeners broadcasts it to every registered AlarmEventListener:
 * action 1 carries the ids, action 2 the updated item. Image methods try the locally cached file
 * first and fall back to the tokenized network URL.
 */
package account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.data.AlarmItem;
import com.cydedex.support.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.api.AlarmApi;
import app.api.MomentCallbacks.ListIntListener;
import app.api.MomentCallbacks.ResultListener;
import app.http.ErrorCodes;
import app.util2.CommonUtils;
import app.util2.FileNameUtil;
import app.util2.ImageUrls;
import app.util2.StorageUtils;

public class AlarmRequestManager
{
    /**
     * Receives one page: err from the API, the sorted items (possibly null), and the total minus a
     * fixed per-method number. With 20 subtracted, a total of 57 arrives as 37, and the value goes
     * negative when the total is smaller.
     */
    public interface PageListener
    {
        public void onPageLoaded(int err, List<AlarmItem> list, int total);
    };

    public interface ItemsListener
    {
        public void onResult(int err, List list);
    }

    public interface BitmapListener
    {
        public void onBitmapLoaded(int err, Bitmap bm);
    }

    /**
     * Within this class action is 1 after a delete, with ids set and item null, or 2 after a
     * read-state change, with ids null and item set.
     */
    public interface AlarmEventListener
    {
        public void onAlarmChanged(int action, List<String> ids, AlarmItem item);
    }

    /**
     * Marked volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AlarmRequestManager instance = null;

    public static AlarmRequestManager getInstance()
    {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized(AlarmRequestManager.class) {
                if (instance == null) {
                    instance = new AlarmRequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Guarded by synchronizing on the set itself in addListener, removeListener and the snapshot
     * taken in notifyListeners.
     */
    protected Set<AlarmEventListener> listeners = new HashSet<AlarmEventListener>();

    /**
     * 查询最新的告警
     * @param groupId 摄像机或者群组gid
     */
    public boolean queryAlarmsSince(String groupId, String faceId, String newType, final long maxTime, final PageListener listener)
    {
        // Requests 20 items, and the callback subtracts 20 from the server's total before passing
        // it on. The list is sorted in place only when non-null, and with a null listener the
        // result is dropped.
        return AlarmApi.queryAlarmsByGroup(groupId, faceId, maxTime, 20, newType, new ListIntListener<AlarmItem>() {

            @Override
            public void onResultWithInt(int err, List<AlarmItem> bean, int total) {
                final int count = total - 20;

                if (listener != null) {
                    if (bean != null) {
                        Collections.sort(bean);
                    }
                    listener.onPageLoaded(err, bean, count);
                }
            }
        });
    }

    /**
     * 查询第一页告警
     */
    public boolean queryAlarmsFirstPage(String physicalId, String passiveId, String faceId, String newType, long defaultMaxTime, PageListener listener)
    {
        // Chains to queryAlarmPage with mainId null and both time bounds 0, which then calls
        // queryAlarmsFiltered with a size of 20.
        return queryAlarmPage(physicalId, passiveId, null, faceId, newType, defaultMaxTime, 0, 0, listener);
    }

    /**
     * 查询某个时间段内的告警
     */
    public boolean queryAlarmsByDate(String physicalId, String passiveId, String mainId, String newType, String objectName, long defaultMaxTime, final long minTime, final long maxTime, final PageListener listener)
    {
        // Fixes the page size at 20 for queryAlarmsAscending, the path that forwards objectName to
        // AlarmApi.queryAlarmItems.
        return queryAlarmsAscending(physicalId, passiveId, mainId, newType, objectName, defaultMaxTime, 20, minTime, maxTime, listener);
    }

    /**
     * 查询前一页的告警
     */
    public boolean queryAlarmsBefore(String gid, String newType, String objectName, final long maxTime, final PageListener listener)
    {
        // Same page handling as queryAlarmsSince, but keyed by gid and objectName through
        // AlarmApi.queryAlarmsByGid.
        return AlarmApi.queryAlarmsByGid(gid, newType, maxTime, 20, objectName, new ListIntListener<AlarmItem>() {
            @Override
            public void onResultWithInt(int err, List<AlarmItem> bean, int total) {
                final int count = total - 20;

                if (listener != null) {
                    if (bean != null) {
                        Collections.sort(bean);
                    }
                    listener.onPageLoaded(err, bean, count);
                }
            }
        });
    }

    /**
     * 查询所有告警
     */
    public boolean queryAlarmsNoLimit(String physicalId, String passiveId, String newType, String objectName, long defaultMaxTime, PageListener listener)
    {
        // Reaches AlarmApi.queryAlarmItems through queryAlarmsByDate and queryAlarmsAscending with
        // mainId null, bounds 0 and page size 20.
        return queryAlarmsByDate(physicalId, passiveId, null, newType, objectName, defaultMaxTime, 0, 0, listener);
    }

    /**
     * 查询最新的告警
     */
    public boolean queryLatestAlarms(String physicalId, String passiveId, String faceId, String newType, long defaultMaxTime, PageListener listener)
    {
        // Goes through queryAlarmsLarge to queryAlarmPageWide, so it asks for 100 items and passes
        // 3 where queryAlarmsFiltered passes 0.
        return queryAlarmsLarge(physicalId, passiveId, null, faceId, newType, defaultMaxTime, 0, 0, listener);
    }

    /**
     * 批量获取告警
     */
    public boolean queryAlarmsBatch(String physicalId, String mainId, final PageListener listener)
    {
        // Asks for 50 items, passes 1 in the slot where queryAlarmsFiltered passes 0, and sends
        // null for passiveId, faceId and newType. The reported count is total minus 50, so 120
        // becomes 70.
        return AlarmApi.queryAlarmsByFace(physicalId, null, mainId, null, 1, 0, 50, 0, 0, null, new ListIntListener<AlarmItem>() {
            @Override
            public void onResultWithInt(int err, List<AlarmItem> bean, int total) {
                final int count = total - 50;

                if (listener != null) {
                    if (bean != null) {
                        Collections.sort(bean);
                    }
                    listener.onPageLoaded(err, bean, count);
                }
            }
        });
    }

    /**
     * 查询告警
     */
    public boolean queryAlarmsLarge(String physicalId, String passiveId, String mainId, String faceId, String newType, long defaultMaxTime, final long minTime, final long maxTime, final PageListener listener)
    {
        // Only fixes the size at 100; the callback in queryAlarmPageWide subtracts the same 100.
        return queryAlarmPageWide(physicalId, passiveId, mainId, faceId, newType, defaultMaxTime, 100, minTime, maxTime, listener);
    }

    /**
     * 查询指定最新告警
     */
    public boolean queryAlarmPage(String physicalId, String passiveId, String mainId, String faceId, String newType, long defaultMaxTime, final long minTime, final long maxTime, final PageListener listener)
    {
        return queryAlarmsFiltered(physicalId, passiveId, mainId, faceId, newType, defaultMaxTime, 20, minTime, maxTime, listener);
    }

    /**
     * 查询告警
     */
    public boolean queryAlarmsAscending(String physicalId, String passiveId, String mainId, String newType, String objectName, long defaultMaxTime, int pageSize, final long minTime, final long maxTime, final PageListener listener)
    {
        return AlarmApi.queryAlarmItems(physicalId, passiveId, mainId, newType, 0, defaultMaxTime, pageSize, minTime, maxTime, objectName, new ListIntListener<AlarmItem>() {
            @Override
            public void onResultWithInt(int err, List<AlarmItem> bean, int total) {
                // The subtraction is a fixed 20 whatever pageSize was requested; with total 45 the
                // listener receives 25.
                final int count = total - 20;

                if (listener != null) {
                    if (bean != null) {
                        Collections.sort(bean);
                    }
                    listener.onPageLoaded(err, bean, count);
                }
            }
        });
    }

    /**
     * 查询所有
     * @param listener  监听器
     */
    public boolean queryAlarmsDefault(final PageListener listener)
    {
        // Passes empty strings for every id and filter, zeros for the type, default time and time
        // bounds, and a size of 10. The count is total minus 10.
        return AlarmApi.queryAlarmsByFace("", "", "", "", 0, 0, 10, 0, 0, "", new ListIntListener<AlarmItem>() {
            @Override
            public void onResultWithInt(int err, List<AlarmItem> bean, int total) {
                final int count = total - 10;

                if (listener != null) {
                    if (bean != null) {
                        Collections.sort(bean);
                    }
                    listener.onPageLoaded(err, bean, count);
                }
            }
        });
    }

    /**
     * 根据条件查询告警
     */
    public boolean queryAlarmsFiltered(String physicalId, String passiveId, String mainId, String faceId, String newType, long defaultMaxTime, int size, final long minTime, final long maxTime, final PageListener listener)
    {
        return AlarmApi.queryAlarmsByFace(physicalId, passiveId, mainId, faceId, 0, defaultMaxTime, size, minTime, maxTime, newType, new ListIntListener<AlarmItem>() {
            @Override
            public void onResultWithInt(int err, List<AlarmItem> bean, int total) {
                // Subtracts 20 whatever size was passed; queryAlarmPage passes 20, so the two
                // agree on that path.
                final int count = total - 20;

                if (listener != null) {
                    if (bean != null) {
                        Collections.sort(bean);
                    }
                    listener.onPageLoaded(err, bean, count);
                }
            }
        });
    }

    /**
     * 根据条件查询告警（类型3）
     * @param size          每页请求数量
     */
    public boolean queryAlarmPageWide(String physicalId, String passiveId, String mainId, String faceId, String newType, long defaultMaxTime, int size, final long minTime, final long maxTime, final PageListener listener)
    {
        return AlarmApi.queryAlarmsByFace(physicalId, passiveId, mainId, faceId, 3, defaultMaxTime, size, minTime, maxTime, newType, new ListIntListener<AlarmItem>() {
            @Override
            public void onResultWithInt(int err, List<AlarmItem> bean, int total) {
                final int count = total - 100;

                if (listener != null) {
                    if (bean != null) {
                        Collections.sort(bean);
                    }
                    listener.onPageLoaded(err, bean, count);
                }
            }
        });
    }

    /**
     * 按日期查询指定告警
     */
    public boolean queryAlarmPageByType(String physicalId, String passiveId, String mainId, String faceId, String newType, String objectName, long defaultMaxTime, int pageSize, final long minTime, final long maxTime, final PageListener listener)
    {
        // Calls AlarmApi.queryAlarmsByMsgType, the only query here that sends faceId together with
        // objectName and the time filters.
        return AlarmApi.queryAlarmsByMsgType(physicalId, passiveId, mainId, faceId,0, defaultMaxTime, pageSize, minTime, maxTime, newType, objectName, new ListIntListener<AlarmItem>() {
            @Override
            public void onResultWithInt(int err, List<AlarmItem> bean, int total) {
                final int count = total - 20;

                if (listener != null) {
                    if (bean != null) {
                        Collections.sort(bean);
                    }
                    listener.onPageLoaded(err, bean, count);
                }
            }
        });
    }

    /**
     * 按日期查询指定告警(排序)
     */
    public boolean queryAlarmPageSorted(String physicalId, String passiveId, String mainId, String faceId, String newType, String objectName, long defaultMaxTime, final long minTime, final long maxTime, final PageListener listener)
    {
        return queryAlarmPageByType(physicalId, passiveId, mainId, faceId, newType, objectName, defaultMaxTime, 20, minTime, maxTime, listener);
    }

    /**
     * 删除告警
     */
    public boolean deleteAlarm(AlarmItem alarm, ItemsListener listener)
    {
        // A null alarm is rejected before any request; otherwise the single item is wrapped in a
        // set so it shares the batch delete path.
        if (alarm == null) return false;

        Set<AlarmItem> items = new HashSet<AlarmItem>();
        items.add(alarm);

        return deleteAlarms(items, listener);
    }

    /**
     * 批量删除告警
     */
    public boolean deleteAlarms(Set<AlarmItem> items, final ItemsListener listener)
    {
        final List<String> ids = new ArrayList<String>();
        String id = null;
        if (!CommonUtils.isSetEmpty(items)) {
            int index = 0;
            for (AlarmItem item : items) {
                ids.add(item.id);
                // Ids are joined with "-": items a, b and c give "a-b-c". Their order follows the
                // set's iteration and matches the ids list. With a null or empty set, id stays
                // null and no request is made: false is returned and the listener is not called.
                id = index++ == 0 ? item.id : id + "-" + item.id;
            }
        }

        // The callback captures the ids list, so the listener and observers receive exactly the
        // ids that were sent.
        return AlarmApi.deleteAlarm(id, new ResultListener() {

            @Override
            public void onResult(int err) {
                // The caller's listener runs on every outcome, including errors, but observers
                // hear only of successful deletes.
                if (listener != null) listener.onResult(err, ids);
                // 1：删除
                if (ErrorCodes.isSuccess(err)) notifyListeners(1, ids, null);
            }
        });
    }

    /**
     * 标记告警状态
     * @param alarm     需要处理的告警
     * @param state     是否已读
     * @param listener  回调函数
     */
    public boolean markAlarmRead(final AlarmItem alarm, final int state, final ResultListener listener)
    {
        // alarm must be non-null: its id is read here with no check.
        return AlarmApi.markAlarmRead(alarm.id, state, new ResultListener() {
            @Override
            public void onResult(int err) {
                // The caller's listener runs before if_read is updated, so it still sees the old
                // state; observers notified afterwards see the new one.
                if (listener != null) listener.onResult(err);
                if (ErrorCodes.isSuccess(err)) {
                    alarm.if_read = state;
                    // 2：标记已读状态
                    notifyListeners(2, null, alarm);
                }
            }
        });
    }

    /**
     * 判断是否有缓存
     */
    public boolean hasCachedImage(Context context,String url)
    {
        // A null or empty url reports no cache without touching storage; otherwise the url is
        // mapped to its local image path, which is then checked.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String cloudFilePath = StorageUtils.getImagePath(url);
        return StorageUtils.hasPhotoFile(context,cloudFilePath);
    }

    /**
     * 读取图片成bitmap
     * @param id    标志id
     * @param url   图片url
     * @param listener  监听函数
     */
    public boolean loadPhotoBitmap(int id, final String url, final BitmapListener listener)
    {
        // An empty url returns false and loads nothing. For any other url true is returned at
        // once, and the bitmap arrives later through the listener, if at all.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String cloudFilePath = StorageUtils.getImagePath(url);
        ImageLoader.loadImage(ImageUrls.toFileUrl(cloudFilePath), new SimpleImageLoadingListener() {
            @Override
            public void onSuccess(Bitmap loadedImage) {
                // A null bitmap from the local load neither calls the listener nor triggers the
                // network fallback.
                if (listener != null) {
                    if (loadedImage != null) {
                        listener.onBitmapLoaded(0, loadedImage);
                    }
                };
            }

            @Override
            public void onFailure(String message) {
                // Local load failure falls back to the tokenized network URL. A failure there is
                // only logged, so the listener is not called in that case.
                Logger.logDebugMessage("error, local file does not exist(" + message + ")");
                ImageLoader.loadImage(ImageUrls.buildUrlWithToken(url), new SimpleImageLoadingListener() {

                    @Override
                    public void onFailure(String message) {
                        Logger.logDebugMessage("error, net image deos not exist(" + message + ")");
                    }

                    @Override
                    public void onSuccess(Bitmap loadedImage) {
                        if (listener != null) listener.onBitmapLoaded(0, loadedImage);
                    }
                });
            }
        });
        return true;
    }

    /**
     * 下载图片到相册
     * @param url   图片url
     */
    public boolean downloadPhotoToGallery(final String url, Context context)
    {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // The gallery file name is the cached file's name plus .jpg, placed in the photo
        // directory.
        String cloudFilePath = StorageUtils.getImagePath(url);
        String title = StorageUtils.getFileName(cloudFilePath) + ".jpg";
        String path = StorageUtils.getDirPath("/examplecam/photo/");
        final String localPath =  path + title;

        // If that file already exists nothing is loaded or broadcast, and true is still returned.
        if (!new File(localPath).exists()) {
            // First tries to save the locally cached image to localPath; only if that save fails
            // is the image fetched from the network into the same path.
            ImageLoader.loadImage(ImageUrls.toFileUrl(cloudFilePath), localPath, new OnSaveListener() {
                @Override
                public void onResult(boolean result) {
                    Logger.logDebugMessage("ImageLoader.loadImage=" + result);
                    if (!result) {
                        // The return below skips the local broadcast; this nested callback sends
                        // its own media-scanner broadcast only when the network save succeeds.
                        ImageLoader.loadImage(ImageUrls.buildUrlWithToken(url), localPath, new OnSaveListener() {
                            @Override
                            public void onResult(boolean saved) {
                                if (saved) {
                                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + localPath)));
                                }
                            }
                        });
                        return;
                    }
                    //通知相册更新
                    try {
                        Uri uri = Uri.parse("file://" + localPath);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        context.sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        }
        return true;
    }

    /**
     * 添加监听器
     */
    public void addListener(AlarmEventListener listener)
    {
        // Because listeners is a set, adding the same listener twice keeps one entry, and removing
        // one that was never added changes nothing.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * 删除监听器
     */
    public void removeListener(AlarmEventListener listener)
    {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 通知监听器
     * @param code  动作类型
     * @param ids   影响的id集合
     * @param item  影响的对象
     */
    protected void notifyListeners(int code, List ids, AlarmItem item)
    {
        // The set is copied under the lock and each listener is called outside it, so a listener
        // may add or remove listeners during its callback without disturbing iteration. Call order
        // follows HashSet iteration, not registration order.
        if (listeners.size() > 0) {
            Set<AlarmEventListener> listeners = new HashSet<AlarmEventListener>();
            synchronized (this.listeners) {
                for (AlarmEventListener listener : this.listeners) {
                    listeners.add(listener);
                }
            }
            for (AlarmEventListener listener : listeners) {
                listener.onAlarmChanged(code, ids, item);
            }
        }
    }
}
