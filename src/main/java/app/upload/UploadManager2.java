package app.upload;

import file2.StringCallback;
import file2.StringFileListener;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import app.download3.CloudDiskApi;

import backup.AlbumTask;
import backup.BackupDatabaseHelper;

import cydedex.storage.StorageConfig;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Singleton that loads storage settings from the cloud disk and checks local folder records. It
 * also resumes unfinished uploads through UploadQueue and starts the automatic backup through
 * BackupUploader.
 */
public class UploadManager2 {
    private static UploadManager2 instance = new UploadManager2();
    private BackupDatabaseHelper fileStore = new BackupDatabaseHelper(CydedexApp.getAppContext());

    /**
     * Listener for the automatic backup. Only onAllFinished does anything, logging by ClearType.
     */
    private StringFileListener uploadCallback = new StringFileListener() {
        @Override
        public void onProgress(File file, StorageConfig.ClearType type, int current) {
        }

        @Override
        public void onStart(String folderId, File file, StorageConfig.ClearType type) {
        }

        @Override
        public void onError(File file, StorageConfig.ClearType type) {
        }

        @Override
        public void onComplete(String folderId, StorageConfig.ClearType type) {
            switch (type) {
                case Common:
                    Logger.logDebugTagged("aaa", "上传全部普通文件   ########   第三层");
                    break;
                case Bulk:
                    Logger.logDebugTagged("aaa", "上传全部大文件    ########   第五层");

                    break;
                case All:
                    Logger.logDebugTagged("aaa",
                            "上传全部文件      ########   第六层");

                    break;
            }
        }
    };

    public static UploadManager2 getInstance() {
        return instance;
    }

