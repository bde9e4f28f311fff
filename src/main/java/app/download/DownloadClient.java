/*
 * Wraps one OkHttpClient with 60-second connect, read and write timeouts and sends asynchronous
 * GET requests, for a whole resource or for a byte range. Each result goes to the caller's OkHttp
 * Callback on OkHttp's dispatcher threads.
 */
package app.download;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DownloadClient {
    private OkHttpClient httpClient;

    private static volatile DownloadClient instance;

    public DownloadClient() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock lets only one thread create it.
     */
    public static DownloadClient getInstance() {
        if (instance == null) {
            synchronized (DownloadClient.class) {
                if (instance == null) {
                    instance = new DownloadClient();
                }
            }
        }
        return instance;
    }

    private void enqueue(Request request, Callback callback) {
        httpClient.newCall(request).enqueue(callback);
    }

    public void downloadRange(String url, long range_start, long range_end, Callback callback) {
        // Both ends of the range are inclusive, so start 0 and end 99 ask for 100 bytes.
        enqueue(new Request.Builder().header("RANGE", "bytes=" + range_start + "-" + range_end)
                .url(url).build(), callback);
    }

    public void get(String url, Callback callback) {
        enqueue(new Request.Builder().url(url).build(), callback);
    }
}
