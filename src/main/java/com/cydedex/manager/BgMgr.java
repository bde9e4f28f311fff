package com.cydedex.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cydedex.data.BgItem;
import com.cydedex.database.BgTable;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.ImageCompressUitls;

/**
 * Background pictures of the home pages (per display mode and target): a picture from the gallery
 * or the camera is copied under the background file name, then the item is stored in BgTable.
 */
public class BgMgr {

    public interface OnCommonListener {
        void onResult(boolean success, BgItem item);
    }

    private static BgMgr instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized BgMgr getCurrInstance() {
        if (instance == null) {
            instance = new BgMgr();
        }
        return instance;
    }

    /** Looks up the stored background of item's display type and target id. */
    public void getBgItem(BgItem item, final OnCommonListener l) {
        BgTable.getCurrInstance().startQueryItem(item, (ok, found) -> {
            if (l != null) {
                l.onResult(ok, found);
            }
        });
    }

    public void saveBg(final BgItem item, final OnCommonListener l) {
        boolean hasPicture = item.bg_type == BgItem.TYPE_BG_GALLERY || item.bg_type == BgItem.TYPE_BG_CAMERA;
        if (!hasPicture || TextUtils.isEmpty(item.tempPath)) {
            store(item, l);
            return;
        }
        if (TextUtils.isEmpty(item.bg_path)) {
            item.bg_path = FileUtils.createBgName(item.display_type, item.target_id, false);
        }
        new Thread(() -> {
            if (ImageCompressUitls.copyAndRotatePic(item.bg_path, item.tempPath)) {
                mainHandler.post(() -> store(item, l));
            } else if (l != null) {
                mainHandler.post(() -> l.onResult(false, item));
            }
        }, "BgMgr").start();
    }

    private void store(BgItem item, final OnCommonListener l) {
        BgTable.getCurrInstance().startSaveItem(item, (ok, saved) -> {
            if (l != null) {
                l.onResult(ok, saved);
            }
        });
    }
}
