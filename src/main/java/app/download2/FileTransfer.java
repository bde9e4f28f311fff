/*
 * Uploads one file as a multipart/form-data POST over HttpURLConnection, through a lazily created
 * shared instance that hands each job to an idle connection's execute. upload wraps the new
 * UploadTask and the execution handle in a TransferRequest, so stop and cancel set the task's
 * flags and also reach the handle. The task's onResult runs doRequest up to a host-dependent
 * number of times, trying again only while checkHostResponse has switched hosts. doRequest returns
 * a JSON result string, which deliver parses and passes to the listener along with the key.
 */
package app.download2;

import com.cydedex.support.util.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.AsyncRequest;
import app.http.Cancelable;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.RequestCallback;
import app.http.Stoppable;
import app.http.TaskHandle;
import app.http.UploadRequest;
import app.http.UrlConfig;

import app.util2.CommonUtils;

public class FileTransfer extends AsyncRequest {

    /**
     * Created once when the class loads and shared by every upload, both in the Content-Type
     * header and in each part delimiter, so every part of a body must be written with this same
     * value.
     */
    private static final String boundary = UUID.randomUUID().toString();
    protected static FileTransfer instance;

    private FileTransfer() {
    }

    /**
     * A null request yields a null handle, because submit returns null before any task is built.
     */
    public static TaskHandle upload(UploadRequest httpRequest, String key, long offset, long duration, TransferCallback listener) {
        return getFileTransfer().submit(httpRequest, key, offset, duration, listener);
    }

    /**
     * The task is passed as the callback with a retry count of 0; offset and duration reach the
     * UploadTask constructor, which does not store either of them.
     */
    private TaskHandle submit(UploadRequest request, String key, long offset, long duration, ResultListener listener) {
        if (request == null) {
            return null;
        }
        UploadTask task = new UploadTask(key, offset, duration, listener);
        return new TransferRequest(getIdleConnection().execute(0, request, task), task);
    }

    /**
     * The handle of a running transfer: stop and cancel reach both the queued task and the
     * transfer itself, and getDuration gives the seconds spent transferring so far.
     */
    public static class TransferRequest implements TaskHandle {
        private final TaskHandle handle;
        private final UploadTask task;

        TransferRequest(TaskHandle handle, UploadTask task) {
            this.handle = handle;
            this.task = task;
        }

        @Override
        public boolean stop() {
            // The task flag is set first, so doRequest stops at its next check even when the
            // handle is null or its stop returns false; a null handle counts as success.
            task.stop();
            return handle == null || handle.stop();
        }

        @Override
        public boolean cancel() {
            task.cancel();
            return handle == null || handle.cancel();
        }

        public long getDuration() {
            return task.getElapsedTime();
        }
    }

    /**
     * The instance is built once under the class lock, and the outer check skips locking once it
     * exists.
     */
    protected static FileTransfer getFileTransfer() {
        if (instance == null) {
            synchronized (FileTransfer.class) {
                if (instance == null) {
                    instance = new FileTransfer();
                }
            }
        }
        return instance;
    }

    public interface ResultListener {
        void onResult(int resultCode, String key, JSONObject resultJson);
    }

    /**
     * The flags are written by whoever holds the handle and read by the transfer thread, which is
     * why they are volatile; neither method interrupts blocking I/O, so a flagged task ends at
     * doRequest's next check.
     */
    abstract class ControllableTask implements RequestCallback, Stoppable, Cancelable {
        volatile boolean stopped = false;
        volatile boolean cancelled = false;

        @Override
        public boolean stop() {
            stopped = true;
            return true;
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            return true;
        }

