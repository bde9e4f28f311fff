/*
 * Per-user alarm manager that loads pages of alarm items, deletes alarms and fetches their images
 * through a disk cache. getInstance ties one instance to the current user id and replaces it when
 * the user changes. Each paged load hands the server reply to OnGetAlarmsObserver, which rewrites
 * the reply's addition value relative to the page end. Deletions report to the caller first and
 * then, on success, to every registered OnDataChangedObserver. Image calls map a URL to a cache
 * file, reading it if present and downloading to it otherwise, through one of two lazily built
 * ImageLoaders chosen by type.
 */
package com.cydedex.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.net.NetUtil;
import com.cydedex.request.AlarmRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlarmMgr {

    public static final int SMALL_IMAGE_WIDTH = 160;
    public static final int SMALL_IMAGE_HEIGHT = 90;

    public static final int TOKEN_ADD = 0;
    public static final int TOKEN_DEL = 1;
    public static final int TOKEN_UPDATE = 2;

    public static final int DEF_LOAD_COUNTS = 20;

    /**
     * Pairs the user id with the instance made for it, so getInstance can tell when the user has
     * changed.
     */
    protected static Pair<String, AlarmMgr> gCurrInstance = null;

    public static interface OnLoadAlarmsListener {
        public void onResult(int result, List<AlarmItem> data, int addition);
    }

    public static interface OnLoadImageListener {
        public void onResult(int result, Bitmap bm);
    }

    public static interface OnDeleteAlarmListener {
        public void onResult(int result, List<String> ids);
    }

    public static interface OnDataChangedObserver {
        public void onChanged(int token, List<String> ids);
    }

    /**
     * Being a set, it registers an observer added twice only once; add, remove and clear each lock
     * on it.
     */
    protected Set<OnDataChangedObserver> mObservers = new HashSet<OnDataChangedObserver>();

    public void addObserver(OnDataChangedObserver l) {
        synchronized (mObservers) {
            mObservers.add(l);
        }
    }
    public void removeObserver(OnDataChangedObserver l) {
        synchronized (mObservers) {
            mObservers.remove(l);
        }
    }

    public void clearObserver() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    private AlarmMgr() {
    }

    private ImageLoader mLoaderSmall = null;
    private ImageLoader mLoaderOther = null;

    /**
     * Returns null when the user id is empty, so callers must check. A different user id gets a
     * fresh instance, which drops the old one's observers and loaders; the same id returns the
     * same instance.
     */
    public static AlarmMgr getInstance() {
        String currUser = UserManager.userId();
        if (TextUtils.isEmpty(currUser)) {
            return null;
        }

        if (gCurrInstance == null || !currUser.equals(gCurrInstance.first)) {
            gCurrInstance = new Pair<String, AlarmMgr>(currUser, new AlarmMgr());
        }

        return gCurrInstance.second;
    }

    public boolean loadAlarms(int type, int start, OnLoadAlarmsListener l) {
        return loadAlarms(null, null, type, start, l);
    }

    /**
     * start is the offset of the first item. Each request asks for DEF_LOAD_COUNTS (20) items, and
     * the observer is seeded with start.
     */
    public boolean loadAlarms(String devId, String passive_id, int type, int start, OnLoadAlarmsListener l) {
        return AlarmRequest.getAlarms(devId, passive_id, start, DEF_LOAD_COUNTS, type, new OnGetAlarmsObserver(start, l));
    }

    public boolean loadGroupAlarms(String groupId, int type, int start, OnLoadAlarmsListener l) {
        return AlarmRequest.getGroupAlarms(groupId, start, DEF_LOAD_COUNTS, type, new OnGetAlarmsObserver(start, l));
    }

    public boolean loadRoomAlarms(int roomId, int type, int start, OnLoadAlarmsListener l) {
        return AlarmRequest.getRoomAlarms(roomId, start, DEF_LOAD_COUNTS, type, new OnGetAlarmsObserver(start, l));
    }

    public boolean delAlarm(AlarmItem delItem, OnDeleteAlarmListener l) {
        if (null == delItem) {
            return false;
        }

        Set<AlarmItem> delLst = new HashSet<AlarmItem>();
        delLst.add(delItem);
        return delAlarms(delLst, l);
    }

    /**
     * Ids are joined with '-' into one request value, so items a, b and c give "a-b-c" in the
     * set's iteration order. A null or empty set leaves msgIds null. The caller's listener hears
     * the result before the observers, and only a success notifies observers with TOKEN_DEL and
     * the same id list.
     */
    public boolean delAlarms(Set<AlarmItem> delSet, final OnDeleteAlarmListener l) {
        String msgIds = null;
        final List<String> delIds = new ArrayList<String>();
        if (!Utils.isEmpty(delSet)) {
            int pos = 0;
            for (AlarmItem item : delSet) {
                delIds.add(item.id);
                // pos++ yields the old value, so only the first item starts the string and every
                // later one is prefixed with '-'.
                if (0 == pos++) {
                    msgIds = item.id;
                } else {
                    msgIds += "-" + item.id;
                }
            }
        }

        return AlarmRequest.deleteAlarm(msgIds, new HttpResult.OnCommonListener() {
            @Override
            public void onResult(int result) {
                if (null != l) {
                    l.onResult(result, delIds);
                }

                if (NetUtil.IsSuccess(result)) {
                    notifyAllObserver(TOKEN_DEL, delIds);
                }
            }
        });
    }

    /**
     * A cache hit is read from disk and reports 0 as its result, while a miss downloads into the
     * same path for later calls. Returns true on a hit even before the bitmap arrives; on a miss
     * it returns what downloadFromUrl returns.
     */
    public boolean loadImage(final AlarmItem item, int type, final OnLoadImageListener l) {
        if (null == item || TextUtils.isEmpty(item.getUrl(type))) {
            return false;
        }

        final String cachePath = FileUtils.getImageCache(item.getUrl(type));
        File file = new File(cachePath);
        if (file.exists()) {
            getLoader(type).loadImage(cachePath, new ImageLoader.OnLoadListener() {
                @Override
                public void onResult(Bitmap bm) {
                    if (null != l) {
                        l.onResult(0, bm);
                    }
                }
            });
            return true;
        } else {
            return getLoader(type).downloadFromUrl(item.getUrl(type), cachePath, new ImageLoader.OnDownListener() {
                @Override
                public void onResult(int result, Bitmap bm) {
                    if (null != l) {
                        l.onResult(result, bm);
                    }
                }
            });
        }
    }

    /**
     * Follows the same cache-then-download path as loadImage, but for an explicit URL.
     */
    public boolean loadMultiImage(int type, String url, final OnLoadImageListener l) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        final String cachePath = FileUtils.getImageCache(url);
        File file = new File(cachePath);
        if (file.exists()) {
            getLoader(type).loadImage(cachePath, new ImageLoader.OnLoadListener() {
                @Override
                public void onResult(Bitmap bm) {
                    if (null != l) {
                        l.onResult(0, bm);
                    }
                }
            });
            return true;
        } else {
            return getLoader(type).downloadFromUrl(url, cachePath, new ImageLoader.OnDownListener() {
                @Override
                public void onResult(int result, Bitmap bm) {
                    if (null != l) {
                        l.onResult(result, bm);
                    }
                }
            });
        }
    }

    /**
     * The view's tag records which item it shows. The callback sets the bitmap only if the tag is
     * still that item, so a view reused for another item during the download is not overwritten.
     * Items with no images get default_bg at once and return true.
     */
    public boolean setViewImage(final AlarmItem item, int type, final ImageView view) {
        if (item == null || view == null) {
            return false;
        }

        if (item.imageCount() <= 0) {
            view.setTag(item);
            view.setImageResource(R.drawable.default_bg);
            return true;
        }

        view.setTag(item);
        return loadImage(item, type, new OnLoadImageListener() {
            @Override
            public void onResult(int result, Bitmap bm) {
                if (item == view.getTag() && NetUtil.IsSuccess(result) && bm != null) {
                    view.setImageBitmap(bm);
                }
            }
        });
    }

    /**
     * Both gallery methods pass the URL's cache path, not the URL itself, to ImageLoader.
     */
    public boolean haveInGallery(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String filePath = FileUtils.getImageCache(url);
        return ImageLoader.haveInGallery(context, filePath);
    }

    public boolean saveToGallery(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String filePath = FileUtils.getImageCache(url);
        return ImageLoader.saveToGallery(context, filePath);
    }

    /**
     * 取消所有图片下载任务
     */
    public void cancelLoadingTasks() {
        if (mLoaderSmall != null) {
            mLoaderSmall.cancelPendingTasks();
        }
        if (mLoaderOther != null) {
            mLoaderOther.cancelPendingTasks();
        }
    }

    /*******************************************************************
     * implementation
     */

    private ImageLoader getLoader(int type) {
        // The small loader is fixed at 160x90, and the other uses default settings. Each is built
        // on first use and kept for this instance.
        ImageLoader loader;
        // type 3 is the small thumbnail image
        if (type == 3) {
            if (mLoaderSmall == null) {
                mLoaderSmall = new ImageLoader(SMALL_IMAGE_WIDTH, SMALL_IMAGE_HEIGHT);
            }
            loader = mLoaderSmall;
        } else {
            if (mLoaderOther == null) {
                mLoaderOther = new ImageLoader();
            }
            loader = mLoaderOther;
        }
        return loader;
    }

    /**
     * Copies the observers under the lock and calls them after releasing it, so an observer may
     * add or remove observers inside onChanged without a ConcurrentModificationException and
     * without the lock held during callbacks.
     */
    protected void notifyAllObserver(int token, List<String> ids) {
        if (mObservers.size() > 0) {
            Set<OnDataChangedObserver> obs = new HashSet<OnDataChangedObserver>();
            synchronized (mObservers) {
                for (OnDataChangedObserver l : mObservers) {
                    obs.add(l);
                }
            }

            for (OnDataChangedObserver l : obs) {
                l.onChanged(token, ids);
            }
        }
    }

    /**
     * Adapts a paged reply for OnLoadAlarmsListener, rewriting addition relative to the end of
     * this page.
     */
    class OnGetAlarmsObserver implements HttpResult.OnPartListListener<AlarmItem> {

        int mStart = 0;
        OnLoadAlarmsListener mListener;

        public OnGetAlarmsObserver(int start, OnLoadAlarmsListener l) {
            mStart = start;
            mListener = l;
        }

        @Override
        public void onResult(int result, List<AlarmItem> data, int addition) {
            if (NetUtil.IsSuccess(result)) {
                // A successful page moves mStart past the DEF_LOAD_COUNTS items just requested; a
                // failed one leaves it at the request's start.
                mStart += DEF_LOAD_COUNTS;
            }

            // Subtracts the offset, floored at 0. If start 0 succeeds, mStart becomes 20 and
            // addition 45 becomes 25; if start 40 succeeds, mStart becomes 60 and addition 45
            // becomes 0. A failure from start 0 passes 45 unchanged.
            addition = mStart < addition ? addition - mStart : 0;

            if (mListener != null) {
                mListener.onResult(result, data, addition);
            }
        }
    }
}
