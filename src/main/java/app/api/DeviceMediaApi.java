/*
 * Manages a device's voice messages and the media files behind them through HTTP calls. These
 * calls list, add, delete and reorder messages and set the chime level on the device-manager host,
 * and they upload and download files on the alert host. Adding a message takes two steps:
 * uploadVoiceFile sends the file and gets back a URL, then passes that URL to uploadVoiceMessage
 * so the listener receives the registration result. Downloads are cached at a path derived from
 * the remote URL, which downloadFileIfAbsent and getCachedFilePath both compute through
 * StorageUtils.getVideoFilePath, so the two agree on what counts as cached.
 */
package app.api;

import android.text.TextUtils;

import com.cydedex.data.VoiceMessage;
import com.cydedex.data.device.DeviceItem;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;
import app.api.MomentCallbacks.ListResultListener;
import app.api.MomentCallbacks.ListWithExtraCallback;
import app.api.MomentCallbacks.ObjectCallback;
import app.api.MomentCallbacks.ObjectListener;
import app.api.MomentCallbacks.ResultListener;
import app.api.MomentCallbacks.SimpleCallback;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.RequestManager;
import app.http.TaskHandle;
import app.http.UploadRequest;
import app.http.UrlConfig;
import app.util2.StorageUtils;

/**
 * Voice/media message operations.
 */
public abstract class DeviceMediaApi extends DeviceApi {

    // ------------------------------------------------------------------
    // Callbacks
    // ------------------------------------------------------------------

    public interface FileCallback {
        /** @param filePathOrNull local file path on success, {@code null} on failure */
        void onFile(int result, String filePathOrNull);
    }

    // ------------------------------------------------------------------
    // Voice message APIs
    // ------------------------------------------------------------------

    /** Get the list of recorded voice messages for a device. */
    public static boolean listVoiceMessages(String physicalId, ListResultListener callback) {
        // Parsing of the reply into VoiceMessage objects is delegated to ListWithExtraCallback.
        HttpRequest req = new HttpRequest(
                UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.mediaFileGetPath);
        req.addParam("token", LoginManager.getToken());
        req.addParam("physical_id", physicalId);
        // media_type 0 is also the value uploadVoiceMessage registers with, so listed and added
        // messages use the same type.
        req.addParam("media_type", 0);
        return HttpRequestManager.postRequest(req, new ListWithExtraCallback(VoiceMessage.class, callback));
    }

    /** Register an uploaded voice message on the device (uses the URL returned by uploadVoiceFile). */
    public static boolean uploadVoiceMessage(DeviceItem item, String fileUrl,
            String voiceName, ObjectListener listener) {
        HttpRequest req = new HttpRequest(
                UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.mediaFileAddPath);
        req.addParam("token", LoginManager.getToken());
        // item is dereferenced without a null check, so callers must pass a device.
        req.addParam("physical_id", item.physical_id);
        req.addParam("dev_type", item.type());
        req.addParam("media_type", 0);
        // The uploaded file's URL is sent as "mid", which links the message to the file stored on
        // the alert host.
        req.addParam("mid", fileUrl);
        req.addParam("name", voiceName);
        return HttpRequestManager.postRequest(req,
                new ObjectCallback(VoiceMessage.class, listener));
    }

    /** Delete one or more voice messages from the device. */
    public static boolean deleteMessages(DeviceItem item, String idList, ResultListener callback) {
        // Returns false without a request when there is no device or no ids, and the callback is
        // not called.
        if (item == null || TextUtils.isEmpty(idList)) {
            return false;
        }
        HttpRequest req = new HttpRequest(
                UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.mediaFileDelPath);
        req.addParam("token", LoginManager.getToken());
        req.addParam("physical_id", item.physical_id);
        req.addParam("ids", idList);
        return HttpRequestManager.postRequest(req, new SimpleCallback(callback));
    }

    /** Update the voice message list of a device. */
    public static boolean updateMessageList(DeviceItem item, String jsonList,
            ResultListener callback) {
        // Unlike deleteMessages, there is no argument check here, so a null item throws.
        HttpRequest req = new HttpRequest(
                UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.mediaFileSetPath);
        req.addParam("token", LoginManager.getToken());
        req.addParam("physical_id", item.physical_id);
        req.addParam("list", jsonList);
        return HttpRequestManager.postRequest(req, new SimpleCallback(callback));
    }

