/*
 * Uploads one file to the cloud disk in chunks through a single worker thread. startUpload hashes
 * the file, requestUploadInfo asks the server for a file id, chunk count, chunk size and the
 * indices already stored, initChunks turns those into byte ranges, FileSplitter writes each range
 * to a temp file, and uploadNextChunk sends the temp files one after another, each finished chunk
 * triggering the next. All progress lives in instance fields of the shared instance, so starting a
 * second upload overwrites the first one's listener, file and chunk state. Results reach the
 * caller through listener.onStart with a numeric status from 0 to 6; the 101500000 server answer
 * instead opens the player and reports nothing.
 */
package app.upload;

import file2.FileTaskCallback;
import file2.ListCallback;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.cydedex.support.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import cydedex.storage.CacheEntry;
import cydedex.storage.StorageConfig;
import app.media.MediaUtils;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import account.LoginManager;
import app.http.HttpRequest;
import app.http.UrlConfig;
import app.download3.CloudDiskApi;
import app.download3.HttpTransport;

public class ChunkUploader {

    /**
     * One core and one maximum thread, so the hashing, info request, splitting and per-chunk tasks
     * are started strictly in submission order.
     */
    private ThreadPoolExecutor executor;
    /**
     * The executor queue holds 64 tasks; once it is full, DiscardOldestPolicy drops the oldest
     * waiting task to admit the new one.
     */
    private RejectedExecutionHandler rejectedHandler = new ThreadPoolExecutor.DiscardOldestPolicy();

    /**
     * Created eagerly; the constructor is still public, and any other instance gets its own
     * executor and state.
     */
    private static ChunkUploader instance = new ChunkUploader();

    public static ChunkUploader getInstance() {
        return instance;
    }

