/*
 * Downloads a list of cloud-disk files one after another and hands the collected local files to a
 * callback once the list is exhausted. shareAll starts with the first job, and each completion or
 * error callback takes the next job from the static pending list set by withPending, so only one
 * download runs at a time. Failed downloads are skipped, and if StorageConfig.running is set at
 * the end, no result is delivered.
 */
package app.upload;

import android.util.Log;

import app.download3.CloudDiskApi;
import file2.ArrayListCallback;
import file2.FileCompletionCallback;
import cydedex.storage.StorageConfig;

import java.io.File;
import java.util.ArrayList;

public class ShareQueue {
    private static ShareQueue instance = new ShareQueue();

    private static ArrayList<ShareQueue.DownloadInfo> pending;
    /**
     * Collects downloaded files across the chain; shareAll clears it, so a new run discards the
     * previous results.
     */
    private static ArrayList<File> shared = new ArrayList<>();

    public ShareQueue() {
    }

    public static ShareQueue withPending(ArrayList<ShareQueue.DownloadInfo> jobs) {
        pending = jobs;
        return instance;
    }

    /**
     * Each callback either recurses with the next pending job or ends the run, so the chain
     * advances inside download callbacks rather than in a loop.
     */
    public void share(ShareQueue.DownloadInfo job, ArrayListCallback callback) {
        CloudDiskApi.getInstance().resumeDownload(job.location, job.name, job.timestamp, new FileCompletionCallback() {
            @Override
            public void onComplete(File file) {
                if (!pending.isEmpty()) {
                    Log.e("aaa", "分享------002");
                    shared.add(file);
                    ShareQueue.DownloadInfo job = pending.remove(0);
                    share(job, callback);
                } else {
                    // When running is set at the end, the last file is not added and the callback
                    // is never called.
                    if (StorageConfig.running) {
                        Log.e("aaa", "用户取消分享---取消下载2");
                    } else {
                        Log.e("aaa", "分享------003");
                        shared.add(file);
                        callback.onResult(shared);
                    }
                }
            }

            @Override
            public void onError() {
                // A failed job contributes nothing; the run continues, and the result holds only
                // files that downloaded.
                if (!pending.isEmpty()) {
                    Log.e("aaa", "分享------000");
                    ShareQueue.DownloadInfo job = pending.remove(0);
                    share(job, callback);
                } else {
                    if (StorageConfig.running) {
                        Log.e("aaa", "用户取消分享---取消下载1");
                    } else {
                        Log.e("aaa", "分享------001");
                        callback.onResult(shared);
                    }
                }
            }
        });
    }


    public void shareAll(ArrayList<ShareQueue.DownloadInfo> jobs, ArrayListCallback callback) {
        if (jobs == null || jobs.isEmpty()) {
            callback.onResult(new ArrayList<>());
        } else {
            shared.clear();
            // The first job is removed from jobs, and every later one is removed from the static
            // pending list assigned by withPending.
            ShareQueue.DownloadInfo job = jobs.remove(0);
            this.share(job, callback);
        }
    }


    public static class DownloadInfo {
        String location;
        String name;
        long timestamp;

        public DownloadInfo(String location, String name, long timestamp) {
            this.location = location;
            this.name = name;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() { return "DownloadInfo{" + "location='" + location + '\'' + ", name='" + name + '\'' + '}'; }
    }
}
