/*
 * Stand-in for fresco-helper's SimpleImageLoadingListener (not served by any registry):
 * an ImageLoadingListener that ignores every event, for callers that override only some.
 */
package com.facebook.fresco.helper.listener;

import android.graphics.Bitmap;

public class SimpleImageLoadingListener implements ImageLoadingListener {
    @Override
    public void onSuccess(Bitmap bitmap) {
    }

    @Override
    public void onFailure(String reason) {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onCancelation() {
    }
}
