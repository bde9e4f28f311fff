/*
 * Queues local files for upload to a cloud-disk directory and runs them on two thread pools: files
 * under the size limit go as one multipart POST through OkHttp, up to two at a time, and larger
 * ones go through a chunked uploader, one at a time. enqueue drops repeat requests for the same
 * path and directory id, adds the rest to a waiting list, and dispatch moves the head of that list
 * into the matching pool. Each task calls dispatch again when it finishes, fails or is skipped,
 * which keeps the queue draining. Cancellation is a shared list of path and directory pairs that
 * small uploads check on every progress tick, while progress goes out as events and each file's
 * state is written to a backup database.
 */
package app.upload;

import file2.FileTaskCallback;
import file2.FileTransferListener;
import file2.StringFileListener;

import android.util.Log;

import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import cydedex.storage.NamedFile;
import cydedex.storage.StorageConfig;
import backup.AlbumTask;
import backup.BackupDatabaseHelper;
import app.download3.HttpTransport;
import app.download3.ProgressRequestBody;
import app.netdisk.UploadAdapter;
import app.media.MediaUtils;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.http.HttpRequest;
import app.http.UrlConfig;
import account.LoginManager;
import app.util2.FileNameUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UploadManager {
    /**
     * Database helper shared by every task thread. Each upload writes a row built from directory
     * id and path, with state value 1 when it starts and 2 when it ends, and deletes that row on
     * failure or cancel.
     */
    static private BackupDatabaseHelper tracker = new BackupDatabaseHelper(CydedexApp.getAppContext());
    private static UploadManager instance = new UploadManager();

    private ThreadPoolExecutor uploadExecutor;
    private ThreadPoolExecutor bigUploadExecutor;
    /**
     * Files of small uploads now in flight; dispatch reads its size to cap them at two, and tasks
     * remove their file from callback threads.
     */
    public ArrayList uploadingPaths;
    /**
     * Holds at most one file in practice, because dispatch only starts a large upload when this
     * list is empty.
     */
    public ArrayList uploadingBigPaths;
    /**
     * NamedFile entries whose name field carries the directory id, not a file name; dispatch
     * always consumes index 0.
     */
    private ArrayList waitingQueue;
    /**
     * Strings of absolute path joined directly to dirId, e.g. "/sdcard/a.jpg" and "12" give
     * "/sdcard/a.jpg12", used by enqueue to ignore repeats.
     */
    private ArrayList queuedKeys;
    /**
     * Bound for the recursive fill in dispatch, set by each enqueue to min(2, queue length).
     */
    private int maxConcurrent;
    /**
     * Pairs marked for cancel; entries are added by addCancel and removed by removeCancel once a
     * task has acted on them or finished.
     */
    ArrayList cancelRecords;

    public static UploadManager getInstance() {
        return instance;
    }

    public UploadManager() {
        // Fixed pool of two threads for small files. When its 1024-slot queue fills,
        // DiscardOldestPolicy silently drops the oldest queued task.
        uploadExecutor = new ThreadPoolExecutor(2, 2, 5, TimeUnit.MINUTES, new LinkedBlockingQueue(1024), new ThreadPoolExecutor.DiscardOldestPolicy());
        // With zero core threads, ThreadPoolExecutor still starts one worker when a task is queued
        // and none is running, so large uploads run serially on a thread that exits after ten idle
        // minutes.
        bigUploadExecutor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.MINUTES, new LinkedBlockingQueue(1024), new ThreadPoolExecutor.DiscardOldestPolicy());
        this.uploadingPaths = new ArrayList();
        this.uploadingBigPaths = new ArrayList();
        this.waitingQueue = new ArrayList();
        this.queuedKeys = new ArrayList();
        this.maxConcurrent = 2;
        cancelRecords = new ArrayList();
    }

    static boolean busy = false;

    /**
     * Registers the files with the adapter, queues the new path and dirId pairs, then starts work
     * unless busy. It is synchronized with dispatch and the cancel methods, so queue and key
     * updates from the UI and from callbacks don't interleave.
     */
    public synchronized void enqueue(ArrayList collection, String dirId, final StringFileListener stringFileListener) {
        UploadAdapter.addTasks(collection, dirId);
        // busy becomes true only when a small and a large upload are both running. For example,
        // with one small upload running and no large one, busy is false and dispatch runs.
        if (!this.uploadingPaths.isEmpty() && !this.uploadingBigPaths.isEmpty()) {
            Log.e("aaa", "还有任务正在上传" + "  ============  " + queuedKeys.size());
            busy = true;
        } else {
            Log.e("aaa", "所有文件上传完成" + "  ============  " + queuedKeys.size());
            busy = false;
        }

        Iterator it = collection.iterator();
        while (it.hasNext()) {
            NamedFile namedFile = (NamedFile) it.next();
            // The same file sent to two different directories gives two keys, so it is queued
            // twice.
            if (!this.queuedKeys.contains((namedFile.file.getAbsolutePath())+dirId)) {
                this.queuedKeys.add((namedFile.file.getAbsolutePath())+dirId);
                this.waitingQueue.add(new NamedFile(namedFile.file, dirId));
            }
        }
        // Example: three new files give min(2, 3) = 2, so dispatch may start two small uploads.
        // One file gives 1, so only one is started even though the pool has two threads.
        this.maxConcurrent = Math.min(2, this.waitingQueue.size());
        if (!busy) {
            dispatch();
        }
    }

    /**
     * Linear scan that matches on both path and dirId; it returns false at once when no cancel is
     * pending.
     */
    public synchronized boolean isCancelled(String path, String dirId) {
        if (cancelRecords.isEmpty()) {
            Log.d("aaa", "检查取消任务" + "  " + path + "   " + dirId + "   " + false);
            return false;
        }
        for (Object item : cancelRecords) {
            CancelRecord record = (CancelRecord) item;
            if (path.equals(record.path) && dirId.equals(record.dirId)) {
                Log.d("aaa", "检查取消任务" + "  " + path + "   " + dirId + "   " + true);
                return true;
            }
        }
        Log.d("aaa", "检查取消任务" + "  " + path + "   " + dirId + "   " + false);
        return false;
    }

    /**
     * The loop keeps the last index that matches, so only one record is removed per call even if
     * the same pair was added twice. Calling it when nothing matches does nothing.
     */
    public synchronized void removeCancel(String path, String dirId) {
        Log.e("aaa", "恢复取消任务" + "  " + path + "   " + dirId);
        if (!cancelRecords.isEmpty()) {
            int position = -1;
            for (int i = 0; i < cancelRecords.size(); i++) {
                if ((path.equals(((CancelRecord) cancelRecords.get(i)).path)) && (dirId.equals(((CancelRecord) cancelRecords.get(i)).dirId))) {
                    position = i;
                }
            }
            if (position >= 0 && cancelRecords.size() > position) {
                cancelRecords.remove(position);
                Log.e("aaa", "恢复取消任务" + "  " + path + "   " + dirId);
            }
        }
    }

    /**
     * Removing the key lets the same path and dirId be enqueued again later. The entry in
     * waitingQueue, if any, stays in place.
     */
    public synchronized void addCancel(String path, String dirId) {
        Log.e("aaa", "添加取消任务" + "  " + path + "   " + dirId);
        cancelRecords.add(new CancelRecord(path, dirId));
        queuedKeys.remove(path+dirId);
    }

    /**
     * Plain pair of path and directory id; equality is checked field by field in isCancelled and
     * removeCancel, never through equals on the record.
     */
    class CancelRecord {
        String path;
        String dirId;

        public CancelRecord(String path, String dirId) {
            this.path = path;
            this.dirId = dirId;
        }
    }

    /**
     * Looks only at the head of the waiting queue. A small file goes to the small pool unless two
     * small uploads already run. A large
     * file starts only when no large upload is running; otherwise nothing is dispatched, including
     * small files queued behind it.
     */
    public synchronized void dispatch() {
        if (this.waitingQueue != null) {
            if (!this.waitingQueue.isEmpty()) {
                NamedFile namedFile = (NamedFile) this.waitingQueue.get(0);
                // files of 64 MiB and more go through the chunked uploader, one at a time
                if (namedFile.file.length() < 67108864L) {
                    // Two small uploads already run, so the head stays queued until a finishing
                    // task calls dispatch.
                    if (this.uploadingPaths.size() >= 2) {
                        return;
                    }
                    this.waitingQueue.remove(0);
                    this.uploadingPaths.add(namedFile.file);
                    this.uploadExecutor.execute(new SmallFileUploadTask(namedFile));
                    // Fills the second slot in the same call. If the next head is large, the
                    // recursion takes the large-file branch instead.
                    if (this.uploadingPaths.size() < this.maxConcurrent) {
                        dispatch();
                        return;
                    }
                    return;
                } else if (this.uploadingBigPaths.isEmpty()) {
                    this.waitingQueue.remove(0);
                    this.uploadingBigPaths.add(namedFile.file);
                    this.bigUploadExecutor.execute(new LargeFileUploadTask(namedFile));
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Uploads one file in a single multipart request. run only builds and enqueues the OkHttp
     * call; the outcome is handled on OkHttp's callback thread, which frees the slot and calls
     * dispatch.
     */
    class SmallFileUploadTask implements Runnable {
        private File file;
        private String dirId;
        private Call call = null;

        public SmallFileUploadTask(NamedFile namedFile) {
            this.file = namedFile.file;
            // dirId comes from the name field, because enqueue stores the directory id there.
            this.dirId = namedFile.name;
        }

        @Override
        public void run() {
            // When the global cancel flag is set, the task returns without sending and without
            // touching any list.
            if (StorageConfig.cancelled)
                return;
            // When the size check fails, the file is skipped: a progress event with -1 is posted,
            // the slot, cancel record and queue key are cleared, and the next file is dispatched.
            if (!StorageConfig.isBeforeDeadline(file.length())) {
                Log.e("aaa", "小文件  网盘空间不足  跳过");
                uploadingPaths.remove(file);
                removeCancel(file.getAbsolutePath(), dirId);
                EventMessage event = new EventMessage();
                event.what = 435;
                event.obj = file.getAbsolutePath();
                event.extra = dirId;
                event.arg1 = -1;
                UploadAdapter.updateProgress(event);
                NavigationHelper.openPlayer(event);
                removeCancel(file.getAbsolutePath(), dirId);
                String key = file.getAbsolutePath() + dirId;
                queuedKeys.remove(key);
                dispatch();
                return;
            }
            // Marks the file as started in the tracker, updating an existing row rather than
            // adding a second one.
            AlbumTask albumTask = new AlbumTask(dirId, file.getPath(), 0, 1, "");
            if (tracker.queryAlbumTask(albumTask) != null) {
                tracker.updateAlbumProgress(albumTask);
            } else {
                tracker.insertAlbumTask(albumTask);
            }

            // All metadata, including the MD5 and times in seconds (lastModified / 1000), is sent
            // as query parameters; the POST body carries only the file part.
            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.diskUploadFilePath);
            request.addParam("token", LoginManager.getToken());
            request.addParam("dirId", dirId);
            String MD5 = FileNameUtil.getFileMd5(file.getAbsolutePath());
            request.addParam("MD5", MD5);
            request.addParam("size", file.length());
            request.addParam("name", file.getName());
            request.addParam("mediaType", MediaUtils.mimeType(file));
            request.addParam("createTime", file.lastModified() / 1000);
            request.addParam("lastModifyTime", file.lastModified() / 1000);
            // The form part is named by media type: "image", then "video", otherwise "file".
            String partName = "file";
            if (MediaUtils.isImageFile(file.getAbsolutePath())) {
                partName = "image";
            } else if (MediaUtils.isVideoFile(file.getAbsolutePath())) {
                partName = "video";
            }
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(partName, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .build();

            String url = request.buildUrl() + "?" + request.buildFormBody();

            Request okRequest = new Request.Builder()
                    .url(url)
                    .post(new ProgressRequestBody(requestBody, file, new FileTransferListener() {
                        @Override
                        public void onStart(File file, StorageConfig.ClearType operation) {
                        }

                        @Override
                        public void onProgress(File file, StorageConfig.ClearType operation, int progress) {
                            Log.d("aaa", "ProgressActivity 进度：" + progress + " 上传文件: " + file.getName());
                            //取消任务
                            if (isCancelled(file.getAbsolutePath(), dirId) && call != null) {
                                Log.e("aaa", "取消上传  ");
                                call.cancel();
                                AlbumTask albumTask = new AlbumTask(dirId, file.getPath(), 0, 2, "");
                                if (tracker.queryAlbumTask(albumTask) != null) {
                                    tracker.deleteAlbumTask(albumTask);
                                }
                                uploadingPaths.remove(file);
                                removeCancel(file.getAbsolutePath(), dirId);
                            }

                            // The progress event is still posted after a cancel, carrying the last
                            // reported value.
                            EventMessage event = new EventMessage();
                            event.what = 435;
                            event.obj = file.getAbsolutePath();
                            event.extra = dirId;
                            event.arg1 = progress;
                            UploadAdapter.updateProgress(event);
                            NavigationHelper.openPlayer(event);
                        }

                        @Override
                        public void onComplete(File file, StorageConfig.ClearType operation) {
                        }

                        @Override
                        public void onCancel(StorageConfig.ClearType operation) {
                        }
                    }))
                    .build();
            try {
                // newCall and enqueue return at once; the request runs on OkHttp's own threads, so
                // this pool thread is free again right after run returns.
                call = HttpTransport.getInstance().httpClient.newCall(okRequest);
                call.enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            String res = response.body().string();
                            String result = new JSONObject(res).getString("result");
                            // The server's result field decides the outcome. "ok" and "101500004"
                            // both store state 2; queuedKeys is not cleared on these paths, so
                            // later enqueue calls for the same path and dirId are ignored.
                            if (result.contentEquals("ok")) {
                                Logger.logErrorTagged("aaa", "上传普通文件成功a" + "   ");
                                AlbumTask albumTask = new AlbumTask(dirId, file.getPath(), 0, 2, "");
                                if (tracker.queryAlbumTask(albumTask) != null) {
                                    tracker.updateAlbumProgress(albumTask);
                                } else {
                                    tracker.insertAlbumTask(albumTask);
                                }
                            } else if (result.contentEquals("101500004")) {
                                Log.e("aaa", "文件已经存在x");
                                AlbumTask albumTask = new AlbumTask(dirId, file.getPath(), 0, 2, "");
                                if (tracker.queryAlbumTask(albumTask) != null) {
                                    tracker.updateAlbumProgress(albumTask);
                                } else {
                                    tracker.insertAlbumTask(albumTask);
                                }
                            } else if (result.contentEquals("101500000")) {
                                Logger.logErrorTagged("aaa", "上传普通文件失败0" + "   ." + res);
                                StorageConfig.setActive(true);
                                StorageConfig.updateDeadline(file.length());
                                NavigationHelper.openPlayer(new EventMessage(427));
                                AlbumTask albumTask = new AlbumTask(dirId, file.getPath(), 0, 2, "");
                                if (tracker.queryAlbumTask(albumTask) != null) {
                                    tracker.deleteAlbumTask(albumTask);
                                }
                                uploadingPaths.remove(file);
                                removeCancel(file.getAbsolutePath(), dirId);
                            } else {
                                Logger.logErrorTagged("aaa", "上传普通文件失败1" + "   ." + res);
                            }
                        } catch (Exception e) {
                            Logger.logErrorTagged("aaa", "上传普通文件失败2" + e.toString());
                        } finally {
                            // Runs for every response, parsed or not, so the slot is always freed
                            // and the queue moves on. The lock keeps this in step with enqueue and
                            // dispatch.
                            synchronized (UploadManager.this) {
                                uploadingPaths.remove(file);
                                dispatch();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("aaa", "onFailure   aaa  " + e.toString());
                        AlbumTask albumTask = new AlbumTask(dirId, file.getPath(), 0, 2, "");//不管对不对，都删除
                        if (tracker.queryAlbumTask(albumTask) != null) {
                            tracker.deleteAlbumTask(albumTask);
                        }
                        synchronized (UploadManager.this) {
                            uploadingPaths.remove(file);
                            removeCancel(file.getAbsolutePath(), dirId);
                            queuedKeys.remove(file.getAbsolutePath() + dirId);
                            dispatch();
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hands one large file to FileUploader and reacts to its callbacks; the slot is freed in
     * onStart and in onError.
     */
    class LargeFileUploadTask implements Runnable {
        private File file;
        private String dirId;

        public LargeFileUploadTask(NamedFile namedFile) {
            this.file = namedFile.file;
            this.dirId = namedFile.name;
        }

        @Override
        public void run() {
            // Same early return on the global cancel flag as the small task.
            if (StorageConfig.cancelled)
                return;
            // Skip branch for a failed size check, like the small task's, but it frees the large
            // slot instead.
            if (!StorageConfig.isBeforeDeadline(file.length())) {
                Log.e("aaa", "大文件  网盘空间不足  跳过");
                EventMessage event = new EventMessage();
                event.what = 435;
                event.obj = file.getAbsolutePath();
                event.extra = dirId;
                event.arg1 = -1;
                UploadAdapter.updateProgress(event);
                NavigationHelper.openPlayer(event);
                uploadingBigPaths.remove(file);
                removeCancel(file.getAbsolutePath(), dirId);
                String key = file.getAbsolutePath() + dirId;
                queuedKeys.remove(key);
                dispatch();
                return;
            }
            AlbumTask albumTask = new AlbumTask(dirId, file.getPath(), 0, 1, "");
            if (tracker.queryAlbumTask(albumTask) != null) {
                tracker.updateAlbumProgress(albumTask);
            } else {
                tracker.insertAlbumTask(albumTask);
            }
            Log.e("aaa", "上传大文件=======================================  D run   " + file.getName());

            // A -1 progress event is posted before the chunked upload starts, so listeners see the
            // file before any real progress arrives.
            EventMessage event = new EventMessage();
            event.what = 435;
            event.obj = file.getAbsolutePath();
            event.extra = dirId;
            event.arg1 = -1;
            UploadAdapter.updateProgress(event);
            NavigationHelper.openPlayer(event);
            FileUploader uploader = new FileUploader();
            uploader.startUpload(file, dirId, new FileTaskCallback() {
                @Override
                public void onStart(StorageConfig.ClearType operation, int result) {
                    if (result == 6) {
                        Logger.logErrorTagged("aaa", "上传大文件成功" + "   ");
                        AlbumTask albumTask = new AlbumTask(dirId, file.getPath(), 0, 2, "");
                        if (tracker.queryAlbumTask(albumTask) != null) {
                            tracker.updateAlbumProgress(albumTask);
                        } else {
                            tracker.insertAlbumTask(albumTask);
                        }
                    }
                    if (result == 7) {
                        AlbumTask albumTask = new AlbumTask(dirId, file.getPath(), 0, 2,"");//不管对不对，都删除
                        if (tracker.queryAlbumTask(albumTask) != null) {
                            tracker.deleteAlbumTask(albumTask);
                        }
                        // Removing the file here and again below is harmless, since removing a
                        // missing element from an ArrayList does nothing.
                        uploadingBigPaths.remove(file);
                        Log.e("aaa", "分片上传  取消 " + "==================== " + "回调到上层   ");
                    }
                    if(result == 8){
                        Log.e("aaa", "网盘没有容量了================     ");
                        StorageConfig.updateDeadline(file.length());
                    }
                    Log.e("aaa", "上传大文件=======================================  E " + " 上传完成大文件 ====>>  " + file.getName());
                    uploadingBigPaths.remove(file);
                    removeCancel(file.getAbsolutePath(), dirId);
                    dispatch();
                }

                @Override
                public void onProgress(File file, StorageConfig.ClearType operation, int progress) {
                    Logger.logDebugTagged("aaa", "上传单个文件进度" + "   ######   " + "第三层 " + progress);
                    EventMessage event = new EventMessage();
                    event.what = 435;
                    // The parameter named file shadows the field, so the outer task's file is used
                    // to keep the event keyed by the queued path.
                    event.obj = LargeFileUploadTask.this.file.getAbsolutePath();
                    event.extra = dirId;
                    event.arg1 = progress;
                    UploadAdapter.updateProgress(event);
                    NavigationHelper.openPlayer(event);
                }

                @Override
                public void onComplete(File file, StorageConfig.ClearType operation) {
                    Logger.logDebugTagged("aaa", "上传单个分片成功" + "   ######   " + "第三层");
                }

                @Override
                public void onError(File file, StorageConfig.ClearType operation) {
                    Logger.logErrorTagged("aaa", "上传大文件失败" + "   ###### ");

                    EventMessage event = new EventMessage();
                    event.what = 435;
                    event.obj = LargeFileUploadTask.this.file.getAbsolutePath();
                    event.extra = dirId;
                    event.arg1 = -1;
                    UploadAdapter.updateProgress(event);
                    NavigationHelper.openPlayer(event);
                    uploadingBigPaths.remove(LargeFileUploadTask.this.file);
                    String key = LargeFileUploadTask.this.file.getAbsolutePath() + dirId;
                    queuedKeys.remove(key);
                    AlbumTask albumTask = new AlbumTask(dirId, LargeFileUploadTask.this.file.getPath(), 0, 2, "");
                    if (tracker.queryAlbumTask(albumTask) != null) {
                        tracker.deleteAlbumTask(albumTask);
                    }
                }
            });
        }
    }
}