    public void refreshStorageInfo() {
        CloudDiskApi.getInstance().fetchUserQuota(new StringCallback() {
            @Override
            public void onResult(String response) {
                // On any parse error the previous maxSize and minSize are kept.
                try {
                    JSONObject json = new JSONObject(response);
                    json = json.getJSONObject("data");
                    StorageConfig.maxSize = json.getLong("size");
                    StorageConfig.minSize = json.getLong("usable");
                    Log.e("aaa", "------ 刷新状态   " + StorageConfig.maxSize);
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    public void fetchUploadInfo() {
        CloudDiskApi.getInstance().fetchDiskCapacity(
                new StringCallback() {
                    @Override
                    public void onResult(String response) {
                        JSONObject json;
                        try {
                            Log.e("aaa", "------------------------  001");
                            json = new JSONObject(response);
                            json = json.getJSONObject("data");
                            // All three keys must parse. A missing one throws before
                            // fetchStorageInfo, so nothing further runs.
                            StorageConfig.retryCount = json.getInt("auto_save");
                            StorageConfig.debugEnabled = json.getBoolean("back_up");
                            StorageConfig.trimming = json.getBoolean("only_wifi");
                            fetchStorageInfo();
                        } catch (Exception e) {
                            Log.e("aaa", "------------------------  002");

                        }
                    }

                    @Override
                    public void onError(String error) {
                        Logger.logDebugTagged("aaa", "获取文件夹状态   ---  getUploadInfo  error");
                    }
                }
        );
    }

    public void autoBackup(boolean isStop) {
        // The default is true and nothing in this class sets it back once checkPermissions clears
        // it, so backup stays off after a denial.
        if (permissionGranted) {
            BackupUploader.getInstance().startBackup(isStop, StorageConfig.cacheRoot, uploadCallback);
        }
    }

    boolean permissionGranted = true;

    public void checkPermissions(Context context) {
        // From API 33 both READ_MEDIA_IMAGES and READ_MEDIA_VIDEO are needed; below that,
        // WRITE_EXTERNAL_STORAGE. The result only gates autoBackup, so the settings fetch and the
        // folder check run either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            boolean image = EasyPermissions.hasPermissions(context,
                    "android.permission.READ_MEDIA_IMAGES");
            boolean video = EasyPermissions.hasPermissions(context,
                    "android.permission.READ_MEDIA_VIDEO");
            if (!(image && video)) {
                permissionGranted = false;
            }
        } else {
            if (!EasyPermissions.hasPermissions(context,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                permissionGranted = false;
            }
        }
        Log.e("aaa", "------------------------  000");
        fetchUploadInfo();
        checkFolders();
    }

    public void fetchStorageInfo() {
        CloudDiskApi.getInstance().fetchUserQuota(
                new StringCallback() {
                    @Override
                    public void onResult(String response) {
                        Log.e("aaa", "------------------------  003  " + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            json = json.getJSONObject("data");
                            // A missing cloud_gallery throws before any StorageConfig field is
                            // set.
                            JSONObject rootInfo = json.getJSONObject("cloud_gallery");

                            // When both IDs are present, camera_roll_id is read last and wins.
                            if (json.has("backup_id")) {
                                StorageConfig.cacheRoot = json.getString("backup_id");
                            }
                            if (json.has("camera_roll_id")) {
                                StorageConfig.cacheRoot = json.getString("camera_roll_id");
                            }
                            // If any of these keys is missing, fields set above keep their new
                            // values while the rest and autoBackup are skipped.
                            StorageConfig.continueName = rootInfo.getString("Screenshots");
                            StorageConfig.splitName = rootInfo.getString("Flashbacks");
                            StorageConfig.userId = rootInfo.getString("VideoClips");
                            StorageConfig.token = rootInfo.getString("MemoryVideos");
                            StorageConfig.maxSize = json.getLong("size");
                            StorageConfig.minSize = json.getLong("usable");
                            // isStop true reaches updateStopState, which sets StorageConfig.paused
                            // to false.
                            autoBackup(true);
                        } catch (Exception e) {
                            Log.e("aaa", "获取文件夹ID   ---  getStorageInfo  异常   " + e.toString());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Logger.logDebugTagged("aaa", "自动备份   ---  001  error  "+ error);
                    }
                }
        );
    }

    public void checkFolders() {
        ArrayList<String> folders = fileStore.listAlbumFolders();
        for (String folder : folders) {
            // Each folder is queried asynchronously, and the loop does not wait for replies.
            CloudDiskApi.getInstance().listFiles(folder, new StringCallback() {
                @Override
                public void onResult(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String code = json.getString("result");

                        // A result of "10002", or reply text containing "Folder does not exists",
                        // drops the local folder record. A reply without a "result" key throws
                        // first, so the text check never runs for it.
                        if (code.contentEquals("10002")) {
                            fileStore.deleteAlbumFolder(folder);
                            return;
                        }

                        if (response.contains("Folder does not exists")) {
                            fileStore.deleteAlbumFolder(folder);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onError(String error) {
                    Log.e("aaa", "查询文件夹信息错误   " + error);
                }
            });
        }

        // new Handler() binds to the calling thread's Looper, so checkFolders must run on a thread
        // that has one. uploadUnfinished runs 6 s later whether or not the folder queries have
        // answered.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadUnfinished();
            }
        }, 6000);
    }

    private void uploadUnfinished() {
        ArrayList<AlbumTask> smallFiles = fileStore.listUnfinishedTasks();
        for (Object object : smallFiles) {
            Log.e("aaa", "未上传的文件   " + object.toString());
        }

        // Every unfinished record is resubmitted, and the listener only logs.
        UploadQueue.getInstance().start(smallFiles, fileStore, new StringFileListener() {
            @Override
            public void onStart(String folderId, File file, StorageConfig.ClearType type) {
                Log.e("aaa", "文件上传成功   " + file.getAbsolutePath());
            }

            @Override
            public void onProgress(File file, StorageConfig.ClearType type, int current) {
            }

            @Override
            public void onError(File file, StorageConfig.ClearType type) {
                Log.e("aaa", "文件上传失败   1  " + file.getAbsolutePath());
            }

            @Override
            public void onComplete(String folderId, StorageConfig.ClearType type) {
                Log.e("aaa", "文件上传完成   ");
            }
        });
    }
}