    /**
     * Set the chime setting for a device.
     */
    public static boolean setChime(String physicalId, int chimeLevel, ResultListener callback) {
        // The chime level goes to the device-modify endpoint rather than to the media-file
        // endpoints used above.
        HttpRequest req = new HttpRequest(
                UrlConfig.HostType.HOST_TYPE_DEVICE_MGR, UrlConfig.deviceModifyAltPath);
        req.addParam("token", LoginManager.getToken());
        req.addParam("physical_id", physicalId);
        req.addParam("chime", chimeLevel);
        return HttpRequestManager.postRequest(req, new SimpleCallback(callback));
    }

    // ------------------------------------------------------------------
    // File APIs
    // ------------------------------------------------------------------

    /**
     * Upload a voice message file to the alert server.
     * On success, calls {@link #uploadVoiceMessage} to register it on the device.
     */
    public static TaskHandle uploadVoiceFile(DeviceItem item, String voiceName, String filePath,
            ObjectListener listener) {
        // Returns a null handle, and never calls the listener, when any required argument is
        // missing.
        if (item == null || TextUtils.isEmpty(voiceName) || TextUtils.isEmpty(filePath)) {
            return null;
        }
        UploadRequest req = new UploadRequest(
                UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.appUploadFilePath);
        req.addParam("token", LoginManager.getToken());
        req.addParam("physical_id", "");
        req.addParam("file_type", 0);
        // Must run before the next line, which reads the file name back from the file set here.
        req.setFileWithType("file_name", filePath, 3);
        req.addParam("file_name", req.getFile().getName());

        return RequestManager.upload(req, new RequestManager.JsonCallback() {
            @Override
            public void onJson(int result, JSONObject json) {
                try {
                    // On success the listener is not called here. It is passed to
                    // uploadVoiceMessage and hears the outcome of the registration request.
                    if (ErrorCodes.isSuccess(result)) {
                        String url = json.getString("url");
                        // The registration request is not tracked by the returned handle, which
                        // covers only the upload.
                        uploadVoiceMessage(item, url, voiceName, listener);
                    } else if (listener != null) {
                        listener.onObject(result, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without "url" is reported with the upload's own result code and a
                    // null object, so the code can look like a success even though no message was
                    // added.
                    if (listener != null) {
                        listener.onObject(result, null);
                    }
                }
            }
        });
    }

    /**
     * Get a cached local file for a remote URL, or download it if absent.
     */
    public static TaskHandle downloadFileIfAbsent(String remoteUrl, FileCallback callback) {
        if (TextUtils.isEmpty(remoteUrl)) {
            return null;
        }
        // The cache path depends only on the remote URL, so repeat calls for the same URL hit the
        // same file.
        String cachePath = StorageUtils.getVideoFilePath(remoteUrl);
        if (new File(cachePath).exists()) {
            if (callback != null) {
                // A cache hit calls back synchronously with result 0 and returns the no-op handle,
                // so no request is made.
                callback.onFile(0, cachePath);
            }
            return TaskHandle.NOOP_HANDLE;
        }
        // On a miss, the file is downloaded straight into the cache path, so the next call for
        // this URL finds it.
        return downloadFile(remoteUrl, cachePath, callback);
    }

    /**
     * Synchronous check whether a remote file is already cached locally.
     */
    public static String getCachedFilePath(String remoteUrl) {
        // Uses the same path rule as downloadFileIfAbsent, but never downloads. It returns null
        // when the file is not already on disk.
        if (TextUtils.isEmpty(remoteUrl)) {
            return null;
        }
        String cachePath = StorageUtils.getVideoFilePath(remoteUrl);
        if (new File(cachePath).exists()) {
            return cachePath;
        }
        return null;
    }

    /**
     * Download a remote file to localPath.
     */
    public static TaskHandle downloadFile(String remoteUrl, String localPath,
            FileCallback callback) {
        HttpRequest req = new HttpRequest(
                UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.getFilePath);
        req.addParam("token", LoginManager.getToken());
        req.addParam("url", remoteUrl);
        req.setSampleCount(60000);
        req.setChunkSize(8000);

        return RequestManager.download(req, localPath, new RequestManager.FileCallback() {
            @Override
            public void onFileResult(int result, File file) {
                if (callback != null) {
                    // A null File is passed on as a null path, so callers check the path as well
                    // as the result code.
                    callback.onFile(result, file == null ? null : file.getAbsolutePath());
                }
            }
        });
    }
}
