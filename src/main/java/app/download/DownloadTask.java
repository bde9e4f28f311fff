/*
 * Downloads one URL into a file in two byte-range parts that run in parallel on OkHttp callbacks
 * and can be paused, resumed or cancelled. start() first fetches the URL to learn its length,
 * pre-sizes a .tmp file and gives each part its own range. Each part writes its bytes at its
 * offset and records how far it got in a per-part .cache file, so a later start resumes from
 * there. Parts report progress, completion, pause and cancel as Handler messages; handleMessage
 * sums progress and waits for both parts before renaming the file or notifying the listener.
 * Failures set the FileItem state and go to the TaskChangeListener.
 */
package app.download;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cydedex.support.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import app.files.FileItem;
import app.util2.DownloadRequest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadTask extends Handler {
    /** The request. */
    private DownloadRequest request;

    /** The client. */
    private DownloadClient client;

    /** Download file information. */
    private FileItem info;

    /** Download process listener. */
    private DownloadCallback listener;

    /** Download task stop or pause to file download status. */
    private TaskChangeListener stateListener;

    /** Download cache file. */
    private File tempFile;

    /** Request pause mark. */
    private volatile boolean pauseRequested;

    /** Request canceled mark. */
    private volatile boolean cancelRequested;

    /** Multithreaded download, record each download multiples of the progress. */
    private long[] threadProgress;

    /** The file length. */
    private long contentLength;

    /** The number of download thread. */
    private final int threadCount = 2;

    /** Downloading state markers. */
    private boolean running = false;

    /** Resume download cache file. */
    private File[] threadFiles;

    /** Handle message update progress. */
    private final int MSG_PROGRESS = 1;

    /** Complete handler message. */
    private final int MSG_COMPLETE = 2;

    /** Pause handler message. */
    private final int MSG_PAUSE = 3;

    /** Cancel handler message. */
    private final int MSG_CANCEL = 4;

    /**
     * Counts completion messages from both parts. A count of threadCount means the second part has
     * finished too.
     */
    private int completeToggle;

    /**
     * Counts pause messages from the parts; together with completeToggle it decides when every
     * part has stopped. start() resets it.
     */
    private int pauseToggle;

    /**
     * Counts cancel messages; onCancel fires on every second one. start() does not reset it.
     */
    private int cancelToggle;

    /**
     * Handler's no-argument constructor binds to the Looper of the thread that creates the task,
     * so handleMessage runs on that thread.
     */
    DownloadTask(DownloadRequest _request, FileItem _info, DownloadCallback _listener, TaskChangeListener _stateListener) {
        request = _request;
        info = _info;
        listener = _listener;
        stateListener = _stateListener;
        threadProgress = new long[threadCount];
        threadFiles = new File[threadCount];
        client =  DownloadClient.getInstance();
    }

    /**
     * Null entries are skipped, so it can be given tempFile or threadFiles before a download has
     * set them.
     */
    private void deleteFiles (File ...files) {
        for (File file : files) {
         if (file != null) file.delete();
        }
    }

    /**
     * Closes each non-null argument in order; an IOException is printed and ends the loop.
     */
    private void closeQuietly(Closeable ...objects) {
        try {
            for (Closeable object : objects) {
                if (object != null) object.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            for (int i = 0; i < objects.length; i++) {
                objects[i] = null;
            }
        }
    }

    /**
     * Called when a run ends by finishing, pausing, cancelling or failing, so that a later start()
     * is accepted again.
     */
    private void resetFlags() {
        pauseRequested = false;
        cancelRequested = false;
        running = false;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (listener == null) return;
        // Complete, pause and cancel are sent once per thread; act on the second one.
        switch (msg.what) {
            case MSG_PROGRESS:
                // Each entry counts a part's bytes from that part's start, including bytes saved
                // by earlier runs, so the sum is the total present in the file.
                long result = 0;
                for (long p_temp : threadProgress) {
                    result += p_temp;
                }
                listener.onProgress(result);
                break;

            case MSG_COMPLETE:
                completeToggle++;
                // Both parts finished, so the .tmp file is renamed to the requested name in the
                // requested directory.
                if (completeToggle == threadCount) {
                    tempFile.renameTo(new File(request.getFilePath() , request.getFileName()));
                    resetFlags();
                    listener.onFinished();
                } else if (pauseToggle > 0 && pauseToggle + completeToggle == threadCount) {
                    resetFlags();
                    listener.onPause();
                }
                break;

            case MSG_PAUSE:
                pauseToggle ++;
                // Pauses and completions together must reach threadCount, so a part that had
                // already finished still lets the pause be reported.
                if (pauseToggle + completeToggle == threadCount) {
                    resetFlags();
                    listener.onPause();
                }
                break;

            case MSG_CANCEL:
                cancelToggle++;
                if (cancelToggle % 2 == 0) {
                    resetFlags();
                    threadProgress = new long[threadCount];
                    listener.onCancel();
                }
                break;
        }
    }

    /**
     * The resume offset lives in a per-part cache file next to the target. An empty or new file
     * gives a null line, so the part begins at start. For example, cache text 300 for part 0 of
     * range 0-499 asks for bytes 300-499.
     */
    public void downloadPart(final long start, final long end, final int id) throws IOException {
        // The cache name uses the file name up to its last dot, so the name must contain a dot or
        // substring throws.
        final String tempName = request.getFileName().substring(0, request.getFileName().lastIndexOf("."));
        final File fileName = new File(request.getFilePath(), "thread" + id + "_" + tempName + ".cache");
        threadFiles[id] = fileName;
        // Mode rwd writes each content update synchronously to storage, so the saved offset is
        // stored before the loop continues.
        final RandomAccessFile raf = new RandomAccessFile(fileName, "rwd");
        long startTemp = start;
        if (fileName.exists()) {
            String line = raf.readLine();
            try {
            if (!TextUtils.isEmpty(line)) {
                // A stored value that does not parse as a long is logged, and the part restarts
                // from start.
                startTemp = Long.parseLong(line);
            }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        final long startOffset = startTemp;
        client.downloadRange(request.getUrl(), startOffset, end, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream in = null;
                // Only 206 Partial Content is accepted; a server that ignores the Range header and
                // answers 200 lands in the failure branch.
                if (response.code() == 206) {
                    info.setState(1);
                    in = response.body().byteStream();
                    RandomAccessFile ras = null;
                    try {
                    // Each part opens its own handle on the shared .tmp file and writes only
                    // inside its own range.
                    ras = new RandomAccessFile(tempFile, "rw");
                    ras.seek(startOffset);
                    int length; long progress = 0;
                    byte[] buffer = new byte[1024*4];
                    while ((length = in.read(buffer)) > 0) {
                        // The flags are checked before each buffer is written, so a pause or
                        // cancel takes effect after at most one more 4 KB read.
                        if (cancelRequested) {
                            closeQuietly(raf, in, response.body());
                            // Cancel removes this part's offset file so that nothing resumes;
                            // pause below keeps it.
                            deleteFiles(fileName);
                            ras.close();
                            sendEmptyMessage(MSG_CANCEL);
                            return;
                        } else if (pauseRequested) {
                            closeQuietly(raf, in, response.body());
                            ras.close();
                            sendEmptyMessage(MSG_PAUSE);
                            return;
                        }

                        ras.write(buffer, 0, length);
                        progress += length;

                        // The cache holds the absolute file offset. It is written over the start
                        // of the file without truncation, which works while the number only grows.
                        final long cursorPosition = startOffset + progress;
                        raf.seek(0);
                        raf.write(("" + cursorPosition).getBytes("UTF-8"));
                        threadProgress[id] = cursorPosition - start;
                        sendEmptyMessage(MSG_PROGRESS);
                    }
                    ras.close();
                    closeQuietly(raf, in, response.body());
                    deleteFiles(fileName);
                    sendEmptyMessage(MSG_COMPLETE);
                    } catch (IOException e) {
                        // Read or write errors end this part with state 8 through stateListener,
                        // and no Handler message is sent for it.
                        closeQuietly(ras, raf, in, response.body());
                        resetFlags();
                        info.setState(8);
                        stateListener.onTaskChanged(info);
                    }
                } else {
                    closeQuietly(raf, response.body());
                    resetFlags();
                    info.setState(8);
                    stateListener.onTaskChanged(info);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                closeQuietly(raf);
                running = false;
                info.setState(8);
                stateListener.onTaskChanged(info);
                e.printStackTrace();
            }
        });
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Parts see the flag before their next write and post MSG_PAUSE; their cache files keep the
     * offsets for the next start.
     */
    public void pause() {
        pauseRequested = true;
    }

    /**
     * Being synchronized, together with the running check, makes a second call during an active
     * run return at once.
     */
    public synchronized void start() {
        try {
            // Keeps the IOException handler below valid for the compiler.
            if (false) {
                throw new IOException();
            }
            Logger.logDebugMessage("start: " + running+"\t"+request.getUrl());
            if (running) return;
            running = true;
            completeToggle = 0;
            pauseToggle = 0;
            // A plain GET is used only to read the length and headers; its body is closed unread.
            client.get(request.getUrl(), new okhttp3.Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.code() == 200) {
                        contentLength = response.body().contentLength();
                        // OkHttp reports -1 for an unknown length, and only a known length can be
                        // split into ranges.
                        if (contentLength >= 0) {
                            closeQuietly(response.body());
                            String tempName = request.getFileName().substring(0, request.getFileName().lastIndexOf("."));
                            tempFile = new File(request.getFilePath(), tempName + ".tmp");
                            if (!tempFile.getParentFile().exists()) {
                                tempFile.getParentFile().mkdirs();
                            }
                            info.setMime(response.header("Content-Type"));
                            info.setSize(contentLength);
                            info.setPath(tempFile.getParent().toString());
                            info.setCreateTime(System.currentTimeMillis() / 1000);
                            info.setHandleTime(System.currentTimeMillis() / 1000);

                            final RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
                            // Pre-sizing the file lets both parts seek to their offsets and write
                            // independently.
                            raf.setLength(contentLength);
                            raf.close();

                            // Example: a length of 1001 gives a size of 500, so part 0 gets 0-499
                            // and the last part gets 500-1000, taking the remainder.
                            long size = contentLength / threadCount;
                            for (int i = 0 ; i < threadCount;  i++) {
                                long start = i * size;
                                long end = (i + 1) * size - 1;
                                if (i == (threadCount - 1)) end = contentLength - 1;
                                downloadPart(start, end, i);
                            }
                        } else {
                            closeQuietly(response.body());
                            info.setState(8);
                            stateListener.onTaskChanged(info);
                            resetFlags();
                        }
                    } else {
                        closeQuietly(response.body());
                        //Failed to open connection url
                        info.setState(8);
                        stateListener.onTaskChanged(info);
                        resetFlags();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    //Failed to open connection url
                    running = false;
                    info.setState(8);
                    stateListener.onTaskChanged(info);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            info.setState(2);
            resetFlags();
        }
    }

    /**
     * Deletes the .tmp file at once. A running task finishes cancelling when its parts see the
     * flag and post MSG_CANCEL. An idle task clears the cache files and notifies the listener
     * here, since no part will post.
     */
    public void cancel() {
        cancelRequested = true;
        deleteFiles(tempFile);
        if (!running && listener != null) {
            deleteFiles(threadFiles);
            resetFlags();
            listener.onCancel();
        }
    }
}
