/*
 * Stand-in for the listener of the fresco-helper image loader (not served by any registry):
 * events of one bitmap load.
 */
package com.facebook.fresco.helper.listener;

import android.graphics.Bitmap;

public interface ImageLoadingListener {
    void onSuccess(Bitmap bitmap);

    void onFailure(String reason);

    void onProgress(int progress);

    void onCancelation();
}
