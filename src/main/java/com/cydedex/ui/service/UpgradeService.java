/*
 * Downloads an app update in a started service and drives notification 16 through it: 0% on start,
 * throttled percent updates while loading, then an install or failure notice. The download
 * listener turns byte counts into percents and hands them to progressHandler, which rebuilds the
 * notification. A finished file is offered for install only when its package name and signing
 * certificates match the running app. For forced upgrades the same events go to
 * MainActivity.upgradeHandler as message 1 (percent), 2 (failure) or 3 (install URI), and the
 * service stops itself once the result is in.
 */
package com.cydedex.ui.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.content.FileProvider;

import com.cydedex.AppVersionInfo;
import com.cydedex.AppResources;
import com.cydedex.ui.MainActivity;

import java.io.File;
import java.util.Arrays;

import app.http.ErrorCodes;
import app.http.FileDownloader;

import app.util2.AppUtils;
import app.util2.StorageUtils;

/**
 * 升级服务
 */

@SuppressLint("NewApi")
public class UpgradeService extends Service {

    /** 最近一次处理的下载消息类型 **/
    public static int downloadState = 1;

    private NotificationManager notificationManager = null;
    /**
     * Read from the start intent; kept from an earlier start when the extra is absent.
     */
    private boolean forceUpgrade = false;
    /**
     * Last percent sent, used by onProgress to skip small steps.
     */
    private int lastProgress = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued progress messages so a late percent update cannot overwrite the final
        // notification; the delayed install notice uses its own Handler and still fires.
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppUtils.startForegroundNotification(this);

        // A null intent skips everything: no notification and no download.
        if (intent != null) {
            if (intent.hasExtra("is_force_upgrade_app")) {
                forceUpgrade = intent.getBooleanExtra("is_force_upgrade_app",
                        false);
            }
            // 设置下载 Notification
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(AppResources.drawable.ic_statusbar)
                    .setTicker(getString(AppResources.string.txt_download_begin))
                    .setContentTitle(getString(AppResources.string.app_name))
                    .setContentText(getString(AppResources.string.txt_download_downloading) + " 0%")
                    .setContentIntent(null);
            // Every notification this service posts uses id 16, so each one replaces the last.
            notificationManager.notify(16, builder.build());

            // 仅在外部存储可用时下载
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // The file name depends on the online version name. If storage is not mounted, nothing is
                // downloaded and the notification stays at 0%.
                AppVersionInfo.mLocalSavePath = StorageUtils.getDirPath("/evdavel/download/") +
                        getString(AppResources.string.app_name) + "_" + AppVersionInfo.mOnlineVersionName + ".apk";
                FileDownloader.download(AppVersionInfo.mOnlineDownloadUrl, AppVersionInfo.mLocalSavePath, downloadListener);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 校验安装包与当前应用包名及签名一致
     */
    private boolean hasSameSigner(File file) {
        // Any exception counts as a mismatch. The archive must name this app's package and carry
        // at least one signature, and its signature array must equal the installed one element by
        // element, in order.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 下载进度监听
     */
    FileDownloader.ProgressListener downloadListener = new FileDownloader.ProgressListener() {

        @Override
        public void onProgress(long total, long progress) {
            // Percent is progress * 100 / total in long arithmetic, truncated; a total of 0 or
            // less reports 0. Example: 3,500,000 of 10,000,000 bytes gives 35.
            int i = 0;
            if (0 < total) {
                i = (int) (progress * 100 / total);
            }
            // A message goes out only when the percent rose by at least 2 or went down, as on a
            // restarted download. With lastProgress at 10, 11 is skipped and 12 is sent; a first 0
            // is never sent, since the notification already shows 0%.
            if ((i - lastProgress) >= 2 || (i - lastProgress) < 0) {
                lastProgress = i;
                Message message = progressHandler.obtainMessage();
                message.what = 0;
                message.arg1 = i;
                progressHandler.sendMessage(message);

                // Forced upgrades mirror the same throttled percent to MainActivity as message 1,
                // when its handler is set.
                if (forceUpgrade) {
                    Handler handler = MainActivity.upgradeHandler;
                    if (handler != null) {
                        message = handler.obtainMessage();
                        message.what = 1;
                        message.arg1 = i;
                        handler.sendMessage(message);
                    }
                }

            }
        }

        @Override
        public void onDownloadResult(int code, final File file) {
            // Install is offered only for a success code, a non-null file and a matching signer;
            // anything else takes the failure branch.
            if (ErrorCodes.isSuccess(code) && file != null && hasSameSigner(file)) {
                Intent msgIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    uri = Uri.fromFile(file);
                } else {
                    msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    msgIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(UpgradeService.this, "com.evdavel.provider", file);
                }
                msgIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                PendingIntent pi = PendingIntent.getActivity(UpgradeService.this, 0, msgIntent, 0);
                final Notification.Builder builder = new Notification.Builder(
                        UpgradeService.this);
                builder.setSmallIcon(AppResources.drawable.ic_statusbar)
                        .setTicker(getString(AppResources.string.txt_download_begin))
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentTitle(getString(AppResources.string.app_name))
                        .setContentText(getString(AppResources.string.txt_download_complete_manual_install))
                        .setContentIntent(pi);
                // The install notice is posted a second later on this new Handler, after stopSelf
                // has already run; creating it needs a Looper on the calling thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Notification notification = builder.build();
                        notificationManager.notify(16, notification);
                    }
                }, 1000);

                if (forceUpgrade) {
                    Handler upgradeHandler = MainActivity.upgradeHandler;
                    if (upgradeHandler != null) {
                        Message msg = upgradeHandler.obtainMessage();
                        msg.what = 3;
                        // Message 3 carries the same install URI in obj.
                        msg.obj = uri;
                        upgradeHandler.sendMessage(msg);
                    }
                }

            } else {
                // 设置下载 Notification
                Notification.Builder builder = new Notification.Builder(UpgradeService.this);
                // Failure replaces notification 16 with a failed notice and no tap action; message
                // 2 to MainActivity carries no data.
                builder.setSmallIcon(AppResources.drawable.ic_logo)
                        .setTicker(getString(AppResources.string.txt_download_begin))
                        .setContentTitle(getString(AppResources.string.app_name))
                        .setContentText(getString(AppResources.string.txt_download_failed))
                        .setContentIntent(null);
                Notification notification = builder.build();
                notificationManager.notify(16, notification);

                if (forceUpgrade) {
                    Handler handler = MainActivity.upgradeHandler;
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                }
            }
            // The download is over either way: the service ends, and its foreground notice with
            // it; the result notification (id 16) stays.
            stopSelf();
        }
    };

    /**
     * Created when the service is built, so its messages run on the main thread, where
     * notification 16 is rebuilt.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Stores each handled message type in the static downloadState before acting; messages
            // 1 and -1 change nothing but that field.
            downloadState = msg.what;
            switch (msg.what) {
                case 0:
                    // 设置下载 Notification
                    Notification.Builder builder = new Notification.Builder(
                            UpgradeService.this);
                    builder.setSmallIcon(AppResources.drawable.ic_logo)
                            .setTicker(getString(AppResources.string.txt_download_begin))
                            .setContentTitle(getString(AppResources.string.app_name))
                            .setContentText(
                                    getString(AppResources.string.txt_download_downloading) + " " + msg.arg1 + "%")
                            .setContentIntent(null);
                    Notification notification = builder.build();
                    notificationManager.notify(16, notification);
                    break;
                case 1:
                case -1:
                    break;
            }
        }
    };
}