        public boolean isStopped() {
            return stopped;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    public interface TransferCallback extends ResultListener {
        void onProgress(String key, long totalSize, long currentSize);
    }

    class UploadTask extends ControllableTask {

        final String key;
        final TransferCallback progressListener;
        final ResultListener listener;
        final boolean hasProgressListener;

        /**
         * uploadedBytes is the file offset for the seek and for the Range header; totalSize stays
         * -1 until doRequest reads the file length for a progress listener; startTime is in epoch
         * seconds, where 0 means no attempt has begun.
         */
        protected long uploadedBytes;
        protected long elapsedBase;
        protected long totalSize = -1;
        protected long startTime = 0;

        /**
         * maxRetries is overwritten in onResult from the host count; needRetry is cleared at the
         * start of each doRequest and set only by checkHostResponse.
         */
        private int maxRetries = 1;
        private boolean needRetry = false;

        public UploadTask(String key, long offset, long duration, ResultListener listener) {
            super();
            this.key = key;
            // the upload always starts from the beginning of the file
            uploadedBytes = 0;
            elapsedBase = 0;
            this.listener = listener;
            // Only TransferCallback listeners receive onProgress calls; a plain ResultListener
            // receives just the final result.
            progressListener = listener instanceof TransferCallback? (TransferCallback) listener : null;
            hasProgressListener = progressListener != null;
        }

        private String doRequest(UploadRequest request) {
            needRetry = false;
            long requestStartTime = System.currentTimeMillis();
            // Reset on every attempt, so getElapsedTime counts from the most recent attempt.
            startTime = requestStartTime / 1000;
            String result = app.http.AsyncRequest.toJsonResult(-5);
            RandomAccessFile raf = null;
            DataOutputStream out = null;
            InputStream inputStream = null;
            if (isStopped() || isCancelled()) {
                return result;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.buildUrl()).openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setRequestProperty("connection", "keep-alive");
                // The read and connect timeouts come from the request's getSampleCount and
                // getChunkSize values, given in milliseconds as HttpURLConnection expects.
                connection.setReadTimeout(request.getSampleCount());
                connection.setConnectTimeout(request.getChunkSize());
                connection.setRequestProperty("Range", "byte=" + uploadedBytes + "-" + request.getFile().length());
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                // getOutputStream connects, so every request property above has to be set before
                // this line.
                out = new DataOutputStream(connection.getOutputStream());
                if (isStopped() || isCancelled()) {
                    return result;
                }
                // The body order matters for multipart: parameter parts, then the file part
                // header, the raw file bytes, a CRLF and the closing boundary.
                writeParams(out, request);
                File file = request.getFile();
                raf = new RandomAccessFile(file, "r");
                // The constructor sets uploadedBytes to 0, so this seek starts the read at the
                // first byte and the whole file is sent.
                raf.seek(uploadedBytes);
                if (isStopped() || isCancelled() || file == null) {
                    return result;
                }
                writeFilePart(out, request.getFormField(), file, request.getFileType(), request.getFileName());
                // read file and write it into form...
                if (hasProgressListener) {
                    totalSize = file.length();
                }
                // writeBytes counts up from uploadedBytes, so each report gives the absolute
                // position; a 5000-byte file reports 2048, 4096 and then 5000.
                byte[] bytes = new byte[2048];
                long writeBytes = uploadedBytes;
                int bytesRead = -1;

                while (true) {
                    if (isStopped() || isCancelled()) {
                        break;
                    }
                    bytesRead = raf.read(bytes);
                    if (bytesRead == -1) {
                        break;
                    }
                    out.write(bytes, 0, bytesRead);
                    writeBytes += bytesRead;
                    reportProgress(writeBytes);
                }
                // An empty file leaves writeBytes equal to uploadedBytes, so the method returns
                // the initial -5 result without writing the trailer or reading a response.
                if (isStopped() || isCancelled() || writeBytes <= uploadedBytes) {
                    return result;
                }
                out.write("\r\n".getBytes());
                // final boundary
                byte[] end_data = ("--" + boundary + "--\r\n").getBytes();
                out.write(end_data);
                out.flush();
                // read response
                int responseCode = connection.getResponseCode();
                if (isStopped() || isCancelled()) {
                    return result;
                }

                // On 200, a final report at totalSize is sent if the last one fell short of it;
                // without a listener totalSize is -1, so this is skipped.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (writeBytes < totalSize) {
                        reportProgress(totalSize);
                    }
                    inputStream = connection.getInputStream();
                    result = readStream(inputStream);
                } else {
                    // Any code other than 200 becomes the result itself and may mark the attempt
                    // for a retry on another host.
                    checkHostResponse(request.getHostType(), responseCode);
                    result = app.http.AsyncRequest.toJsonResult(responseCode);
                }
            } catch (SocketTimeoutException e) {
                result = app.http.AsyncRequest.toJsonResult(-2);
                checkHostResponse(request.getHostType(), -2);
            } catch (Exception e) {
                result = app.http.AsyncRequest.toJsonResult(-3);
                checkHostResponse(request.getHostType(), -3);
            } finally {
                // The finally block closes all three streams on every path, including the early
                // returns after a stop or cancel check.
                closeQuietly(raf);
                closeQuietly(out);
                closeQuietly(inputStream);
            }
            // Only attempts that reach the end of the try block are logged; the early returns skip
            // this part.
            Logger.logDebugMessage("==============================================");
            Logger.logDebugMessage("url = " + request.buildUrl());
            Logger.logDebugMessage("params = " + request.buildFormBody());
            Logger.logDebugMessage("request time = " + (System.currentTimeMillis() - requestStartTime));
            Logger.logDebugMessage("result = " + result);
            return result;
        }

