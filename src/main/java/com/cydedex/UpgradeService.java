/*
 * Downloads the newer APK described by AppVersionInfo when started and shows its progress in a
 * status-bar notification. When the download finishes, the file is offered for install only if its
 * signing certificates equal those of the installed app. onProcess works out a percentage and
 * posts it to mUpgradeHandler, which redraws the notification and records mDownloadState. It posts
 * the same percentage to MainActivity.upgradeHandler when that handler is set. onResult checks the
 * file, replaces the notification with an install or failure message, and tells MainActivity with
 * message code 3 or 2.
 */
package com.cydedex;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cydedex.net.LoadRequest;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.FileUtils;
import com.cydedex.ui.MainActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@SuppressLint("NewApi")
public class UpgradeService extends Service
{
    public static final int DOWNLOAD_FAILED     = -1;
    public static final int DOWNLOAD_DOWNLOADING= 0;
    public static final int DOWNLOAD_COMPLETE   = 1;
    /**
     * Static so other classes can read it; starts at DOWNLOAD_COMPLETE and is overwritten with
     * each message's what in mUpgradeHandler.
     */
    public static int mDownloadState = DOWNLOAD_COMPLETE;
    
    private NotificationManager mUpgradeNotificationManager = null;
    /**
     * Progress, install and failure notifications share this id, so each one replaces the last.
     */
    private static final int NOTIFY_ID_DOWNLOAD = 16;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With a null intent nothing is shown or downloaded.
        if (intent != null)
        {
            // 获取NotificationManager实例
            mUpgradeNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.ic_statusbar).setTicker(getString(R.string.txt_download_begin))
            .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.txt_download_downloading) + " 0%").setContentIntent(null);
            // The 0% notification is posted before the storage check, so it appears even when no
            // download gets queued.
            mUpgradeNotificationManager.notify(NOTIFY_ID_DOWNLOAD, builder.build());
            // 下载Apk临时保存路径
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                // For an app name "X" and online version "2.1", the file becomes the download
                // folder path followed by "X_2.1.apk".
                AppVersionInfo.mLocalSavePath = FileUtils.getPath("/evdavel/download/") + getString(R.string.app_name)
                        + "_" + AppVersionInfo.mOnlineVersionName + ".apk";
                LoadRequest.AddProcessDownloadTask(AppVersionInfo.mOnlineDownloadUrl, AppVersionInfo.mLocalSavePath, mOnDownloadFileListener);
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {    
        return super.onUnbind(intent);
    }

    /**
     * Compares the two signature arrays as sets, so order and duplicates do not matter. Missing
     * package info, an empty signature list or any exception gives false, and the download is then
     * handled as failed.
     */
    private boolean hasSameSignatures(File apkFile)
    {
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || installedInfo.signatures == null || installedInfo.signatures.length == 0)
            {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    LoadRequest.OnProcessDownloadListener mOnDownloadFileListener = new LoadRequest.OnProcessDownloadListener()
    {
        @Override
        public void onResult(int resultCode, File newFile)
        {
            // Installing requires a success code, a non-null file and matching signatures
            // together; anything else takes the failure branch.
            if (NetUtil.IsSuccess(resultCode) && newFile != null && hasSameSignatures(newFile))
            {
                Uri versionUri = Uri.fromFile(newFile);
                // 安装
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(versionUri, "application/vnd.android.package-archive");
                PendingIntent pendingIntent = PendingIntent.getActivity(UpgradeService.this, 0, installIntent, 0);
                Notification.Builder builder = new Notification.Builder(UpgradeService.this);
                builder.setSmallIcon(R.drawable.ic_statusbar).setTicker(getString(R.string.txt_download_begin)).setDefaults(Notification.DEFAULT_SOUND).
                        setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.txt_download_complete_manual_install)).setContentIntent(pendingIntent);
                mUpgradeNotificationManager.notify(NOTIFY_ID_DOWNLOAD, builder.build());
                
                // The MainActivity handler is static and may be null, for example when that screen
                // is not running; message 3 carries the file Uri.
                Handler upgradeHandler = MainActivity.upgradeHandler;
                if (upgradeHandler != null)
                {
                    Message mainMessage = upgradeHandler.obtainMessage();
                    mainMessage.what = 3;
                    mainMessage.obj = versionUri;
                    upgradeHandler.sendMessage(mainMessage);
                }
            }
            else
            {
                Notification.Builder builder = new Notification.Builder(UpgradeService.this);
                builder.setSmallIcon(R.drawable.logo).setTicker(getString(R.string.txt_download_begin))
                .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.txt_download_failed)).setContentIntent(null);
                mUpgradeNotificationManager.notify(NOTIFY_ID_DOWNLOAD, builder.build());
                Handler upgradeHandler = MainActivity.upgradeHandler;
                if (upgradeHandler != null)
                {
                    Message mainMessage = upgradeHandler.obtainMessage();
                    // Message 2 tells MainActivity the download failed; it carries no data.
                    mainMessage.what = 2;
                    upgradeHandler.sendMessage(mainMessage);
                }
            }
        }

        @Override
        public void onProcess(long nTotalLength, long nLoadedLength)
        {
            // 利用Handler传递下载百分比进度，更新通知栏并通知MainActivity
            Message upgradeMessage = mUpgradeHandler.obtainMessage();
            upgradeMessage.what =  DOWNLOAD_DOWNLOADING;
            // The percentage is computed in long arithmetic before the int cast, for example 100 *
            // 512 / 2048 = 25; a total of 0 or less reports 0 and avoids dividing by zero.
            if (0L < nTotalLength)
            {
                upgradeMessage.arg1 = (int) (100 * nLoadedLength / nTotalLength);
            }
            else
            {
                upgradeMessage.arg1 = 0;
            }
            // Posting to mUpgradeHandler moves the notification update and the mDownloadState
            // write onto the handler's thread.
            mUpgradeHandler.sendMessage(upgradeMessage);
            
            Handler upgradeHandler = MainActivity.upgradeHandler;
            if (upgradeHandler != null)
            {
                Message mainMessage = upgradeHandler.obtainMessage();
                // Message 1 gives MainActivity the same percentage in arg1.
                mainMessage.what = 1;
                if (0L < nTotalLength)
                {
                    mainMessage.arg1 = (int) (100 * nLoadedLength / nTotalLength);
                }
                else
                {
                    mainMessage.arg1 = 0;
                }
                upgradeHandler.sendMessage(mainMessage);
            }
        }
    };


    // 监听服务信息处理
    @SuppressLint("HandlerLeak")
    private Handler mUpgradeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The state is recorded before the switch, so a message with any code updates it.
            mDownloadState = msg.what;
            switch (msg.what)
            {
                case DOWNLOAD_DOWNLOADING:
                    Notification.Builder builder = new Notification.Builder(UpgradeService.this);
                    builder.setSmallIcon(R.drawable.logo).setTicker(getString(R.string.txt_download_begin))
                    .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.txt_download_downloading) + " " + msg.arg1 + "%").setContentIntent(null);
                    // The progress notification is rebuilt on each message, reusing
                    // NOTIFY_ID_DOWNLOAD so it updates in place.
                    mUpgradeNotificationManager.notify(NOTIFY_ID_DOWNLOAD, builder.build());
                    break;
            }
        }
    };
}