    public ChunkUploader() {
        executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(64), rejectedHandler);
    }

    /**
     * Upload state filled in by requestUploadInfo from the file and the server reply and read
     * later by the chunk tasks; fileId is sent with every chunk.
     */
    File file;
    private FileTaskCallback listener;
    String fileId;
    int chunkCount;
    long chunkSize;

    /**
     * Chunk indices the server reports as already stored, added as int values from the reply;
     * cleared and refilled on each info request.
     */
    ArrayList uploadedChunks = new ArrayList();
    /**
     * CacheEntry list produced by FileSplitter; uploadNextChunk removes entries from the front, so
     * it empties as the upload proceeds.
     */
    ArrayList pendingChunks;

    /**
     * Counts chunks that completed or were skipped as already stored; failed chunks do not count,
     * which is what turns the final status from 6 into 5.
     */
    int chunkIndex = 0;

    /**
     * Drives the upload as a chain: each call takes the head of pendingChunks and either skips it
     * or submits one ChunkUploadTask, whose completion or error callback calls this method again.
     * When the list runs dry the final status is 6 if chunkIndex reached chunkCount and 5
     * otherwise; for example, with chunkCount 4 and one failed chunk, chunkIndex ends at 3 and
     * status 5 is reported.
     */
    public void uploadNextChunk() {

        if (pendingChunks.isEmpty()) {
            if (chunkIndex < chunkCount) {
                listener.onStart(StorageConfig.ClearType.Split, 5);
            } else {
                listener.onStart(StorageConfig.ClearType.Split, 6);
            }
            return;
        }
        CacheEntry entry = (CacheEntry) pendingChunks.remove(0);
        // A chunk the server already has is counted as done and skipped by a direct recursive
        // call, without going through the executor.
        if (uploadedChunks.contains(entry.getVersion())) {
            Logger.logErrorTagged("aaa", "====>  分片 " + entry.getVersion() + "已经上传");
            chunkIndex++;
            uploadNextChunk();
            return;
        }

        executor.execute(new ChunkUploadTask(entry, new FileTaskCallback() {
            @Override
            public void onStart(StorageConfig.ClearType type, int status) {

            }

            @Override
            public void onProgress(File file, StorageConfig.ClearType type, int progress) {

            }

            @Override
            public void onComplete(File file, StorageConfig.ClearType type) {
                Logger.logDebugTagged("aaa", "上传分片文件成功   #####   第二层");
                chunkIndex++;
                uploadNextChunk();
            }

            @Override
            public void onError(File file, StorageConfig.ClearType type) {
                // A failed chunk is neither retried nor counted; the chain simply moves on to the
                // next entry.
                Logger.logDebugTagged("aaa", "上传分片文件失败   #####   第二层");
                uploadNextChunk();
            }
        }));
    }

    /**
     * ChunkRange list built by initChunks and read by FileSplitter; it is separate from
     * pendingChunks, which holds the CacheEntry results.
     */
    ArrayList chunks = new ArrayList();


    /**
     * Cuts the file into chunkCount ranges of chunkSize bytes, end exclusive, with the last range
     * ending at the file length in both branches; the comparison only selects the log line. For a
     * 25-byte file with 3 chunks of 10: [0,10), [10,20), [20,25). For a 35-byte file with the same
     * numbers the last range grows to [20,35).
     */
    public void initChunks(File file, int chunkCount, long chunkSize) {
        Log.e("aaa", "initSplitInfo=========================================================  BBB  " + file.getName());
        chunks.clear();
        final long total = file.length();
        long comTotal = chunkCount * chunkSize;
        if (comTotal >= total) {
            Logger.logDebugTagged("aaa", "第一种情况=====  AAA  "+"分片大小*分片数："+comTotal+"   分片数："+chunkCount+"   分片大小："+chunkSize+"   文件大小："+total);
            for (int i = 0; i < chunkCount; i++) {
                if (i == chunkCount - 1) {
                    Logger.logDebugTagged("aaa", "000");
                    long start = i * chunkSize;
                    // total - start + start reduces to total.
                    chunks.add(new ChunkRange(i, start, total - start + start));
                } else {
                    Logger.logDebugTagged("aaa", "001");

                    chunks.add(new ChunkRange(i, i * chunkSize, (i + 1) * chunkSize));
                }
            }
        }else {
            Logger.logDebugTagged("aaa", "第二种情况=====  BBB  "+comTotal+"   "+chunkCount+"   "+chunkSize+"   "+total);
            for (int i = 0; i < chunkCount; i++) {
                    if (i == chunkCount - 1) {
                        chunks.add(new ChunkRange(i, i * chunkSize,  total));
                    } else {
                        chunks.add(new ChunkRange(i, i * chunkSize, (i + 1) * chunkSize));
                }
            }
        }

    }


    /**
     * Queued behind the requestUploadInfo task that calls it, so splitting starts only after that
     * task returns. A null or empty result reports status 4; otherwise the upload chain starts on
     * the worker thread.
     */
    public void splitFile() {
        executor.execute(new FileSplitter(file, new ListCallback() {
            @Override
            public void onResult(ArrayList result) {
                // 大文件分片完成

                Log.e("aaa", "startSplitFile========================================================  CCC  " + file.getName());
                if (result == null || result.isEmpty()) {
                    listener.onStart(StorageConfig.ClearType.Split, 4);
                } else {
                    startChunkUpload(result);
                }
            }
        }));
    }

    /**
     * Target directory sent with the info request; set by startUpload.
     */
    private String dirId;

    /**
     * Stores the directory and callback, then on the worker thread reports status 0 for a null
     * file, 1 when the file's MD5 comes back empty, and otherwise continues with requestUploadInfo
     * on that same thread.
     */
    public void startUpload(final File file, String dirId, FileTaskCallback callback) {
        this.dirId = dirId;
        listener = callback;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (file == null) {
                    Logger.logDebugTagged("aaa", "第一步   获取MD5:  文件为空  ");
                    listener.onStart(StorageConfig.ClearType.Split, 0);
                    return;
                }
                String md5 = MediaUtils.fileMd5(file);
                if (TextUtils.isEmpty(md5)) {
                    listener.onStart(StorageConfig.ClearType.Split, 1);
                    return;
                }
                Logger.logDebugTagged("aaa", "第一步   获取MD5:  " + md5 + "  " + file.getName());
                requestUploadInfo(md5, file);
            }
        });
    }


    /**
     * Resets the finished counter before starting the chain; the list passed in becomes
     * pendingChunks and is consumed by it.
     */
    public void startChunkUpload(ArrayList chunks) {
        this.pendingChunks = chunks;
        chunkIndex = 0;
        uploadNextChunk();
    }

    /**
     * Runs synchronously on the worker thread. Times are sent in seconds (lastModified / 1000),
     * and this.file is set here for the chunk tasks to use later.
     */
    public void requestUploadInfo(String md5, File file) {
        Log.e("aaa", "getUploadInfo=========================================================  AAA  " + file.getName());
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.diskTryUploadByChunkPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("dirId", dirId);
        request.addParam("name", file.getName());
        request.addParam("size", file.length());
        request.addParam("MD5", md5);
        request.addParam("mediaType", MediaUtils.mimeType(file));
        request.addParam("createTime", file.lastModified() / 1000);
        request.addParam("lastModifyTime", file.lastModified() / 1000);
        this.file = file;

        Logger.logDebugTagged("aaa", "获取上传信息   " + request.buildUrl() + "  " + request.buildFormBody());

        MultipartBody formBody = null;
        // For video files the first frame, shrunk, is saved as a JPEG named after the current time
        // and sent as the multipart part cover; other files, or a video with no frame, send a null
        // body.
        if (MediaUtils.isVideoFile(file.getName())) {
            Bitmap frame = MediaUtils.extractFrame(file.getAbsolutePath(), 0);

            if (frame != null) {
                Logger.logDebugTagged("aaa", "封面大小   " + frame.getWidth() + "   " + frame.getHeight());
                Bitmap saveBitmap = MediaUtils.shrinkBitmap(frame);

                Logger.logDebugTagged("aaa", "压缩大小   " + saveBitmap.getWidth() + "   " + saveBitmap.getHeight());
                File coverFile = MediaUtils.saveCover(saveBitmap, System.currentTimeMillis() + ".jpg");
                Logger.logDebugTagged("aaa", "文件路径   " + coverFile.getAbsolutePath());

                RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), coverFile);
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("cover", coverFile.getName(), fileBody);
                formBody = builder.build();
            }
        }
        // Any network, JSON or missing-key exception ends the attempt here with status 2 to the
        // listener.
        try {
            String result = HttpTransport.getInstance().executeSync(request, formBody).body().string();
            Logger.logErrorTagged("aaa", "第二步   获取文件ID success:  " + result);
            JSONObject content = new JSONObject(result);

            // Answers are checked in order: 101500004 ends with Bulk status 3, 101500000 sets
            // StorageConfig active and opens the player without calling the listener, and anything
            // other than ok gives Bulk status 2.
            String status = content.getString("result");
            if (status.contentEquals("101500004")) {
                Logger.logDebugTagged("aaa", "文件以及上传过了  ");
                listener.onStart(StorageConfig.ClearType.Bulk, 3);
                return;
            }

            if (status.contentEquals("101500000")) {
                StorageConfig.setActive(true);
                NavigationHelper.openPlayer(new EventMessage(427));
                return;
            }

            if (!status.contentEquals("ok")) {
                Logger.logDebugTagged("aaa", "请求上传信息失败  ");
                listener.onStart(StorageConfig.ClearType.Bulk, 2);
                return;
            }

            JSONObject data = content.getJSONObject("data");
            fileId = data.getString("fileId");
            chunkCount = data.getInt("chunkCount");
            // suggestChunkSize is read with getInt and then widened into the long field.
            chunkSize = data.getInt("suggestChunkSize");
            JSONArray uploadedList = data.getJSONArray("uploadedList");
            // Cleared first so indices from an earlier file do not carry over to this one.
            uploadedChunks.clear();
            for (int i = 0; i < uploadedList.length(); i++) {
                JSONObject split = uploadedList.getJSONObject(i);
                int index = split.getInt("index");
                uploadedChunks.add(index);
            }

            for (Object index : uploadedChunks) {
                Logger.logDebugTagged("aaa", "已经上传的分片    " + (int) index);
            }

            // 根据信息分片文件


            initChunks(file, chunkCount, chunkSize);


            splitFile();

        } catch (Exception e) {
            Logger.logDebugTagged("aaa", "请求上传信息失败   " + e.toString());
            listener.onStart(StorageConfig.ClearType.Bulk, 2);
        }
    }


    /**
     * Byte range [start, end) of the source file for one chunk index; getLength is the byte count
     * copied into its temp file.
     */
    class ChunkRange {
        int index;
        long start;
        long end;

        public ChunkRange(int index, long start, long end) {
            this.index = index;
            this.start = start;
            this.end = end;
        }

        public long getLength() {
            return end - start;
        }
    }


    /**
     * Writes each range in the outer chunks list to its own temp file and hands the resulting
     * CacheEntry list to the callback, or null if any step throws.
     */
    class FileSplitter implements Runnable {

        private ListCallback listener;
        private File file;

        public FileSplitter(File file, ListCallback listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        public void run() {
            ArrayList chunks = new ArrayList();
            File dir = StorageConfig.splitDir;
            //如果文件夹不存在
            if (!dir.exists()) {
                //创建文件夹
                dir.mkdir();
            } else {
                // Any file left in the split directory from an earlier split is deleted before the
                // new parts are written.
                File[] files = dir.listFiles();
                for (File f : files) {
                    f.delete();
                }
            }

            try {
                // Each range opens its own RandomAccessFile and seeks to its start; the buffer is
                // sized to the whole range, and the copy stops once getLength bytes are written or
                // the read returns no data.
                for (Object item : ChunkUploader.this.chunks) {
                    ChunkRange range = (ChunkRange) item;
                    byte[] chunk = new byte[(int) (range.end - range.start)];
                    RandomAccessFile raf = new RandomAccessFile(file, "r");
                    raf.seek(range.start);
                    String splitName = "part" + range.index + ".temp";
                    File splitFile = new File(dir, splitName);
                    if (!splitFile.exists()) splitFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(splitFile);
                    int len;
                    int total = 0;
                    while ((len = raf.read(chunk)) > 0) {
                        fos.write(chunk, 0, len);
                        total += len;
                        if (total == range.getLength()) break;
                    }
                    raf.close();

                    Logger.logDebugTagged("aaa", "分片大小Util  " + splitFile.length() + "  " + splitFile.getName());
                    fos.close();
                    // The entry records index, start offset, the temp file's actual length, the
                    // total range count and the temp file's MD5.
                    CacheEntry split = new CacheEntry(range.index, range.start, splitFile.length(), ChunkUploader.this.chunks.size(), MediaUtils.fileMd5(splitFile), splitFile);
                    chunks.add(split);
                }
                listener.onResult(chunks);
            } catch (Exception e) {
                listener.onResult(null);
                Logger.logDebugTagged("aaa", "异常   " + e.toString());
            }
        }
    }

    /**
     * Uploads one temp file as one chunk; the listener it holds is the chain callback from
     * uploadNextChunk.
     */
    class ChunkUploadTask implements Runnable {
        private CacheEntry chunk;
        private FileTaskCallback listener;

        public ChunkUploadTask(CacheEntry chunk, FileTaskCallback listener) {
            this.chunk = chunk;
            this.listener = listener;
        }

        @Override
        public void run() {

            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.diskUploadFileChunkPath);

            File splitFile = chunk.getFile();
            // An already stored chunk returns here without calling the listener; uploadNextChunk
            // normally skips such chunks before submitting them.
            if (uploadedChunks.contains(chunk.getVersion())) {
                Log.e("aaa", "分片信息已经上传了    无需上传   " + chunk.getVersion());
                Logger.logDebugTagged("aaa", "上传第" + chunk.getVersion() + "个分片  Index:" + chunk.getVersion() + "  start:" + chunk.getSize() + "  size:" + chunk.getModified());
                return;
            }

            request.addParam("token", LoginManager.getToken());
            // The entry's getVersion, getSize and getModified are sent as chunkIndex, chunkOffset
            // and chunkSize; the chunk MD5 is computed again from the temp file.
            request.addParam("chunkIndex", chunk.getVersion());
            request.addParam("chunkOffset", chunk.getSize());
            request.addParam("chunkSize", chunk.getModified());
            request.addParam("fileId", fileId);
            request.addParam("chunkMD5", MediaUtils.fileMd5(splitFile));

            // Both the whole source file and the temp chunk go to uploadChunk; the listener it
            // receives decides when uploadNextChunk runs next.
            CloudDiskApi.getInstance().uploadChunk(request, file, splitFile, listener);
            Logger.logDebugTagged("aaa", "上传第" + chunk.getVersion() + "个分片  Index:" + chunk.getVersion() + "  start:" + chunk.getSize() + "  size:" + chunk.getModified());

        }
    }
}