        /**
         * Each parameter becomes its own part: a delimiter, a Content-Disposition line with the
         * name, a blank line, then the value and a CRLF. A failure on one parameter is printed and
         * the loop moves on to the rest.
         */
        private void writeParams(DataOutputStream out, HttpRequest request) {
            List<HttpRequest.NameValue> params = request.getParams();
            if (!CommonUtils.isListEmpty(params)) {
                for (HttpRequest.NameValue param : params) {
                    try {
                        StringBuffer cParams = new StringBuffer();
                        cParams.append("--")
                                .append(boundary)
                                .append("\r\n")
                                .append("Content-Disposition: form-data; name=\"")
                                .append(param.name).append("\"")
                                .append("\r\n")
                                .append("\r\n")
                                .append(param.value)
                                .append("\r\n");
                        out.write(cParams.toString().getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * The caller passes request.getFileName() as fileMIME; when it is non-null it is used
         * verbatim as the Content-Type, and the file name is left unchanged.
         */
        private void writeFilePart(DataOutputStream out, String formField, File file, int fileType, String fileMIME) {
            String filename = file.getName();
            String mime = fileMIME;
            if (null == mime) {
                // A .jpg or .wav extension is added only when the name has no dot; "photo" becomes
                // "photo.jpg", while "photo.png" keeps its name but is still sent as image/jpeg.
                if (fileType == 3) {
                    if (!filename.contains(".")) { // no image file extension
                        filename = filename + ".jpg";
                    }
                    mime = "image/jpeg";
                } else if (fileType == 0) {
                    if (!filename.contains(".")) { // no audio file extension
                        filename = filename + ".wav";
                    }
                    mime = "audio/wav";
                } else {
                    mime = "application/octet-stream";
                }
            }
            try {
                StringBuffer params = new StringBuffer();
                params.append("--")
                        .append(boundary)
                        .append("\r\n")
                        .append("Content-Disposition:form-data; name=\"" + formField + "\"; filename=\"" + filename + "\"\r\n")
                        .append("Content-Type:" + mime + "\r\n")
                        .append("\r\n");
                out.write(params.toString().getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void reportProgress(long uploadedSize) {
            if (progressListener != null) {
                progressListener.onProgress(key, totalSize, uploadedSize);
            }
        }

        private void checkHostResponse(UrlConfig.HostType hostType, int requestCode) {
            // Legacy hosts and HOST_TYPE_NULL never retry. On other hosts, a negative code or
            // anything from 400 up switches the host and asks for another attempt; for example 503
            // retries, while 200 or 302 leave needRetry false.
            if (hostType == UrlConfig.HostType.HOST_TYPE_OLD_MISC || hostType == UrlConfig.HostType.HOST_TYPE_OLD_APP
                    || hostType == UrlConfig.HostType.HOST_TYPE_OLD_UPGRADE || hostType == UrlConfig.HostType.HOST_TYPE_NULL) {
                // old platform need't to reset host.
                needRetry = false;
                return;
            }
            if (requestCode < 0 || requestCode >= 400) {
                UrlConfig.updateHost(hostType);
                needRetry = true;
            }
        }

        /**
         * For example, with elapsedBase 0, startTime 1000 and the clock at 1012 seconds, the
         * result is 12; before any attempt it is just elapsedBase.
         */
        public long getElapsedTime() {
            return startTime == 0? elapsedBase : elapsedBase + System.currentTimeMillis() / 1000 - startTime;
        }

        /**
         * result must be the JSON string that onResult returned; if parsing fails the error is
         * printed and the listener is not called.
         */
        @Override
        public void deliver(Object result) {
            if (listener != null) {
                try {
                    JSONObject json = new JSONObject((String) result);
                    listener.onResult(ErrorCodes.parseResultCode(json), key, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The loop stops at the first attempt that leaves needRetry false, including one ended
         * early by stop or cancel. With a host count of 3 and two 500 responses before a 200,
         * doRequest runs three times; if every attempt fails, the last result is returned, and a
         * count of 0 returns null.
         */
        @Override
        public Object onResult(int retryTimes, Object request) {
            UploadRequest upload = (UploadRequest) request;
            Logger.logDebugMessage(String.format("start web request: is old platform = %b, url = %s", upload.legacyHost, upload.buildUrl()));
            maxRetries = UrlConfig.hostCountOrDefault(upload.getHostType());
            String result = null;
            for (int i = 0; i < maxRetries; ++i) {
                result = doRequest(upload);
                Logger.logDebugMessage(String.format("requestAgainTimes =  %d -- needRequestAgain = %b", maxRetries, needRetry));
                if (!needRetry) {
                    break;
                }
            }
            return result;
        }
    }
}
