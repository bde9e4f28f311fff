/*
 * Uploads a caller-supplied list of local files to a cloud-disk directory one at a time and
 * records each finished file in the backup database. withFiles stores the list in a static field
 * and returns the shared instance. start stores the listener and target directory, and uploadNext
 * then pops the head of the list and hands it to a single-thread executor. Each UploadTask calls
 * uploadNext again when its work ends, either from the network callback or directly, so the list
 * drains as a chain of one upload at a time. StorageConfig flags checked in uploadNext can stop or
 * empty the chain between files.
 */
package app.upload;

import android.util.Log;

import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import account.LoginManager;
import app.download3.HttpTransport;
import app.download3.ProgressRequestBody;
import app.http.HttpRequest;
import app.http.UrlConfig;
import app.media.MediaUtils;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.FileNameUtil;
import backup.BackupDatabaseHelper;
import backup.BackupItem;
import file2.FileTransferListener;
import cydedex.storage.StorageConfig;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 上传普通文件
 */
public class FileUploader2 {
    /**
     * Single shared instance that withFiles and start both act on, together with the static list
     * and listener, so a second caller replaces the first caller's queue and listener.
     */
    private static FileUploader2 instance = new FileUploader2();
    private ThreadPoolExecutor executor;
    /**
     * When the 1024-slot queue is full, DiscardOldestPolicy drops the oldest waiting task to admit
     * the new one.
     */
    private RejectedExecutionHandler rejectHandler = new ThreadPoolExecutor.DiscardOldestPolicy();
    /**
     * Created when the class is first loaded, so the application context must already be available
     * by then.
     */
    private static BackupDatabaseHelper dbHelper = new BackupDatabaseHelper(CydedexApp.getAppContext());

    /**
     * Raw list of File objects shared with the caller; uploadNext removes from its head, so the
     * caller's list shrinks as uploads proceed.
     */
    private static ArrayList pendingFiles;
    private static FileTransferListener callback;
    private String dirId;

    public static FileUploader2 withFiles(ArrayList files) {
        pendingFiles = files;
        return instance;
    }

    /**
     * Core and maximum size are both 1, so tasks run strictly one after another on one worker
     * thread.
     */
    public FileUploader2() {
        executor = new ThreadPoolExecutor(
                1,
                1,
                5,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue(1024),
                rejectHandler);
    }

    public void start(String dirId, FileTransferListener callback) {
        FileUploader2.callback = callback;

        this.dirId = dirId;

        uploadNext();
    }

    public void uploadNext() {
        // While active is true nothing further is submitted; the 101500000 response below sets it,
        // which stops the chain at the next call.
        if (StorageConfig.active) {//中断流程
            return;
        }
        if (StorageConfig.cancelled) {
            Log.e("aaa", "已经退出登陆 后台停止a");
            return;
        }
        // An empty list is the normal end of the chain, and the listener is told through onCancel
        // with ClearType.Common.
        if (pendingFiles.isEmpty()) {
            Logger.logDebugTagged("aaa", "上传普通文件完成   #####   第一层");
            callback.onCancel(StorageConfig.ClearType.Common);
        } else if (StorageConfig.paused) {
            pendingFiles.clear();
        } else {
            // The file leaves the list before its task runs, so a file whose upload fails is not
            // put back here.
            File file = (File) pendingFiles.remove(0);
            executor.execute(new UploadTask(file, dirId));
        }
    }

    class UploadTask implements Runnable {

        private File file;
        private String dirId;

        public UploadTask(File file, String dirId) {
            this.file = file;
            this.dirId = dirId;
        }

