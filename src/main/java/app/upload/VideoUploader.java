/*
 * Uploads local media files to a cloud-disk directory on a single background thread, deleting each
 * local copy once the server accepts it. enqueueVideo copies a video clip and saveBitmap hands a
 * bitmap to a task that saves it to a file; each path then calls uploadVideo with the resulting
 * file. uploadVideo sends a blocking multipart POST and reads the JSON status to decide whether to
 * delete the file or raise the StorageConfig.active flag.
 */
package app.upload;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cydedex.support.util.Logger;

import account.LoginManager;
import app.download3.HttpTransport;
import app.http.HttpRequest;
import app.http.UrlConfig;
import app.media.MediaUtils;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.FileNameUtil;
import cydedex.storage.StorageConfig;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoUploader {
    private static VideoUploader instance = new VideoUploader();
    private ThreadPoolExecutor executor;
    /**
     * With a full 1024-slot queue, DiscardOldestPolicy drops the oldest waiting task without
     * notice, so that save-and-upload never runs.
     */
    private RejectedExecutionHandler rejectHandler = new ThreadPoolExecutor.DiscardOldestPolicy();

    public VideoUploader() {
        // Core and maximum size are both 1, so saves and uploads run strictly in submission order
        // on one worker thread.
        executor = new ThreadPoolExecutor(
                1,
                1,
                5,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue(1024),
                rejectHandler);
    }

    public static VideoUploader getInstance() {
        return instance;
    }

    /**
     * Blocks until the server answers; both task types call it from the executor thread.
     */
    public void uploadVideo(File file, String dirId) {
        // A missing file ends the call before any request is built.
        if (!file.exists()) {
            Logger.logDebugTagged("aaa", "上传视频  cc");
            return;
        }
        HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.diskUploadFilePath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("dirId", dirId);
        httpRequest.addParam("MD5", FileNameUtil.getMd5(file.getAbsolutePath()));
        httpRequest.addParam("size", file.length());
        httpRequest.addParam("name", file.getName());
        httpRequest.addParam("mediaType", MediaUtils.mimeType(file));
        // Times are sent in whole seconds: lastModified 1700000000123 ms becomes 1700000000.
        httpRequest.addParam("createTime", file.lastModified() / 1000);
        httpRequest.addParam("lastModifyTime", file.lastModified() / 1000);
        String mediaLabel = "file";
        if (MediaUtils.isImageFile(file.getAbsolutePath())) {
            mediaLabel = "image";
        } else if (MediaUtils.isVideoFile(file.getAbsolutePath())) {
            mediaLabel = "video";
        }
        // the form body carries the login token, so only the URL is logged
        Logger.logDebugTagged("aaa", "上传视频  dd  " + httpRequest.buildUrl());

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(mediaLabel, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        try {
            // On "ok" or 101500004 the local file is deleted. On any other status or an exception
            // it stays on disk, and nothing here retries it.
            Response response = HttpTransport.getInstance().executeSync(httpRequest, requestBody);
            String result = response.body().string();
            Logger.logDebugTagged("aaa", "上传文件  " + result);
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("result");
            if (status.contentEquals("ok")) {
                Logger.logDebugTagged("aaa", "上传文件成功a   " + result);
                file.delete();
            } else if (status.contentEquals("101500004")) {
                file.delete();
            } else if (status.contentEquals("101500000")){
                // Setting active does not stop tasks already queued here, since this class never
                // reads the flag; FileUploader2.uploadNext does read it and stops its chain.
                StorageConfig.setActive(true);
                NavigationHelper.openPlayer(new EventMessage(427));
            }
            else {
                Logger.logDebugTagged("aaa", "上传文件失败b   ." + result);
            }
        } catch (Exception e) {
            Logger.logDebugTagged("aaa", "上传文件失败1" + e.toString());
        }
    }

    public void enqueueVideo(String path, String dirId) {
        if (TextUtils.isEmpty(path)) {
            Logger.logDebugTagged("aaa", "上传文件  aa");
            return;
        }
        if (TextUtils.isEmpty(dirId)) {
            Logger.logDebugTagged("aaa", "上传文件  bb");
            return;
        }
        // The file name is the last path segment in lower case, e.g. "/a/B/Clip.MP4" gives
        // "clip.mp4".
        String fileName = path.substring(path.lastIndexOf("/") + 1).toLowerCase();
        // The copy is made on the calling thread before queueing; only the upload is deferred.
        File file = MediaUtils.copyVideoClip(path, fileName);
        executor.execute(new SaveVideoTask(file, dirId));
    }


    public void saveBitmap(Bitmap bitmap, String url, String dirId) {
        // Returns without queueing anything unless local playback is reported ready and the
        // bitmap, url and dirId are all present.
        if (!MediaUtils.isLocalPlaybackReady() || bitmap == null || TextUtils.isEmpty(dirId) || TextUtils.isEmpty(url)) {
            return;
        }
        String fileName = url.substring(url.lastIndexOf("/") + 1).toLowerCase();
        // Saving the bitmap to a file happens later on the worker thread, so the bitmap must stay
        // usable until the task runs.
        executor.execute(new SaveBitmapTask(bitmap, fileName, dirId));
    }

    class SaveBitmapTask implements Runnable {
        private Bitmap bitmap;
        private String fileName, dirId;

        public SaveBitmapTask(Bitmap bitmap, String fileName, String dirId) {
            this.bitmap = bitmap;
            this.fileName = fileName;
            this.dirId = dirId;
        }

        @Override
        public void run() {
            File file = MediaUtils.saveScreenshot(bitmap, fileName);
            if (file == null) {
                // No saved file means no upload and no log entry.
                return;
            }
            Logger.logDebugTagged("aaa", "保存的文件   " + file.getAbsolutePath());
            uploadVideo(file, dirId);
        }
    }

    class SaveVideoTask implements Runnable {
        private File file;
        private String dirId;

        public SaveVideoTask(File file, String dirId) {
            this.file = file;
            this.dirId = dirId;
        }

        @Override
        public void run() {
            Logger.logDebugTagged("aaa", "保存的视频   " + file.getAbsolutePath());
            uploadVideo(file, dirId);
        }
    }
}
