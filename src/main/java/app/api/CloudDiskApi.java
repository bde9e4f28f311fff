/*
 * Sends cloud-disk requests to a base URL chosen by the caller: a resumable file upload, a request
 * to add a batch of files to a folder, and an upload-state report. Each sets tokenid from
 * LoginManager, and each returns null or false, without sending, when there is no valid token.
 */
package app.api;

import android.text.TextUtils;

import account.LoginManager;

import app.download2.FileTransfer;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.TaskHandle;
import app.http.UploadRequest;
import app.http.UrlConfig;

public abstract class CloudDiskApi extends MomentCallbacks
{
    /**
     * Builds the request on the upload path and sends it through FileTransfer.upload. baseUrl
     * becomes the base URL. Returns null without a valid token.
     */
    public static TaskHandle uploadFile(String baseUrl, String cloudId, String mimeType, String localPath, long offset, long duration,
                                           FileTransfer.TransferCallback callback) {
        // FileTransfer.upload receives cloudId, offset and duration along with the request, so the
        // transfer can start part-way into the file.
        if (!LoginManager.hasValidToken()) return null;
        UploadRequest request = new UploadRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.cloudDiskUploadPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("file_id", cloudId);
        request.setFileInfo("file_name", localPath, mimeType);
        // file_name is read back from the file set on the previous line, so setFileInfo must run
        // before this call.
        request.addParam("file_name", request.getFile().getName());
        request.setBaseUrl(baseUrl);
        return FileTransfer.upload(request, cloudId, offset, duration, callback);
    }

    /**
     * Sends fileInfos unchanged under files, leaves folder_id out when folderId is empty, and
     * passes the raw JSON reply to the caller's listener.
     */
    public static boolean addFilesToFolder(String baseUrl, String folderId, String fileInfos,
                                            HttpRequestManager.OnHttpResultListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.cloudDiskUploadApplyPath);
        request.addParam("tokenid", LoginManager.getToken());
        if (!TextUtils.isEmpty(folderId)) request.addParam("folder_id", folderId);
        request.addParam("files", fileInfos);
        request.setBaseUrl(baseUrl);
        return HttpRequestManager.postRequest(request, listener);
    }

    public static boolean reportUploadState(String baseUrl, String fileId, int state,
                                           HttpRequestManager.OnHttpResultListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.cloudDiskUploadReportPath);
        request.addParam("tokenid", LoginManager.getToken());
        // fileId is sent as file_id, state as status, and baseUrl as the base URL.
        request.addParam("file_id", fileId);
        request.addParam("status", state);
        request.setBaseUrl(baseUrl);
        return HttpRequestManager.postRequest(request, listener);
    }
}
