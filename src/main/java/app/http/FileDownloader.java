/*
 * Downloads a URL to a file path on a worker thread and reports the outcome to a listener. A
 * lazily created shared FileDownloader hands each request to AsyncRequest's execute as a
 * DownloadTask. The task's onResult performs the HTTP request and streaming copy, and returns a
 * DownloadResult that deliver passes to the listener as a code and a file. A listener that also
 * implements ProgressListener receives byte counts during the copy. stopAll discards the shared
 * instance, so the next download builds a fresh one.
 */
package app.http;

import android.text.TextUtils;

import com.cydedex.support.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

public class FileDownloader extends AsyncRequest {

    /**
     * Volatile so that the unlocked read in getSharedDownloader sees a fully built instance
     * published by another thread.
     */
    protected static volatile FileDownloader sharedDownloader = null;
    private static final String sessionId = UUID.randomUUID().toString();

    private FileDownloader() {
    }

    public interface OnFileDownloadListener {
        void onDownloadResult(int retCode, File retObject);
    }

    /**
     * DownloadTask checks for this subtype once, at construction; a plain OnFileDownloadListener
     * gets only the final result.
     */
    public interface ProgressListener extends OnFileDownloadListener {
        void onProgress(long total, long sofar);
    }

    public static TaskHandle download(String url, String savePath, ProgressListener callback) {
        Logger.logDebugMessage("url = " + url + " -- savePath = " + savePath);
        return getSharedDownloader().startDownload(url, savePath, callback);
    }

    /**
     * Double-checked locking: the field is read once without the lock, and only when it is null
     * does the class lock guard creating and publishing a single instance.
     */
    protected static FileDownloader getSharedDownloader() {
        FileDownloader local = sharedDownloader;
        if (local == null) {
            synchronized (FileDownloader.class) {
                local = sharedDownloader;
                if (local == null) {
                    local = new FileDownloader();
                    sharedDownloader = local;
                }
            }
        }
        return local;
    }

    public static void stopAll() {
        Logger.logInfoMessage("LoadRequest -- stopAllTask()");
        FileDownloader instance;
        // Uses the same lock as getSharedDownloader, so a concurrent download gets either the old
        // instance or a new one; the workers are stopped outside the lock.
        synchronized (FileDownloader.class) {
            instance = FileDownloader.sharedDownloader;
            FileDownloader.sharedDownloader = null;
        }
        if (instance != null) {
            instance.stopWorkers();
        }
    }

    protected TaskHandle startDownload(String url, String savePath, OnFileDownloadListener callback) {
        // A null or empty URL returns a null handle, and the listener is never called.
        if (!TextUtils.isEmpty(url)) {
            return getIdleConnection().execute(0, url, new DownloadTask(savePath, callback));
        }

        return null;
    }

    abstract static class CancellableTask implements RequestCallback, Cancelable {
        /**
         * Volatile because cancel is called from another thread while onResult polls this flag
         * between steps on the worker; cancel reports true even if the download has already
         * finished.
         */
        volatile boolean cancelled = false;

        @Override
        public boolean cancel() {
            cancelled = true;
            return true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    class DownloadTask extends CancellableTask {
        final String savePath;

        final OnFileDownloadListener listener;

        final ProgressListener progressListener;

        final boolean supportsProgress;

        /**
         * -1 means the size is unknown. It is filled from Content-Length only when a
         * ProgressListener is present, and getContentLength also gives -1 when the header is
         * absent.
         */
        protected long totalBytes = -1;

        public DownloadTask(String savePath, OnFileDownloadListener callback) {
            this.savePath = savePath;
            this.listener = callback;

            if (callback instanceof ProgressListener) {
                progressListener = (ProgressListener) callback;
            } else {
                progressListener = null;
            }

            supportsProgress = (progressListener != null);
        }

        /**
         * Creates any missing parent directories and an empty file; an existing file is returned
         * as is and later truncated by FileOutputStream. Any exception is printed and yields null,
         * which onResult treats as nothing to write.
         */
        private File ensureFile(String path) {
            try {
                File file = new File(path);
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                if (!file.exists()) {
                    file.createNewFile();
                }
                return file;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private void reportProgress(long sofar) {
            if (progressListener == null) {
                return;
            }
            progressListener.onProgress(totalBytes, sofar);
        }

        @Override
        public void deliver(Object data) {
            try {
                if (listener != null) {
                    // data is the DownloadResult built by onResult; exceptions thrown by the
                    // listener are caught so they don't propagate out of deliver.
                    DownloadResult result = (DownloadResult) data;
                    listener.onDownloadResult(result.code, result.file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class DownloadResult {
            public File file = null;
            /**
             * -5 remains the code when the task is cancelled or ensureFile returns null; success
             * sets 0, non-200 sets the status, and exceptions set -2 or -3.
             */
            public int code = -5;
        }

        @Override
        public Object onResult(int priority, Object param) {
            DownloadResult result = new DownloadResult();

            // Cancellation is rechecked after each blocking step (connect, stream open, file
            // creation), so a cancelled task stops before starting the next one.
            if (isCancelled()) {
                return result;
            }

            InputStream is = null;
            FileOutputStream os = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL((String) param).openConnection();
                // A 60 s read timeout per blocking read and an 8 s connect timeout; either one
                // ending in SocketTimeoutException gives code -2.
                connection.setReadTimeout(60000);
                connection.setConnectTimeout(8000);
                int responseCode = connection.getResponseCode();

                if (isCancelled()) {
                    return result;
                }

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // A 404, for example, reaches the listener as code 404 with a null file.
                    result.code = responseCode;
                    return result;
                }

                is = new BufferedInputStream(connection.getInputStream());

                if (isCancelled()) {
                    return result;
                }

                result.file = ensureFile(savePath);
                if (isCancelled()) {
                    return result;
                }

                if (result.file != null) {
                    if (supportsProgress) {
                        totalBytes = connection.getContentLength();
                    }
                    os = new FileOutputStream(result.file);
                    byte[] buf = new byte[2048];
                    int count = 0;
                    long sofar = 0;

                    // The flag is checked before each read, so a cancel stops the copy within one
                    // 2048-byte chunk. Progress follows every write: a 5000-byte body read in full
                    // chunks reports 2048, 4096, then 5000 (a read may return fewer bytes).
                    while (!isCancelled() && (count = is.read(buf)) != -1) {
                        os.write(buf, 0, count);
                        sofar += count;

                        reportProgress(sofar);
                    }

                    // A cancelled copy deletes the partial file and keeps code -5, so the listener
                    // never receives a truncated file.
                    if (isCancelled()) {
                        if (result.file.exists()) {
                            result.file.delete();
                        }
                        result.file = null;
                    } else {
                        os.flush();

                        // without a content length, report the downloaded size as the total
                        if (0 < sofar && totalBytes < 0) {
                            // For example, a 5000-byte body with no header: the earlier events
                            // carried total -1, and this final event reports 5000 of 5000.
                            totalBytes = sofar;
                            reportProgress(sofar);
                        }
                        result.code = 0;
                    }

                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                result.code = -2;
                result.file = null;
            } catch (Exception e) {
                e.printStackTrace();
                result.code = -3;
                result.file = null;
            } finally {
                // Runs on every path, including the early returns inside the try, so the streams
                // are closed and the connection is released after a cancel or failure too.
                closeQuietly(is);
                closeQuietly(os);
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }
    }
}
