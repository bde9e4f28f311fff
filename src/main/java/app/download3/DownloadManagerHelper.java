/*
 * Wraps Android's DownloadManager service to queue downloads into the public Downloads folder,
 * with a notification that stays after completion.
 */
package app.download3;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.cydedex.CydedexApp;

public class DownloadManagerHelper {

    /**
     * Built when the class loads, so the application context must already be available at the
     * first getInstance call.
     */
    private static DownloadManagerHelper instance = new DownloadManagerHelper();


    public static DownloadManagerHelper getInstance() {
        return instance;
    }

    private DownloadManager downloadManager;

    public DownloadManagerHelper() {
        downloadManager = (DownloadManager) CydedexApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }


    /**
     * Returns the system's id for the queued download; the file is saved under fileName in the
     * public Downloads directory.
     */
    public long enqueueDownload(String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setDescription("Download File");
        request.setAllowedOverRoaming(true);
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        return downloadManager.enqueue(request);
    }


}
