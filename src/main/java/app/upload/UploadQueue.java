package app.upload;

import file2.FileTaskCallback;
import file2.StringFileListener;

import android.util.Log;

import app.download3.HttpTransport;
import app.http.HttpRequest;
import app.http.UrlConfig;
import app.media.MediaUtils;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.FileNameUtil;

import account.LoginManager;

import backup.AlbumTask;
import backup.BackupDatabaseHelper;

import cydedex.storage.StorageConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Singleton that uploads a list of AlbumTask entries as two independent chains. Small files go one
 * at a time on a single-thread executor and large files go through FileUploader. In both chains
 * the next file starts from the previous one's completion, and onAllFinished(All) fires when both
 * chains find their list empty.
 */
public class UploadQueue {
    private static UploadQueue instance = new UploadQueue();
    private RejectedExecutionHandler rejectHandler = new ThreadPoolExecutor.DiscardOldestPolicy();
    /**
     * With one core and one maximum thread, small uploads never run in parallel. Each
     * SmallUploadTask submits its successor from its finally block, so normally at most one task
     * waits in the 1024-slot queue. The discard-oldest policy only comes into play if
     * uploadNextSmall is also called from outside the chain.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
            5, TimeUnit.MINUTES,
            new LinkedBlockingQueue<Runnable>(1024),
            rejectHandler);

    /**
     * Each chain sets its flag when its list drains, and whichever finishes second sends
     * onAllFinished. Both flags are reset in start.
     */
    boolean smallDone = false;
    boolean largeDone = false;

    private ArrayList smallFiles = new ArrayList<AlbumTask>();
    private ArrayList largeFiles = new ArrayList<AlbumTask>();

    private BackupDatabaseHelper fileStore;
    private StringFileListener uploadCallback;

    public static UploadQueue getInstance() {
        return instance;
    }

    public void uploadNextSmall() {
        // StorageConfig.active is set to true after a "101500000" result. While it is true this
        // returns without submitting, so the chain halts and smallDone stays false.
        if (!StorageConfig.active) {
            if (!smallFiles.isEmpty()) {
                AlbumTask task = (AlbumTask) smallFiles.remove(0);
                executor.execute(new SmallUploadTask(task));
            } else {
                Log.d("aaa", "上传普通文件完成   #####   第一层");
                boolean bothDone;
                synchronized (this) {
                    smallDone = true;
                    bothDone = largeDone;
                }

                if (bothDone) {
                    Log.e("aaa", "callback(4)");
                    Log.e("bbb", "上传完成==========onAllFinished(folderId, NetConstants.FileType.All  002");
                    // Reports progress as totalCount of totalCount before the final callback. Only
                    // the small chain posts this.
                    NavigationHelper.openPlayer(new EventMessage(425, totalCount, totalCount));
                    uploadCallback.onComplete("", StorageConfig.ClearType.All);
                }
            }
        }
    }

    public void start(ArrayList list, BackupDatabaseHelper dbHelper, StringFileListener listener) {
        smallDone = false;
        largeDone = false;
        // totalCount counts every entry passed in, including ones the chains later skip.
        totalCount = list.size();
        uploadedCount = 0;
        uploadCallback = listener;
        fileStore = dbHelper;
        smallFiles.clear();
        largeFiles.clear();

        for (Object object : list) {
            AlbumTask albumTask = (AlbumTask) object;
            File file = new File(albumTask.getPath());
            // The threshold is 64 MiB = 67,108,864 bytes, and a file of exactly that size goes to
            // the large list. File.length() returns 0 for a missing file, so missing paths land in
            // the small list.
            if (file.length() < 1024 * 1024 * 64) {
                smallFiles.add(albumTask);
            } else {
                Log.e("aaa", "大文件加入队列   -------------  A   ");
                largeFiles.add(albumTask);
            }
        }
        // With nothing to upload neither chain starts, so the final callback goes straight to the
        // given listener.
        if ((smallFiles.size() + largeFiles.size()) == 0) {
            Log.e("bbb", "上传完成==========onAllFinished(folderId, NetConstants.FileType.All  001");
            listener.onComplete("", StorageConfig.ClearType.All);
            return;
        }
        // The small chain only submits to the executor and returns. The large chain then starts on
        // the calling thread, so both run concurrently.
        uploadSmallFiles();
        uploadLargeFiles();
    }

