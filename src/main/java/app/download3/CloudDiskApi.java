/*
 * Talks to the cloud-disk service over HTTP: it uploads file chunks, lists a folder, reads quota
 * and settings, and downloads files either through the system download manager or by resuming into
 * the app cache. Each request is built as an HttpRequest and sent through the shared HttpTransport
 * singleton, whose OkHttp callbacks run off the calling thread, so results reach the caller
 * through callbacks rather than return values. A resumed download depends on the partial file
 * already in the cache: its length decides both whether any network work is needed and which byte
 * range is requested.
 */
package app.download3;

import account.LoginManager;
import android.util.Log;
import app.browser2.BrowserFragment2;
import app.http.HttpRequest;
import app.http.UrlConfig;
import app.media.MediaUtils;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import cydedex.storage.StorageConfig;
import app.util2.StorageUtils;
import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;
import file2.FileCompletionCallback;
import file2.FileTaskCallback;
import file2.StringCallback;
import okhttp3.Call;
import okhttp3.Response;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class CloudDiskApi {

    private static CloudDiskApi instance = new CloudDiskApi();

    public static CloudDiskApi getInstance() {
        return instance;
    }

    /**
     * Uploads chunkFile but reports against file, the whole file it belongs to, always tagged
     * ClearType.Split. The JSON reply's "result" string chooses the path: "ok" and 101500004 both
     * count as completion, 101500000 also updates storage state and posts an event, and any other
     * code or a transport failure goes to onError.
     */
    public void uploadChunk(HttpRequest request, final File file, File chunkFile, final FileTaskCallback callback) {
        HttpTransport.getInstance().uploadFile(request, chunkFile, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String jsonResponse = response.body().string();
                    JSONObject json = new JSONObject(jsonResponse);
                    String code = json.getString("result");
                    if (code.contentEquals("ok")) {
                        callback.onComplete(file, StorageConfig.ClearType.Split);
                    } else {
                        if (code.contentEquals("101500004")) {
                            // 文件以及上传过了
                            Logger.logDebugTagged("aaa", "文件以及上传过了  ");
                            callback.onComplete(file, StorageConfig.ClearType.Split);
                        } else if (code.contentEquals("101500000")) {
                            // The deadline moves by the whole file's length, not the chunk's,
                            // before the error is reported and event 427 is posted.
                            StorageConfig.setActive(true);
                            StorageConfig.updateDeadline(file.length());
                            callback.onError(file, StorageConfig.ClearType.Split);
                            NavigationHelper.openPlayer(new EventMessage(427));
                        } else {
                            Log.e("aaa", "上传失败  uploadSplit   " + jsonResponse);
                            callback.onError(file, StorageConfig.ClearType.Split);
                        }
                    }
                } catch (Exception e) {
                    // A missing body, malformed JSON or a missing "result" key all land here and
                    // count as a failed chunk.
                    callback.onError(file, StorageConfig.ClearType.Split);
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("aaa", "上传分片文件失败   #####   第一层");
                callback.onError(file, StorageConfig.ClearType.Split);
            }
        });
    }




    /**
     * Always asks for page 0 with pageSize 10 and hands the raw body to the callback unparsed; a
     * body read error or transport failure arrives as onError with the exception's text.
     */
    public void listFiles(String dirId, final StringCallback callback) {
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.folderPath);

        request.addParam("dirId", dirId);
        request.addParam("page", 0);
        request.addParam("pageSize", 10);

        HttpTransport.getInstance().getAsync(request, new okhttp3.Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String jsonResponse = response.body().string();
                    callback.onResult(jsonResponse);
                } catch (Exception e) {
                    callback.onError(e.toString());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.toString());
            }
        });

    }


    /**
     * The file is fetched by Android's DownloadManager, not here: the token and source url go into
     * a download-endpoint request, and its URL with the form body appended after '?' is queued
     * under name. Unlike enqueueDownloads, no name parameter is sent.
     */
    public void startDownload(String url, String name) {
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.diskDownloadFilePath);

        request.addParam("token", LoginManager.getToken());
        request.addParam("url", url);

        url = request.buildUrl() + "?" + request.buildFormBody();

        DownloadManagerHelper.getInstance().enqueueDownload(url, name);
    }


    /**
     * requestAsync builds the URL from buildUrl alone, so no query string is sent; the raw body
     * goes to the callback.
     */
    public void fetchUserQuota(final StringCallback callback) {

        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.vdrStoragePath);

        HttpTransport.getInstance().requestAsync(request, new okhttp3.Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String jsonResponse = response.body().string();
                    callback.onResult(jsonResponse);
                } catch (Exception e) {
                    callback.onError(e.toString());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.toString());
            }
        });
    }





    /**
     * cloudFileSizeDownload is the expected full size. If the cached file already has exactly that
     * length, it is copied to the gallery and completed without a request. Otherwise its current
     * length N is the resume point: the request carries Range: bytes=N- and bytes are written from
     * offset N, so a 4,000,000-byte partial file receives bytes from 4,000,000 onward. Finished
     * files go to the gallery as an image or, for any other type, a video.
     */
    public void resumeDownload(String url, String name, final long cloudFileSizeDownload, final FileCompletionCallback completionCallback) {
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.diskDownloadFilePath);

        request.addParam("token", LoginManager.getToken());
        request.addParam("url", url);
        request.addParam("name", name);


        final String parentPath = CydedexApp.getAppContext().getApplicationContext().getCacheDir().getAbsolutePath();

        final File target = new File(parentPath, name);

        // A name such as "../x" resolves beside the cache folder rather than inside it, so the
        // caller gets onError and nothing is created.
        if (!isInsideDirectory(new File(parentPath), target)) {
            Log.e("aaa", "文件名无效   " + name);
            completionCallback.onError();
            return;
        }

        // A failed createNewFile is only logged; File.length() reads 0 for a missing file, so the
        // download then starts at byte 0.
        if (!target.exists()) {
            try {
                target.createNewFile();
            } catch (IOException e) {
                Log.e("aaa", "文件创建失败   " + e.toString());
            }

        } else {
            if(cloudFileSizeDownload == target.length()){
                if(MediaUtils.isImageFile(target.getAbsolutePath())){
                    Log.e("aaa", "copyPic  ");
                    StorageUtils.saveImageToGallery(target.getAbsolutePath());
                }else {
                    Log.e("aaa", "copyVideo  ");
                    StorageUtils.saveVideoToGallery(target.getAbsolutePath());
                }
                completionCallback.onComplete(target);
                Log.e("aaa", "分享文件已经下载了   " + target.getAbsolutePath());
                return;
            }

        }

        // This value is both the Range start and the seek offset below; the two must match or
        // bytes land at the wrong place.
        final long alreadyDownloadFileSize = target.length();

        Log.e("aaa", "已经下载的文件长度   " + alreadyDownloadFileSize);

        HttpTransport.getInstance().downloadRange(request, alreadyDownloadFileSize, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                InputStream inputStream = null;
                // Mode "rw" opens the existing partial file without truncating it, which the seek
                // depends on.
                final RandomAccessFile outputStream = new RandomAccessFile(target, "rw");

                try {
                    outputStream.seek(alreadyDownloadFileSize);
                    inputStream = response.body().byteStream();
                    byte[] buffer = new byte[10 * 1024 * 1024];
                    int length;
                    while ((length = inputStream.read(buffer)) > 0) {
                        // When StorageConfig.running is true the method returns with the bytes so
                        // far kept and no callback fired; the finally block still closes the
                        // streams and response, and the same check guards the gallery copy.
                        if(StorageConfig.running){
                            Log.e("aaa", "用户取消分享---取消下载");
                            return;
                        }
                        outputStream.write(buffer, 0, length);
                    }
                    if(MediaUtils.isImageFile(target.getAbsolutePath())){
                        Log.e("aaa", "copyPic  ");
                        if(StorageConfig.running) return;
                        StorageUtils.saveImageToGallery(target.getAbsolutePath());
                    }else {
                        if(StorageConfig.running) return;
                        Log.e("aaa", "copyVideo  ");
                        StorageUtils.saveVideoToGallery(target.getAbsolutePath());
                    }
                    completionCallback.onComplete(target);

                } catch (Exception e) {
                    // The partial file stays on disk after a failure, so a later call resumes from
                    // its length.
                    Log.e("aaa", "下载异常 c   " + e.toString());
                    completionCallback.onError();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    outputStream.close();
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                completionCallback.onError();
            }
        });
    }


    /**
     * True only when file's canonical path lies strictly below baseDir's. Appending the separator
     * keeps a sibling such as /cache2/x from passing as inside /cache, and rejects the base path
     * itself; if canonicalisation fails, the file counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same flow as fetchUserQuota, aimed at the settings path.
     */
    public void fetchDiskCapacity(final StringCallback callback) {
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.settingPath);

        HttpTransport.getInstance().requestAsync(request, new okhttp3.Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String jsonResponse = response.body().string();
                    callback.onResult(jsonResponse);
                } catch (Exception e) {
                    callback.onError(e.toString());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.toString());
            }
        });
    }

    /**
     * Each item gets its own request carrying token, url and name and is queued in list order; an
     * empty list queues nothing and the returned download ids are dropped.
     */
    public void enqueueDownloads(ArrayList<BrowserFragment2.DownloadItem> downloadUrls) {

        for (BrowserFragment2.DownloadItem downloadUrl : downloadUrls) {

            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.diskDownloadFilePath);

            request.addParam("token", LoginManager.getToken());
            request.addParam("url", downloadUrl.url);
            request.addParam("name", downloadUrl.name);
            String url = request.buildUrl() + "?" + request.buildFormBody();
            DownloadManagerHelper.getInstance().enqueueDownload(url, downloadUrl.name);

        }
    }
}
