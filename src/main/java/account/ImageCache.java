/*
 * Loads device preview images into views, choosing a URL from an in-memory ImageItem cache or from
 * the device itself and keeping downloaded files on disk. loadImageIntoView resolves group and
 * bound devices to a concrete device and tags the view with a key built from device, channel and
 * stream. It then shows a local file if one exists, or the last saved path while a fresh copy
 * downloads. Each bitmap that loadBitmapInto delivers is checked against the view's tag, so a
 * reused view is not filled with another device's image. fetchImages pulls an image list from
 * DeviceApi, stores it through a DAO task and answers with a read of the table.
 */
package account;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.data.ImageItem;
import com.cydedex.data.device.DeviceItem;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.database.DatabaseHelper;
import app.http.ErrorCodes;
import app.prefs.ImagePrefs;
import app.util2.StorageUtils;
import app.util2.UrlUtils;

public class ImageCache extends DaoTaskRunner {
    private static ImageCache instance;
    /**
     * Maps a device physical_id to a SoftReference of its ImageItem. Entries can be cleared under
     * memory pressure, so lookups must tolerate an empty reference.
     */
    private HashMap memoryCache = new HashMap();

    public interface ImageLoadCallback {
    }

    /**
     * After a successful server reply, the list is saved by one task and then read back by
     * another. The caller is answered with the read-back list.
     */
    private class ImageSyncCallback implements MomentCallbacks.ListResultListener {
        ImageResultCallback callback;

        public ImageSyncCallback(ImageResultCallback callback) {
            this.callback = callback;
        }

