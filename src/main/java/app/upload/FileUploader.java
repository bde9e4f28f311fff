/*
 * Uploads one large file in chunks, keeping all per-upload state in a single shared instance:
 * file, fileId, chunk plan, server-reported uploaded indices and a finished counter. startUpload
 * hashes the file on a one-thread executor, and uploadFile then asks the server for a fileId,
 * chunk count, suggested chunk size and already-uploaded indices. splitFile turns these into byte
 * ranges, SplitWriter writes each range to a part file, and setPendingChunks starts
 * uploadNextChunk. uploadNextChunk sends one chunk at a time and advances from each chunk's
 * callback. Outcomes reach the listener as onStart(type, code) with codes 0 to 8, and progress as
 * a percentage through onProgress.
 */
package app.upload;

import file2.FileTaskCallback;
import file2.ListCallback;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import app.download3.CloudDiskApi;
import app.download3.HttpTransport;
import app.http.HttpRequest;
import app.http.UrlConfig;
import app.media.MediaUtils;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import account.LoginManager;
import com.cydedex.support.util.Logger;
import cydedex.storage.CacheEntry;
import cydedex.storage.StorageConfig;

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

public class FileUploader {

    private static FileUploader INSTANCE = new FileUploader();
    private FileTaskCallback listener;
    private String dirId;
    private RejectedExecutionHandler rejectedHandler = new ThreadPoolExecutor.DiscardOldestPolicy();
    /**
     * One worker thread with a queue of 64. When the queue is full, DiscardOldestPolicy drops the
     * oldest waiting task to admit the new one. Hashing, splitting and chunk tasks all share this
     * queue.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(64), rejectedHandler);
    /**
     * Chunk indices the server reports as already stored; cleared and refilled by each uploadFile
     * call.
     */
    ArrayList<Integer> uploadedChunks = new ArrayList<>();
    ArrayList pendingChunks; // 待上传的分块
    File file;
    /**
     * Counts chunks uploaded or skipped; failed chunks are not counted. Reset to 0 when the
     * queue drains or on cancel.
     */
    int finishedCount = 0;
    /**
     * Raw list of ChunkRange built by splitFile and iterated by SplitWriter, so splitFile must run
     * first.
     */
    ArrayList splitRanges = new ArrayList<>();
    long chunkSize;
    int chunkCount;
    String fileId;

    public static FileUploader getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the chunk queue with the split result and starts the upload chain at once.
     */
    public void setPendingChunks(ArrayList pendingChunks) {
        this.pendingChunks = pendingChunks;
        uploadNextChunk();
    }

