package com.facebook.fresco.helper.subscriber;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.fresco.helper.listener.ImageLoadingListener;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;

/**
 * Forwards pipeline events to an optional ImageLoadingListener; with a null listener every event
 * is dropped.
 */
public class BitmapDataSubscriber extends BaseBitmapDataSubscriber {

    private final ImageLoadingListener listener;

    public BitmapDataSubscriber(ImageLoadingListener listener) {
        this.listener = listener;
    }
    /**
     * Called when the data source has been cancelled.
     * 取消时执行
     */
    @Override
    public void onCancellation(DataSource<CloseableReference<CloseableImage>> dataSource) {

        if (listener != null) {
            listener.onCancelation() ;
        }
    }
    /**
     * Called when the data source heads to a failure state.
     * 错误时执行
     */
    @Override
    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
        if (listener != null) {
            // A null failure cause is still appended, producing "failure reason:null".
            listener.onFailure("failure reason:" + dataSource.getFailureCause()) ;
        }
    }
    /**
     * The bitmap may be null if the bitmap couldn't be created or the operation was cancelled.
     * 加载图片成功时执行
     */
    @Override
    protected void onNewResultImpl(Bitmap bitmap) {
        if (listener != null) {
            // 判断Bitmap 是否已经释放
            if (bitmap == null || !bitmap.isRecycled()) {
                listener.onSuccess(bitmap);
            }

        }
    }
    /**
     * Called when the progress of the data source changes.
     * 获取进度变化时执行
     */
    @Override
    public void onProgressUpdate(DataSource<CloseableReference<CloseableImage>> dataSource) {

        if (listener != null) {
            // Progress arrives as 0 to 1 and is truncated to a whole percent, e.g. 0.457 becomes
            // 45.
            listener.onProgress((int)(dataSource.getProgress()*100)); // 百分比 * 100
        }
    }
}