        public void saveImages(List images) {
            ImageCache.this.runTask(6, images, new ResultCallback() {
                @Override
                public void onTaskDone(boolean success, Object result) {
                    // A failed save is reported with success false and the save task's result.
                    // After a successful save, the caller hears nothing unless the following read
                    // also succeeds.
                    if (!success && ImageSyncCallback.this.callback != null) {
                        ImageSyncCallback.this.callback.onImageResult(0, success, (List) result);
                        return;
                    }
                    ImageCache.this.runTask(1, null, new ResultCallback() {
                        @Override
                        public void onTaskDone(boolean success, Object result) {
                            if (success && ImageSyncCallback.this.callback != null) {
                                ImageSyncCallback.this.callback.onImageResult(0, success, (List) result);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onResult(int code, List data) {
            // A null list is treated like an error code: the caller gets success false and no
            // list, and nothing is saved.
            if (!ErrorCodes.isSuccess(code) || data == null) {
                if (this.callback != null) {
                    this.callback.onImageResult(code, false, null);
                }
            } else {
                saveImages(data);
            }
        }
    }

    public interface ImageResultCallback {
        void onImageResult(int code, boolean success, List list);
    }

    private ImageCache() {
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache();
                }
            }
        }
        return instance;
    }

    /**
     * Example: device "A1", channel 2, stream 0 gives "IdA1-Ch2-t0". The same string serves as the
     * view tag and as the ImagePrefs key for the last saved image path.
     */
    private static String buildKey(String deviceId, int channelNo, int streamType) {
        return "Id" + deviceId + "-Ch" + channelNo + "-t" + streamType;
    }

    public static void showDeviceImage(ImageView imageView, DeviceItem deviceItem, int channelNo) {
        getInstance().displayImage(imageView, deviceItem, channelNo);
    }

    private void loadDeviceImage(ImageView imageView, DeviceItem deviceItem, int channelNo, int streamType, ImageLoadCallback callback) {
        loadImageIntoView(imageView, deviceItem, channelNo, streamType, true, callback);
    }

    /**
     * The decoded bitmap is set on the view's thread through view.post, and only if it is not
     * recycled and the view's tag still equals the tag captured at request time. This means a view
     * rebound to another device in the meantime keeps its new image. Load failures leave the view
     * unchanged.
     */
    private void loadBitmapInto(String imagePath, final ImageView view, final String tag, ImageLoadCallback imageLoadCallback) {
        ImageLoader.loadImage(UrlUtils.toFileUrl(imagePath), new SimpleImageLoadingListener() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                if (bitmap != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null && !bitmap.isRecycled() && tag != null && tag.equals(view.getTag())) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(String msg) {
            }
        });
    }

    /**
     * Returns null for an empty id, an unknown id, or a reference the garbage collector has
     * already cleared.
     */
    public ImageItem getCachedImage(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            SoftReference<ImageItem> imageRef = (SoftReference) this.memoryCache.get(deviceId);
            if (imageRef != null && imageRef.get() != null) {
                return imageRef.get();
            }
        }
        return null;
    }

    /**
     * Returns the dao field when it is set, otherwise looks one up for ImageItem without storing
     * it.
     */
    @Override
    public BaseDao getDao() {
        if (this.dao != null) {
            return this.dao;
        }
        return Ndao.getBaseDao(ImageItem.class, DatabaseHelper.getInstance());
    }

    /**
     * Passes useCache true, so a cached ImageItem's URL takes precedence over the device's own.
     */
    public String getImageUrl(DeviceItem deviceItem, int channelNo, int streamType) {
        return resolveImageUrl(deviceItem, channelNo, streamType, true);
    }

    public boolean fetchImages(String extra, ImageResultCallback callback) {
        return DeviceApi.getImageList(extra, new ImageSyncCallback(callback));
    }

    public void displayImage(ImageView imageView, DeviceItem deviceItem, int channelNo) {
        loadDeviceImage(imageView, deviceItem, channelNo, 0, null);
    }

    /**
     * A group is replaced by its member device for channelNo, and a device of type 8 by its bound
     * device, and both then use channel 0. When there is no bound device, the view tag is cleared,
     * so any pending load for this view is discarded, and nothing new loads.
     */
    public void loadImageIntoView(final ImageView imageView, DeviceItem deviceItem, int channelNo, int streamType, boolean useCache, ImageLoadCallback callback) {
        if (deviceItem.isGroup()) {
            deviceItem = deviceItem.getDevice(channelNo);
            channelNo = 0;
        } else if (deviceItem.type() == 8) {
            deviceItem = deviceItem.getBindDevice();
            if (deviceItem == null) {
                imageView.setTag(null);
                return;
            }
            channelNo = 0;
        }
        String url = resolveImageUrl(deviceItem, channelNo, streamType, useCache);
        // The tag is set before any load starts, so later callbacks can check whether the view
        // still shows this device, channel and stream.
        final String tag = buildKey(deviceItem.physical_id, channelNo, streamType);
        imageView.setTag(tag);
        if (!TextUtils.isEmpty(url)) {
            final String imagePath = StorageUtils.getImagePath(url);
            // A file already on disk is reused only when useCache is true. Otherwise the image is
            // downloaded again to the same path.
            if (new File(imagePath).exists() && useCache) {
                loadBitmapInto(imagePath, imageView, tag, callback);
            } else {
                // Show the last saved image while the fresh one downloads
                String cachedPath = ImagePrefs.getImageString(tag, null);
                if (cachedPath != null && new File(cachedPath).exists()) {
                    loadBitmapInto(cachedPath, imageView, tag, callback);
                }
                try {
                    // The download URL carries the token. Once the file is saved, it is shown
                    // through the same tag check, so it replaces the placeholder only if the view
                    // has not been rebound.
                    ImageLoader.loadImage(UrlUtils.buildUrlWithToken(url), imagePath, new OnSaveListener() {
                        @Override
                        public void onResult(boolean saved) {
                            if (saved) {
                                ImageCache.this.loadBitmapInto(imagePath, imageView, tag, null);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no URL, only the last saved path for this tag can be shown. If that file is
            // missing, the view is left as it was.
            String cachedPath = ImagePrefs.getImageString(tag, null);
            if (cachedPath != null && new File(cachedPath).exists()) {
                loadBitmapInto(cachedPath, imageView, tag, callback);
            }
        }
    }

    /**
     * Example: with useCache true and an ImageItem cached for the device, the URL comes from that
     * item. With useCache false, or no cached item, it comes from deviceItem. Both calls pass "1"
     * as the second argument.
     */
    public String resolveImageUrl(DeviceItem deviceItem, int channelNo, int streamType, boolean useCache) {
        ImageItem imageItem = getCachedImage(deviceItem.physical_id);
        if (useCache && imageItem != null) {
            return imageItem.getUrl(channelNo, "1");
        }
        return deviceItem.getImageUrl(channelNo, "1");
    }

    /**
     * Resolves group and bound devices the same way as loadImageIntoView. The view is then handed
     * straight to ImageLoader with a tokened stream-0 URL, with no tag check and no disk
     * placeholder.
     */
    public void setViewImage(SimpleDraweeView view, DeviceItem deviceItem, int channelNo) {
        if (deviceItem.isGroup()) {
            deviceItem = deviceItem.getDevice(channelNo);
            channelNo = 0;
        } else if (deviceItem.type() == 8) {
            deviceItem = deviceItem.getBindDevice();
            if (deviceItem == null) {
                view.setTag(null);
                return;
            }
            channelNo = 0;
        }
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(getImageUrl(deviceItem, channelNo, 0)), view);
    }

    /**
     * Upgrades from schema version 20 or older drop and recreate the image table, losing stored
     * items.
     */
    public void upgradeImageTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion <= 20) {
            AbstractDao abstractDao = getDao();
            if (abstractDao != null) {
                abstractDao.dropTable(database);
                abstractDao.createTable(database);
            }
        }
    }
}