    /**
     * The listener and dirId fields are read when the queued work runs, not captured here, so they
     * must stay unchanged until the current upload reports its final onStart.
     */
    public void startUpload(File file, String dirId, FileTaskCallback listener) {
        this.dirId = dirId;
        this.listener = listener;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null file ends with Split 0, and an empty MD5 ends with Split 1; nothing is
                // sent to the server in either case.
                if (file == null) {
                    Logger.logDebugTagged("aaa", "第一步   获取MD5:  文件为空  ");
                    FileUploader.this.listener.onStart(StorageConfig.ClearType.Split, 0);
                    return;
                }
                // 获取 MD5
                String md5 = new MediaUtils.Md5Hasher().computeMd5(file);
                Log.e("xxx", "大文件MD5:  " + md5 + "  " + file.getName());
                if (TextUtils.isEmpty(md5)) {
                    FileUploader.this.listener.onStart(StorageConfig.ClearType.Split, 1);
                    return;
                }
                Logger.logDebugTagged("aaa", "第一步   获取MD5:  " + md5 + "  " + file.getName());
                uploadFile(md5, file);

            }
        });
    }

    public void uploadFile(String md5, File file) {
        Log.e("aaa", "getUploadInfo=========================================================  AAA  " + file.getName());
        // Asks the server to prepare a chunked upload. Both times are lastModified in milliseconds
        // divided by 1000, for example 12345 ms is sent as 12 s.
        HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.diskTryUploadByChunkPath);
        httpRequest.addParam("token", LoginManager.getToken());
        httpRequest.addParam("dirId", dirId);
        httpRequest.addParam("name", file.getName());
        httpRequest.addParam("size", file.length());
        httpRequest.addParam("MD5", md5);
        httpRequest.addParam("mediaType", MediaUtils.mimeType(file));
        httpRequest.addParam("createTime", file.lastModified() / 1000);
        httpRequest.addParam("lastModifyTime", file.lastModified() / 1000);
        // Set here and read later by SplitWriter, uploadNextChunk and ChunkUploadTask.
        this.file = file;
        Logger.logDebugTagged("aaa", "获取上传信息   " + httpRequest.buildUrl());

        // 封面
        MultipartBody requestBody = null;

        // For a video, the frame at time 0 is shrunk, saved as a jpg named by the current millis,
        // and sent as the multipart part "cover". For any other file, or when no frame is
        // extracted, the body stays null.
        if (MediaUtils.isVideoFile(file.getName())) {
            Bitmap bitmap = MediaUtils.extractFrame(file.getAbsolutePath(), 0);
            if(bitmap !=null){
                Logger.logDebugTagged("aaa", "封面大小   " + bitmap.getWidth() + "   " + bitmap.getHeight());
                Bitmap thumbnail = MediaUtils.shrinkBitmap(bitmap);
                Logger.logDebugTagged("aaa", "压缩大小   " + thumbnail.getWidth() + "   " + thumbnail.getHeight());
                File coverFile = MediaUtils.saveCover(thumbnail, System.currentTimeMillis() + ".jpg");
                Logger.logDebugTagged("aaa", "文件路径   " + coverFile.getAbsolutePath());
                requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("cover", coverFile.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), coverFile)).build();
            }
        }

        // Any exception here (network, JSON, missing key) is caught and reported as Bulk 2.
        try {
            String result = HttpTransport.getInstance().executeSync(httpRequest, requestBody).body().string();
            Logger.logDebugTagged("aaa", "第二步   获取文件ID success:  " + result);
            JSONObject response = new JSONObject(result);
            String executeResult = response.getString("result");
            // Result 101500004 ends with Bulk 3. Result 101500000 reports onError, then Bulk 8,
            // sets StorageConfig.active and opens event 427; the active flag makes
            // BigFileUploader.uploadNext return without continuing. Any other result besides "ok"
            // ends with Bulk 2.
            if (executeResult.contentEquals("101500004")) {
                Logger.logDebugTagged("aaa", "文件以及上传过了  ");
                listener.onStart(StorageConfig.ClearType.Bulk,3);
                return;
            }
            if(executeResult.contentEquals("101500000")){
                listener.onError(file, StorageConfig.ClearType.Bulk);
                listener.onStart(StorageConfig.ClearType.Bulk, 8);
                StorageConfig.setActive(true);
                NavigationHelper.openPlayer(new EventMessage(427));
                return;
            } else if (!executeResult.contentEquals("ok")) {
                Logger.logDebugTagged("aaa", "请求上传信息失败  ");
                listener.onStart(StorageConfig.ClearType.Bulk, 2);
                return;
            }
            Log.e("xxx", "获取分片信息   " + response.toString() + "   " + file.getName());
            JSONObject responseObject = response.getJSONObject("data");
            fileId = responseObject.getString("fileId");
            chunkCount = responseObject.getInt("chunkCount");
            // suggestChunkSize is read as an int and widened to long.
            chunkSize = responseObject.getInt("suggestChunkSize");
            // 已经上传的 index
            JSONArray jsonArray = responseObject.getJSONArray("uploadedList");
            uploadedChunks.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                uploadedChunks.add(jsonObject.getInt("index"));
            }
            for (Integer in : uploadedChunks) {
                Logger.logDebugTagged("aaa","已经上传的分片    "+in);
            }
            //开始分割文件
            splitFile(file, chunkCount, chunkSize);
            //开始分割
            startSplitFile();
        } catch (Exception e) {
            // 出错时回调
            listener.onStart(StorageConfig.ClearType.Bulk, 2);
        }
    }

    // 开始分割文件
    public void startSplitFile() {
        // Queued behind the current task on the single worker, so splitting starts only after
        // uploadFile returns. A null or empty split result ends with Split 4.
        executor.execute(new SplitWriter(file, new ListCallback() {
            @Override
            public void onResult(ArrayList list) {
                Log.e("aaa", "startSplitFile========================================================  CCC  " + file.getName());
                if (null == list || list.isEmpty()) {
                    listener.onStart(StorageConfig.ClearType.Split, 4);
                    return;
                }
                setPendingChunks(list);
            }
        }));
    }

    // 分片上传任务
    class ChunkUploadTask implements Runnable {

        private CacheEntry chunk;
        private FileTaskCallback callback;

        public ChunkUploadTask(CacheEntry chunk, FileTaskCallback callback) {
            this.chunk = chunk;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Sends one chunk. getVersion() goes as chunkIndex, getSize() as chunkOffset and
            // getModified() as chunkSize, along with fileId and the part file's MD5. CloudDiskApi
            // reports back through callback, which drives the next uploadNextChunk.
            HttpRequest httpRequest = new HttpRequest(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK, UrlConfig.diskUploadFileChunkPath);
            File chunkFile = chunk.getFile();
            // 先判断分片是否已经上传
            if (uploadedChunks.contains(chunk.getVersion())) {
                Log.e("aaa", "分片信息已经上传了    无需上传   " + chunk.getVersion());
                Logger.logDebugTagged("aaa", "上传第" + chunk.getVersion() + "个分片" + "  Index:" + chunk.getVersion() + "  start:" + chunk.getSize() + "  size:" + chunk.getModified());
                return;
            }
            httpRequest.addParam("token", LoginManager.getToken());
            httpRequest.addParam("chunkIndex", chunk.getVersion());
            httpRequest.addParam("chunkOffset", chunk.getSize());
            httpRequest.addParam("chunkSize", chunk.getModified());
            httpRequest.addParam("fileId", fileId);
            // 计算chunk的MD5
            httpRequest.addParam("chunkMD5", new MediaUtils.Md5Hasher().computeMd5(chunkFile));
            CloudDiskApi.getInstance().uploadChunk(httpRequest, file, chunkFile, callback);
            Logger.logDebugTagged("aaa", "上传第" + chunk.getVersion() + "个分片" + "   name:" + file.getName() + "  start:" + chunk.getSize() + "  size:" + chunk.getModified());
        }
    }

    // 上传下一个分片
    public void uploadNextChunk() {
        // With the queue drained, code 6 means finishedCount reached chunkCount, otherwise code 5.
        // For example, 8 chunks with one failure give 7 < 8, so code 5. The counter is reset so
        // the next file starts from 0.
        if (pendingChunks.isEmpty()) {
            if(finishedCount < chunkCount){
                listener.onStart(StorageConfig.ClearType.Split,5);
            }else {
                listener.onStart(StorageConfig.ClearType.Split,6);
            }
            finishedCount = 0;
            return;
        }

        // Cancel reports Split 7, resets finishedCount and ends the chain.
        if(UploadManager.getInstance().isCancelled(file.getAbsolutePath(),dirId)){
            Log.e("aaa", "分片上传  取消 ==================== A");
            listener.onStart(StorageConfig.ClearType.Split,7);
            finishedCount = 0;
            return;
        }

        // 从待上传队列中取出下一个分片
        CacheEntry nextChunk = (CacheEntry) pendingChunks.remove(0);

        // 已经上传的不需要重复上传
        if (uploadedChunks.contains(nextChunk.getVersion())) {
            Logger.logErrorTagged("aaa", "====>  分片 " + nextChunk.getVersion()+"已经上传" );
            finishedCount++;
            uploadNextChunk();
            return;
        }

        // 执行上传分片操作
        ChunkUploadTask uploadTask = new ChunkUploadTask(nextChunk, new FileTaskCallback() {
            @Override
            public void onStart(StorageConfig.ClearType type, int notification) {
                // Codes from the chunk layer pass straight through to the outer listener.
                listener.onStart(type, notification);
            }

            @Override
            public void onProgress(File file, StorageConfig.ClearType type, int progress) {
            }

            @Override
            public void onComplete(File file, StorageConfig.ClearType type) {
                finishedCount++;
                listener.onProgress(null, type, (finishedCount * 100 / chunkCount));
                uploadNextChunk();
            }

            @Override
            public void onError(File file, StorageConfig.ClearType type) {
                Logger.logDebugTagged("aaa", "上传分片文件失败   #####   第二层  " + (finishedCount * 100 / chunkCount));
                listener.onProgress(null, type, (finishedCount * 100 / chunkCount));
                uploadNextChunk();
            }
        });
        executor.execute(uploadTask);
    }

    //分割文件
    public void splitFile(File sourceFile, int splitCount, long splitSize) {
        Log.e("aaa", "initSplitInfo=========================================================  BBB  " + sourceFile.getName());
        splitRanges.clear();
        long originalSize = sourceFile.length();
        // The int count is promoted to long by the long size, so the product is computed in long.
        long smstSize = splitCount * splitSize;
        //分片文件大小 * 数量 >= 文件大小
        if (smstSize >= originalSize) {
            Logger.logErrorTagged("xxx", "第一种情况=====  AAA  " + "分片大小*分片数：" + smstSize + "   分片数：" + splitCount + "   分片大小：" + splitSize + "   文件大小：" + originalSize + "     大文件名称:" + sourceFile.getName());
            for (int i = 0; i < splitCount; i++) {
                // 是否是最后一个
                if (i == splitCount - 1) {
                    long last = splitSize * i;
                    // originalSize - last + last equals originalSize, so the last range ends at
                    // the file end even when it is shorter than splitSize.
                    splitRanges.add(new ChunkRange(i, last, originalSize - last + last));
                } else {
                    splitRanges.add(new ChunkRange(i, splitSize * i, splitSize * (i + 1)));
                }
            }
        } else {
            Logger.logErrorTagged("xxx", "第二种情况=====  BBB  " + smstSize + "   " + splitCount + "   " + splitSize + "   " + originalSize + "     大文件名称:" + sourceFile.getName());
            for (int i = 0; i < splitCount; i++) {
                // 是否是最后一个
                if (i == splitCount - 1) {
                    splitRanges.add(new ChunkRange(i, splitSize * i, originalSize));
                } else {
                    splitRanges.add(new ChunkRange(i, splitSize * i, splitSize * (i + 1)));
                }
            }
        }

    }

    /**
     * Half-open byte range [start, end) with its chunk index; getLength is end - start.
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

    class SplitWriter implements Runnable {

        private File source;
        private ListCallback splitListener;

        public SplitWriter(File sourceFile, ListCallback listener) {
            source = sourceFile;
            splitListener = listener;
        }

        @Override
        public void run() {
            ArrayList<CacheEntry> list = new ArrayList<>();
            // Creates the split directory, or empties it, so part files from an earlier file never
            // mix in. Parts are named part<index>.temp.
            File rpDirPath = StorageConfig.splitDir;
            if (!rpDirPath.exists()) {
                rpDirPath.mkdir();
            } else {
                File[] files = rpDirPath.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }
            try {
                for (ChunkRange splitRange : (Iterable<ChunkRange>) splitRanges) {
                    // A cancel between ranges ends with Split 7, and onResult is never called.
                    if(UploadManager.getInstance().isCancelled(file.getAbsolutePath(),dirId)){
                        Log.e("aaa", "分片检查  取消 ==================== ");
                        listener.onStart(StorageConfig.ClearType.Split,7);
                        return;
                    }
                    // The buffer is sized to the whole range, so each chunk is held fully in
                    // memory and its length must fit an int.
                    byte[] buffer = new byte[(int) (splitRange.end - splitRange.start)];
                    RandomAccessFile rf = new RandomAccessFile(source, "r");
                    String name = "part" + splitRange.index + ".temp";
                    File partFile = new File(rpDirPath, name);
                    try {
                        rf.seek(splitRange.start);
                        if (!partFile.exists()) {
                            partFile.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(partFile);
                        try {
                            int total = 0;
                            // Reads until end of file or until exactly the range length has been
                            // written.
                            while (true) {
                                int n = rf.read(buffer);
                                if (n <= 0) {
                                    break;
                                }
                                fos.write(buffer, 0, n);
                                total = total + n;
                                if (total == splitRange.getLength()) {
                                    break;
                                }
                            }
                            Logger.logDebugTagged("aaa", "分片大小Util  " + partFile.length() + "  " + partFile.getName());
                        } finally {
                            fos.close();
                        }
                    } finally {
                        rf.close();
                    }
                    // 分片文件 MD5
                    String chunkMd5 = new MediaUtils.Md5Hasher().computeMd5(partFile);
                    Log.e("xxx", "分片文件MD5 " + chunkMd5 + "  大文件：" + file.getName());
                    // Each entry carries the index, start offset, part file length, total range
                    // count, MD5 and part file.
                    list.add(new CacheEntry(splitRange.index, splitRange.start, partFile.length(), splitRanges.size(), chunkMd5, partFile));
                }
                // 已取消则不回调
                if (UploadManager.getInstance().isCancelled(file.getAbsolutePath(),dirId)) {
                    Log.e("aaa", "分片上传  取消 ==================== B");
                    return;
                }
                splitListener.onResult(list);
            } catch (Exception e) {
                splitListener.onResult(null);
                Logger.logDebugTagged("aaa", "异常   " + e.toString());
            }
        }
    }

}