    public void uploadLargeFiles() {
        Log.e("aaa", "上传大文件   ");
        uploadNextLarge();
    }

    public void uploadNextLarge() {
        // The same halt rule as the small chain applies: while StorageConfig.active is true
        // nothing is dequeued.
        if (!StorageConfig.active) {
            if (largeFiles.isEmpty()) {
                boolean bothDone;
                synchronized (this) {
                    largeDone = true;
                    bothDone = smallDone;
                }
                if (bothDone) {
                    Log.e("aaa", "callback(4)");
                    Log.e("bbb", "上传完成==========onAllFinished(folderId, NetConstants.FileType.All  000");
                    uploadCallback.onComplete("", StorageConfig.ClearType.All);
                }
                return;
            }

            AlbumTask task = (AlbumTask) largeFiles.remove(0);
            File file = new File(task.getPath());

            if (!MediaUtils.isImageFile(task.getPath()) && !MediaUtils.isVideoFile(task.getPath())) {
                uploadNextLarge();
                return;
            }
            // Updates the record to 1 if it exists, otherwise inserts it, before uploading. The
            // handlers below later write 2 for the same folder and path.
            AlbumTask albumTask = new AlbumTask(task.getFolder(),
                    task.getPath(), 0, 1, "");

            if (fileStore.queryAlbumTask(albumTask) != null) {
                fileStore.updateAlbumProgress(albumTask);
            } else {
                fileStore.insertAlbumTask(albumTask);
            }
            FileUploader.getInstance().startUpload(
                    file, task.getFolder(), new FileTaskCallback() {
                        @Override
                        public void onComplete(File file, StorageConfig.ClearType type) {
                            // The count is raised here and again in onStatus. The cap keeps
                            // uploadedCount from passing totalCount.
                            NavigationHelper.openPlayer(new EventMessage(425, nextUploadedCount(), totalCount));
                            Log.d("aaa", "上传单个分片成功   ######   第三层");
                        }

                        @Override
                        public void onError(File file, StorageConfig.ClearType type) {
                            Log.d("aaa", "上传单个分片失败   ######   第三层");

                            uploadCallback.onError(file, StorageConfig.ClearType.Bulk);
                        }

                        // onStatus is the only callback that starts the next large file. Any
                        // status code is reported to the listener as a success, and only code 6
                        // rewrites the record with 2.
                        @Override
                        public void onStart(StorageConfig.ClearType type, int statusCode) {
                            if (statusCode == 6) {
                                AlbumTask albumTask = new AlbumTask(task.getFolder(), task.getPath(), 0, 2, "");
                                if (fileStore.queryAlbumTask(albumTask) != null) {
                                    fileStore.updateAlbumProgress(albumTask);
                                } else {
                                    fileStore.insertAlbumTask(albumTask);
                                }
                            }

                            NavigationHelper.openPlayer(new EventMessage(425, nextUploadedCount(), totalCount));

                            uploadCallback.onStart(task.getFolder(), file,
                                    StorageConfig.ClearType.Bulk);
                            uploadNextLarge();
                        }

                        @Override
                        public void onProgress(File file, StorageConfig.ClearType type,
                                               int current) {
                        }
                    });
        }
    }

    public void uploadSmallFiles() {
        Log.e("aaa", "上传小文件   ");
        uploadNextSmall();
    }

    /**
     * Starts at 0 and is capped at totalCount. With totalCount 3 it reads 1, then 2, then 3.
     */
    int uploadedCount = 0;
    int totalCount = 0;

    private synchronized int nextUploadedCount() {
        uploadedCount = uploadedCount < totalCount ? uploadedCount + 1 : uploadedCount;
        return uploadedCount;
    }

    /**
     * Runnable for one small file. It sends the file as one multipart POST, records the outcome,
     * and then hands off to uploadNextSmall.
     */
    class SmallUploadTask implements Runnable {
        private AlbumTask fileInfo;
        private File file;

        public SmallUploadTask(AlbumTask task) {
            fileInfo = task;
            file = new File(fileInfo.getPath());
        }

