/*
 * Stand-in for the fresco-helper ImageLoader (hpdx fresco-helper, not served by any registry): loads images
 * through Fresco 2.6 (served), into a SimpleDraweeView, to a Bitmap, or into a file. Only the calls that the
 * project makes are here.
 */
package com.facebook.fresco.helper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.listener.ImageLoadingListener;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.facebook.fresco.helper.subscriber.BitmapDataSubscriber;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageLoader {

    private ImageLoader() {
    }

    private static Uri toUri(String url) {
        if (TextUtils.isEmpty(url)) {
            return Uri.EMPTY;
        }
        return url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
    }

    public static void setViewImage(String url, ImageView view) {
        setViewImage(toUri(url), view);
    }

    public static void setViewImage(ImageView view, String url) {
        setViewImage(toUri(url), view);
    }

    public static void setViewImage(Uri uri, ImageView view) {
        if (view == null) {
            return;
        }
        if (view instanceof SimpleDraweeView) {
            ((SimpleDraweeView) view).setImageURI(uri, null);
        } else {
            loadInto(ImageRequest.fromUri(uri), view);
        }
    }

    /** Loads the image decoded down to about width x height pixels. */
    public static void setViewImage(String url, ImageView view, int width, int height) {
        if (view == null) {
            return;
        }
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(toUri(url))
                .setResizeOptions(new ResizeOptions(Math.max(1, width), Math.max(1, height)))
                .build();
        if (view instanceof SimpleDraweeView) {
            SimpleDraweeView dv = (SimpleDraweeView) view;
            dv.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(dv.getController())
                    .build());
        } else {
            loadInto(request, view);
        }
    }

    /** Loads a file on this device (a path) into the view, decoded down to about width x height. */
    public static void loadFile(ImageView view, String path, int width, int height) {
        setViewImage(path == null ? null : Uri.fromFile(new File(path)).toString(), view, width, height);
    }

    private static void loadInto(ImageRequest request, final ImageView view) {
        fetchBitmap(request, new SimpleImageLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }
        });
    }

    /** Fetches and decodes the image; the listener hears the Bitmap (or the failure) on the main thread. */
    public static void loadImage(String url, ImageLoadingListener listener) {
        fetchBitmap(ImageRequest.fromUri(toUri(url)), listener);
    }

    private static void fetchBitmap(ImageRequest request, ImageLoadingListener listener) {
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(request, null);
        dataSource.subscribe(new BitmapDataSubscriber(listener), UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Fetches the image's bytes as served (no re-encoding) and writes them to savePath; the listener hears
     * whether the file was written, on the main thread. A null listener is allowed.
     */
    public static void loadImage(String url, final String savePath, final OnSaveListener listener) {
        DataSource<CloseableReference<PooledByteBuffer>> dataSource =
                Fresco.getImagePipeline().fetchEncodedImage(ImageRequest.fromUri(toUri(url)), null);
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> source) {
                if (!source.isFinished()) {
                    return;
                }
                CloseableReference<PooledByteBuffer> ref = source.getResult();
                boolean saved = false;
                if (ref != null && savePath != null) {
                    try {
                        saved = writeTo(new PooledByteBufferInputStream(ref.get()), new File(savePath));
                    } finally {
                        CloseableReference.closeSafely(ref);
                    }
                }
                post(listener, saved);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> source) {
                post(listener, false);
            }
        }, CallerThreadExecutor.getInstance());
    }

    private static boolean writeTo(InputStream in, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        }
    }

    private static void post(final OnSaveListener listener, final boolean saved) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(saved);
            }
        });
    }
}
