/*
 * Builds download requests for alert videos and photo clips, and checks, locates or deletes the
 * files they produce. Each method derives the local file name from the server URL and places it in
 * one of two storage directories, so the same URL always maps to the same path. The download
 * methods send the login token and the server URL, and optionally a device identifier and a
 * transcoding flag, then pass the request to RequestManager.downloadWithProgress. They wrap the
 * caller's callback so extra steps can run before the result is forwarded. The file-location
 * helpers must build paths the same way as the download methods, or a finished download will not
 * be found.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.RequestManager;
import app.http.TaskHandle;
import app.http.UrlConfig;

import com.cydedex.support.util.Logger;

import java.io.File;

public abstract class MediaDownloader {
    public static TaskHandle downloadAlertVideo(final Context context, String serverUrl, String physical_id,int transcoding, final RequestManager.ProgressCallback callback) {
        // Uses the same photo-directory path with an ".mp4" suffix as getPhotoPath,
        // isPhotoDownloaded and deletePhotoFile, so those helpers find this download.
        final String fileName = FileNameUtil.getFileNameFromUrl(serverUrl) + ".mp4";
        final String dirPath = StorageUtils.getDirPath("/acmecam/photo/");
        final String path = dirPath + fileName;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.getFilePath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("url", serverUrl);
        if(!CommonUtils.isNullOrEmpty(physical_id))
            request.addParam("physical_id", physical_id);
        // -1 means "not given" and leaves the parameter out; downloadAlertVideoDefault passes -1.
        if(transcoding != -1)
            request.addParam("transcoding",transcoding);
        request.setSampleCount(60000);
        request.setChunkSize(8000);
      return   RequestManager.downloadWithProgress(request, path, new RequestManager.ProgressCallback() {
            @Override
            public void onProgress(long progress, long total) {
                // The callback has no null check, so callers must pass one.
                callback.onProgress(progress, total);
            }

            @Override
            public void onFileResult(int errorcode, File file) {
                if (ErrorCodes.isSuccess(errorcode) && file != null) {
                    // Newer Android versions save to the gallery, older ones get a media scan broadcast
                    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q) {
                        StorageUtils.saveVideoToGallery(file.getAbsolutePath());
                    }else {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + dirPath + fileName));
                        context.sendBroadcast(intent);
                    }
                }
                // Forwarded on every outcome, after the gallery step on success.
                callback.onFileResult(errorcode, file);
            }
        });
    }

    /**
     * judge video is cached
     * @param serverUrl
     * @return
     */
    public static  boolean isVideoCached(String serverUrl){
        Logger.logDebugMessage("url = " + serverUrl);
        final String dirPath = StorageUtils.getDirPath("/examplecam/video/");
        // No suffix is added, unlike the photo helpers. This matches a downloadVideoToDir call
        // made with a null or empty suffix.
        final String fileName = FileNameUtil.getFileNameFromUrl(serverUrl);
        final String path = dirPath + fileName;
        File file = new File(path);
        Logger.logDebugMessage("file.exists() = " + file.exists() + " -- file path = " + file.getAbsolutePath());
        if (file.exists()) {
            return true;
        }else {
            return false;
        }
    }

    public static  TaskHandle downloadAlertVideoDefault(final Context context, String serverUrl, final RequestManager.ProgressCallback callback) {
        // Passes null and -1, so neither the device identifier nor transcoding is sent.
        return downloadAlertVideo(context,serverUrl,null,-1,callback);
    }

    public static   TaskHandle downloadPhotoClip(final Context context, String serverUrl, String physical_id,int transcoding, final RequestManager.ProgressCallback callback) {
        final String fileName = FileNameUtil.getFileNameFromUrl(serverUrl) + ".mp4";
        final String dirPath = StorageUtils.getDirPath("/acmecam/photo/");
        final String path = dirPath + fileName;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.getFilePath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("url", serverUrl);
        if(!CommonUtils.isNullOrEmpty(physical_id))
            request.addParam("physical_id", physical_id);
        if(transcoding != -1)
            request.addParam("transcoding",transcoding);
        request.setSampleCount(60000);
        request.setChunkSize(8000);
       return RequestManager.downloadWithProgress(request, path, new RequestManager.ProgressCallback() {
            @Override
            public void onProgress(long progress, long total) {
                callback.onProgress(progress, total);
            }

            @Override
            public void onFileResult(int errorcode, File file) {
                // The success check's result is not used, so the outcome is forwarded unchanged.
                ErrorCodes.isSuccess(errorcode);
                callback.onFileResult(errorcode, file);
            }
        });
    }

    public static   TaskHandle downloadVideoToDir(final String serverUrl, String physicalId, final String suffix,final String url,final RequestManager.FileTaskListener listener) {
        // An empty or null suffix adds nothing to the name.
        final String fileName = FileNameUtil.getFileNameFromUrl(serverUrl) + (TextUtils.isEmpty(suffix) ? "" : suffix);
        final String dirPath = StorageUtils.getDirPath("/examplecam/video/");
        Logger.logDebugMessage("save path = " + dirPath + fileName);
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ALERT, url);
        request.addParam("token", LoginManager.getToken());
        // Unlike the other download methods, the device identifier is always sent, even when null.
        request.addParam("physical_id", physicalId);
        request.addParam("url", serverUrl);
        request.setSampleCount(60000);
        request.setChunkSize(8000);
        return RequestManager.downloadWithProgress(request, dirPath + fileName, new RequestManager.ProgressCallback() {
            @Override
            public void onProgress(long progress, long total) {
                // The listener may be null; progress and results are then dropped.
                if(listener != null)
                    listener.onProgress(progress, total);
            }

            @Override
            public void onFileResult(int errorcode, File file) {
                if (ErrorCodes.isSuccess(errorcode) && file != null) {
                    // On success, the file is replaced by one built from the computed save path
                    // before it is handed on.
                    file = new File(dirPath + fileName);
                    if(listener != null)
                        listener.onFinished(errorcode, file, serverUrl);
                } else if(listener != null)
                    listener.onFinished(errorcode, file, serverUrl);
            }
        });
    }
    public static void deletePhotoFile(final String serverUrl){
        final String fileName = FileNameUtil.getFileNameFromUrl(serverUrl) + ".mp4";
        final String dirPath = StorageUtils.getDirPath("/acmecam/photo/");
        final String path = dirPath + fileName;
        File file = new File(path);
        if (file.exists()) {
            // The delete result is ignored; a missing file is not an error.
            file.delete();
        }
    }

    public static   TaskHandle downloadVideoToDirDefault(final String serverUrl, String physicalId, final String suffix, final RequestManager.FileTaskListener listener) {
        return downloadVideoToDir(serverUrl,physicalId,suffix, UrlConfig.getFilePath,listener);
    }

    public static String getPhotoPath(String serverUrl){
        final String fileName = FileNameUtil.getFileNameFromUrl(serverUrl) + ".mp4";
        final String dirPath = StorageUtils.getDirPath("/acmecam/photo/");
        return dirPath + fileName;
    }

    public static  TaskHandle downloadVideoWithId(final String serverUrl, String physicalId, final RequestManager.FileTaskListener listener) {
        // Sends no suffix, so the saved file has the bare name from the URL.
        return downloadVideoToDirDefault(serverUrl, physicalId,null, listener);
    }

    /**
     * judge photo is cached
     * @param context
     * @param photoUrl
     * @return
     */
    public static  boolean isPhotoDownloaded(Context context, String photoUrl) {
        // The context is not needed to build the path.
        final String fileName = FileNameUtil.getFileNameFromUrl(photoUrl) + ".mp4";
        final String dirPath = StorageUtils.getDirPath("/acmecam/photo/");
        final String path = dirPath + fileName;
        File file = new File(path);
        return file.exists();
    }
}