        @Override
        public void run() {
            if (!MediaUtils.isImageFile(fileInfo.getPath()) && !MediaUtils.isVideoFile(fileInfo.getPath())) {
                uploadCallback.onStart(fileInfo.getFolder(), file, StorageConfig.ClearType.Common);
                uploadNextSmall();
                return;
            }
            AlbumTask albumTask = new AlbumTask(fileInfo.getFolder(), fileInfo.getPath(), 0, 1, "");
            if (fileStore.queryAlbumTask(albumTask) != null) {
                fileStore.updateAlbumProgress(albumTask);
            } else {
                fileStore.insertAlbumTask(albumTask);
            }

            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK,
                    UrlConfig.cloudDiskUploadPath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("dirId", fileInfo.getFolder());
            request.addParam("MD5", FileNameUtil.md5(file.getAbsolutePath()));
            request.addParam("size", file.length());
            request.addParam("name", file.getName());
            request.addParam("mediaType", MediaUtils.mimeType(file));
            // Both timestamps come from lastModified in whole seconds, so 1,234,567 ms becomes
            // 1,234.
            request.addParam("createTime", file.lastModified() / 1000);
            request.addParam("lastModifyTime", file.lastModified() / 1000);

            Log.e("aaa", "上传普通文件名称   " + file.getName());

            String type = "file";
            if (MediaUtils.isImageFile(file.getAbsolutePath()))
                type = "image";
            else if (MediaUtils.isVideoFile(file.getAbsolutePath()))
                type = "video";

            MultipartBody requestBody = new MultipartBody.Builder().setType(
                    MultipartBody.FORM).addFormDataPart(type, file.getName(),
                    RequestBody.create(
                            MediaType.parse(
                                    "application/octet-stream"),
                            file
                    )).build();
            try {
                String body = HttpTransport.getInstance().executeSync(request, requestBody).body().string();
                String code = new JSONObject(body).getString("result");

                // The count is raised once the reply parses, whatever the result code. Exceptions
                // skip it.
                NavigationHelper.openPlayer(new EventMessage(425, nextUploadedCount(), totalCount));
                // Both "ok" and "101500004" end with the record at 2 and an onFileSuccess call.
                if (code.contentEquals("ok")) {
                    Log.e("aaa", "上传普通文件成功a   ");
                    uploadCallback.onStart(fileInfo.getFolder(), file,
                            StorageConfig.ClearType.Common);

                    AlbumTask doneTask = new AlbumTask(fileInfo.getFolder(), file.getPath(), 0, 2, "");
                    if (fileStore.queryAlbumTask(doneTask) != null) {
                        fileStore.updateAlbumProgress(doneTask);
                    } else {
                        fileStore.insertAlbumTask(doneTask);
                    }
                } else if (code.contentEquals("101500004")) {
                    AlbumTask doneTask = new AlbumTask(fileInfo.getFolder(), file.getPath(), 0, 2, "");
                    if (fileStore.queryAlbumTask(doneTask) != null) {
                        fileStore.updateAlbumProgress(doneTask);
                    } else {
                        fileStore.insertAlbumTask(doneTask);
                    }
                    Log.e("aaa", "101500004  " + file.getAbsolutePath());
                    uploadCallback.onStart(fileInfo.getFolder(), file, StorageConfig.ClearType.Common);
                } else if (code.contentEquals("101500000")) {
                    Log.e("aaa", "上传普通文件失败b   ." + body);
                    // Setting active halts both chains at their next step. The finally below still
                    // calls uploadNextSmall, which then does nothing.
                    StorageConfig.setActive(true);
                    uploadCallback.onError(file, StorageConfig.ClearType.Common);
                    NavigationHelper.openPlayer(new EventMessage(427));
                } else {
                    Log.e("aaa", "上传普通文件失败c   ." + body);
                    uploadCallback.onError(file, StorageConfig.ClearType.Common);
                }
            } catch (Exception e) {
                Log.e("aaa", "上传普通文件失败" + "21" + e.toString());
                uploadCallback.onError(file, StorageConfig.ClearType.Common);
            } finally {
                // This call sits in finally so that success, every result code and any exception
                // all move on to the next small file.
                uploadNextSmall();
            }
        }
    }
}