        @Override
        public void run() {
            // Only names recognised as image or video are uploaded; any other file is written to
            // the backup table as done and reported complete without a network call.
            if (MediaUtils.isImageFile(file.getName()) || MediaUtils.isVideoFile(file.getName())) {
                HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.diskUploadFilePath);
                httpRequest.addParam("token", LoginManager.getToken());
                httpRequest.addParam("dirId", dirId);
                httpRequest.addParam("MD5", FileNameUtil.getMd5(file.getAbsolutePath()));
                httpRequest.addParam("size", file.length());
                httpRequest.addParam("name", file.getName());
                httpRequest.addParam("mediaType", MediaUtils.mimeType(file));
                // Both time parameters come from lastModified in whole seconds, e.g. 1700000000123
                // ms becomes 1700000000.
                httpRequest.addParam("createTime", file.lastModified() / 1000);
                httpRequest.addParam("lastModifyTime", file.lastModified() / 1000);
                Log.e("aaa", "上传普通文件名称   " + file.getName());
                // The multipart field name depends on checks against the absolute path: "image",
                // "video", or "file" when neither test passes on the full path.
                String mediaLabel = "file";
                if (MediaUtils.isImageFile(file.getAbsolutePath())) {
                    mediaLabel = "image";
                } else if (MediaUtils.isVideoFile(file.getAbsolutePath())) {
                    mediaLabel = "video";
                }
                MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(mediaLabel, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
                MultipartBody requestBody = requestBodyBuilder.build();
                try {
                    // The parameters, token included, travel in the URL query string, while the
                    // POST body carries only the file.
                    String url = httpRequest.buildUrl() + "?" + httpRequest.buildFormBody();

                    // The multipart body is wrapped in ProgressRequestBody together with the file
                    // and the listener before posting.
                    Request request = new Request.Builder()
                            .url(url)
                            .post(new ProgressRequestBody(requestBody, file, callback))
                            .build();
                    // enqueue returns at once, so run() ends before the response arrives; the
                    // callbacks below run on OkHttp's thread and continue the chain from there.
                    HttpTransport.getInstance().httpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("aaa", "onFailure   " + e.toString());
                            // A transport failure is reported through onStart, the same call used
                            // for every non-success outcome below, and the chain moves on to the
                            // next file.
                            callback.onStart(file, StorageConfig.ClearType.Common);
                            uploadNext();
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                String result = response.body().string();
                                JSONObject jsonObject = new JSONObject(result);
                                // The JSON field "result" holds a status string; a missing field
                                // or a non-JSON body throws into the catch below.
                                String status = jsonObject.getString("result");
                                if (status.contentEquals("ok")){
                                    // Success stores a BackupItem keyed by the file's id, which is
                                    // what MediaScanner.scanMedia later checks to leave the file
                                    // out.
                                    dbHelper.insertBackup(new BackupItem(FileNameUtil.getFileId(file.getAbsolutePath()),
                                            file.getAbsolutePath(), "0", "0", "0"));
                                    callback.onComplete(file, StorageConfig.ClearType.Common);
                                }else if (status.contentEquals("101500004")) {
                                    Logger.logErrorTagged("aaa", "上传普通文件已经存在x" + result);
                                    BackupItem backupItem = dbHelper.queryBackup(FileNameUtil.getFileId(file.getPath()));
                                    if (backupItem == null) {
                                        Logger.logErrorTagged("aaa", "插入数据库   ");
                                        dbHelper.insertBackup(new BackupItem(FileNameUtil.getFileId(file.getAbsolutePath()),
                                                file.getAbsolutePath(), "0", "0", "0"));
                                    }
                                    callback.onComplete(file, StorageConfig.ClearType.Common);
                                } else if (status.contentEquals("101500000")){
                                         Logger.logErrorTagged("aaa", "上传普通文件失败3   ." + result);
                                         // Setting active makes the uploadNext in the finally
                                         // block return immediately, so the remaining files stay
                                         // in the list and the chain halts; EventMessage 427 is
                                         // also passed to NavigationHelper.openPlayer.
                                         StorageConfig.setActive(true);
                                         callback.onStart(file, StorageConfig.ClearType.Common);
                                         NavigationHelper.openPlayer(new EventMessage(427));
                                     }else {
                                    Logger.logErrorTagged("aaa", "上传普通文件失败4   ." + result);
                                    callback.onStart(file, StorageConfig.ClearType.Common);
                                }
                            } catch (Exception e) {
                                Logger.logErrorTagged("aaa", "上传普通文件失败5" + e.toString());
                                callback.onStart(file, StorageConfig.ClearType.Common);
                            } finally {
                                // Runs after every outcome, including parse errors, so one bad
                                // response does not stall the chain.
                                uploadNext();
                            }
                        }
                    });
                } catch (Exception e) {
                }
            } else {
                // Non-media files skip the upload yet are recorded as backed up and reported
                // complete; the chain then continues synchronously on this worker thread.
                BackupItem backupItem = new BackupItem(FileNameUtil.getFileId(file.getAbsolutePath()), file.getAbsolutePath(), "0", "0", "0");
                dbHelper.insertBackup(backupItem);
                callback.onComplete(file, StorageConfig.ClearType.Common);
                uploadNext();
            }
        }
    }
}
