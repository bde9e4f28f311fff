/*
 * Runs HTTP file downloads and multipart file uploads through one lazily created shared manager.
 * The static entry points wrap the caller's callback in a DownloadTask or UploadTask and hand it,
 * with the request, to a connection from getIdleConnection. Each task's onResult does the blocking
 * network work and returns a value that its deliver method casts back and passes to the callback.
 * Both tasks share a cancel flag from BaseTask that they poll between steps, and uploads retry
 * across hosts while a failure is marked as worth repeating. cancelAll drops the shared manager
 * and stops its workers, so the next call builds a fresh one.
 */
package app.http;

import com.cydedex.support.util.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.CommonUtils;

public class RequestManager extends AsyncRequest
{
    /**
     * One boundary string, chosen once per class load, separates every part of every upload body
     * in the process; the Content-Type header set in doUpload and the part separators must all use
     * this same value.
     */
    private static final String boundary = UUID.randomUUID().toString();
    /**
     * Read without a lock in getSharedManager; volatile makes a manager built under the lock fully
     * visible to threads that then skip the lock.
     */
    protected static volatile RequestManager sharedManager = null;

    /**
     * Upload results arrive here with a code taken from the parsed response JSON by
     * ErrorCodes.parseResultCode.
     */
    public interface JsonCallback
    {
        public void onJson(int resultCode, JSONObject json);
    }

    public interface FileCallback
    {
        public void onFileResult(int resultCode, File file);
    }

    /**
     * DownloadTask checks for this subtype with instanceof; only then does it read the content
     * length and call onProgress after each buffer.
     */
    public interface ProgressCallback extends FileCallback
    {
        public void onProgress(long totalLen, long finishLen);
    }

    /**
     * Being only a FileCallback, an instance passed to download gets onFileResult alone; nothing
     * in this class calls its onProgress or onFinished.
     */
    public interface FileTaskListener extends FileCallback
    {
        public void onProgress(long totalLen, long finishLen);

        public void onFinished(int resultCode, File file, String url);
    }

    private RequestManager()
    {
    }

    public static TaskHandle download(HttpRequest request, String savePath, FileCallback callback)
    {
        Logger.logDebugMessage("url = " + request.buildUrl() + " -- savePath = " + savePath);
        Logger.logDebugMessage("params = " + request.buildQueryString());
        return getSharedManager().startDownload(request, savePath, callback);
    }

    /**
     * Takes the same path as download; the narrower parameter type only ensures the callback will
     * receive progress reports.
     */
    public static TaskHandle downloadWithProgress(HttpRequest request, String savePath, ProgressCallback callback)
    {
        Logger.logDebugMessage("url = " + request.buildUrl() + " -- savePath = " + savePath);
        Logger.logDebugMessage("params = " + request.buildQueryString());
        return getSharedManager().startDownload(request, savePath, callback);
    }

    public static TaskHandle upload(UploadRequest request, JsonCallback callback)
    {
        return getSharedManager().startUpload(request, callback);
    }

    /**
     * Double-checked creation: the first null check skips the lock once a manager exists, and the
     * second, under the lock, stops two threads that both saw null from each building a manager.
     */
    protected static RequestManager getSharedManager()
    {
        RequestManager local = sharedManager;
        if (local == null)
        {
            synchronized (RequestManager.class)
            {
                local = sharedManager;
                if (local == null)
                {
                    local = new RequestManager();
                    sharedManager = local;
                }
            }
        }
        return local;
    }

    /**
     * The manager is detached under the same lock used for creation, so a concurrent
     * getSharedManager either gets the old one before the swap or builds a new one after it;
     * stopWorkers runs outside the lock.
     */
    public static void cancelAll()
    {
        Logger.logInfoMessage("NewLoadRequest -- stopAllTask()");
        RequestManager local;
        synchronized (RequestManager.class)
        {
            local = sharedManager;
            sharedManager = null;
        }
        if (local != null)
        {
            local.stopWorkers();
        }
    }

    /**
     * A null request yields a null handle rather than TaskHandle.NOOP_HANDLE, so callers of
     * download must handle null.
     */
    private TaskHandle startDownload(HttpRequest request, String savePath, FileCallback callback)
    {
        if (null != request)
        {
            RequestCallback rc = new DownloadTask(savePath, callback);
            // The request code 0 is not read by either task's onResult.
            return getIdleConnection().execute(0, request, rc);
        }
        return null;
    }

    private TaskHandle startUpload(UploadRequest request, JsonCallback callback)
    {
        if (null != request)
        {
            RequestCallback rc = new UploadTask(callback);
            return getIdleConnection().execute(0, request, rc);
        }
        return null;
    }

    /**
     * Performs one multipart POST per attempt and repeats it on failures that checkResponseCode
     * marks as retryable; the result is always a JSON string.
     */
    class UploadTask extends BaseTask
    {
        final JsonCallback callback;
        protected long totalLength = -1;
        /**
         * Set from UrlConfig.hostCountOrDefault at the start of onResult and bounds the number of
         * attempts.
         */
        private int retryTimes = 1;
        /**
         * Reset before each attempt; only checkResponseCode sets it true, so a 200 response, a
         * cancellation or an empty file ends the retry loop.
         */
        private boolean needRequestAgain = false;

        final boolean resumable;

        public UploadTask(JsonCallback callback)
        {
            this.callback = callback;
            this.resumable = false;
        }

        /**
         * Writes only the header of the file part (boundary line, disposition with form and file
         * name, content type, blank line); doUpload streams the file bytes and the closing
         * boundary after it.
         */
        private void writeFilePart(DataOutputStream dos, String formName, File file, int fileType)
        {
            final String BOUNDARY_PREFIX = "--";
            final String CONTENT_DISPOSITION_PREFIX = "Content-Disposition:form-data; ";
            final String CONTENT_TYPE_PREFIX = "Content-Type:";

            String fileName = file.getName();
            String fileContentType = "";
            // Type 3 becomes image/jpeg and type 0 audio/wav, each adding an extension only when
            // the name has no dot: type 3 turns photo into photo.jpg but leaves photo.png alone;
            // any other type is sent as application/octet-stream with the name unchanged.
            if (fileType == 3)
            {
                fileContentType = "image/jpeg";
                if (!fileName.contains("."))
                {
                    fileName += ".jpg";
                }
            }
            else if (fileType == 0)
            {
                fileContentType = "audio/wav";
                if (!fileName.contains("."))
                {
                    fileName += ".wav";
                }
            }
            else
            {
                fileContentType = "application/octet-stream";
            }

            try
            {
                StringBuffer sb = new StringBuffer();
                sb.append(BOUNDARY_PREFIX).append(boundary).append("\r\n").append(CONTENT_DISPOSITION_PREFIX).
                        append("name=\"" + formName + "\"; filename=\"" + fileName + "\"" + "\r\n").append(CONTENT_TYPE_PREFIX)
                        .append(fileContentType).append("\r\n").append("\r\n");
                // getBytes() uses the platform default charset, so non-ASCII form or file names
                // are encoded with it; exceptions are printed and not rethrown.
                dos.write(sb.toString().getBytes());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private void onUploadProgress(long currentLength)
        {
        }

        /**
         * Legacy host types and the null host type never retry; for other hosts a negative code
         * (-2 on timeout, -3 on other exceptions) or an HTTP status of 400 or above asks
         * UrlConfig.updateHost to switch hosts and flags another attempt, while codes from 201 to
         * 399 leave the flag as onResult reset it.
         */
        private void checkResponseCode(final UrlConfig.HostType hostType, int responseCode)
        {

            if (hostType == UrlConfig.HostType.HOST_TYPE_OLD_MISC ||
                    hostType == UrlConfig.HostType.HOST_TYPE_OLD_APP ||
                    hostType == UrlConfig.HostType.HOST_TYPE_OLD_UPGRADE ||
                    hostType == UrlConfig.HostType.HOST_TYPE_NULL)
            {
                needRequestAgain = false;
            }
            else if (responseCode < 0 || responseCode >= 400)
            {
                UrlConfig.updateHost(hostType);
                needRequestAgain = true;
            }

        }

        /**
         * Returns a JSON string: the response body on HTTP 200, otherwise a result built by
         * toJsonResult from the status, from -2 on socket timeout, from -3 on any other exception,
         * or from -5 when cancelled or nothing was sent.
         */
        private String doUpload(UploadRequest request)
        {
            long start_time = System.currentTimeMillis();
            String result = toJsonResult(-5);
            if (isCancelled())
            {
                return result;
            }

            URL url = null;
            HttpURLConnection conn = null;
            DataOutputStream dos = null;
            FileInputStream fis = null;
            InputStream is = null;
            File file;

            try
            {
                url = new URL(request.buildUrl());
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("connection", "keep-alive");
                // The read timeout comes from sampleCount and the connect timeout from chunkSize,
                // both in milliseconds as HttpURLConnection expects.
                conn.setReadTimeout(request.sampleCount);
                conn.setConnectTimeout(request.chunkSize);
                // The boundary named in this header must match the one written before each part
                // and in the closing line.
                conn.setRequestProperty("Content-Type", "multipart/form-data" + ";boundary=" + boundary);
                dos = new DataOutputStream(conn.getOutputStream());

                if (isCancelled())
                {
                    return result;
                }

                // Order matters: plain form fields, then the file part header, then raw file
                // bytes, then CRLF and the closing boundary with its trailing two dashes.
                writeFormFields(dos, request);
                file = request.getFile();

                // A missing file path ends the attempt with the -5 result and no response is read.
                if (isCancelled() || file == null)
                {
                    return result;
                }
                writeFilePart(dos, request.getFormField(), file, request.getFileType());
                if (resumable)
                {
                    totalLength = file.length();
                }

                fis = new FileInputStream(file);

                byte[] buf = new byte[2048];
                int len = 0;
                long totalLen = 0;
                // Copies the file in 2048-byte chunks, checking the cancel flag before each read;
                // a cancel stops copying and skips the response.
                while (!isCancelled() && (len = fis.read(buf)) != -1)
                {
                    dos.write(buf, 0, len);
                    totalLen += len;
                    onUploadProgress(totalLen);
                }

                // An empty file leaves totalLen at 0, so the body is never closed and the initial
                // -5 result is returned.
                if (!isCancelled() && totalLen > 0)
                {
                    dos.write("\r\n".getBytes());
                    dos.write(("--" + boundary + "--\r\n").getBytes());
                    dos.flush();
                    // getResponseCode sends the buffered body and blocks until the status line
                    // arrives; a timeout here lands in the SocketTimeoutException handler.
                    int code = conn.getResponseCode();
                    if (isCancelled())
                    {
                        return result;
                    }

                    if (code == 200)
                    {
                        if (totalLen < totalLength)
                        {
                            onUploadProgress(totalLength);
                        }
                        // get the response
                        is = conn.getInputStream();
                        result = readStream(is);
                    }
                    else
                    {
                        // Only the non-200 path consults checkResponseCode: a 503 from a
                        // non-legacy host updates the host and triggers the next loop pass.
                        checkResponseCode(request.getHostType(), code);
                        result = toJsonResult(code);
                    }
                }
                else
                {
                    return result;
                }
            }
            catch (SocketTimeoutException e)
            {
                result = toJsonResult(-2);
                checkResponseCode(request.getHostType(), -2);
            }
            catch (Exception e)
            {
                result = toJsonResult(-3);
                checkResponseCode(request.getHostType(), -3);
            }
            finally
            {
                // Runs in every outcome, including the early returns inside the try block.
                closeQuietly(fis);
                closeQuietly(dos);
                closeQuietly(is);
            }

            Logger.logDebugMessage("==============================================");
            Logger.logDebugMessage("url = " + request.buildUrl());
            Logger.logDebugMessage("params = " + request.buildQueryString());
            Logger.logDebugMessage("request time = " + (System.currentTimeMillis() - start_time));
            Logger.logDebugMessage("result = " + result);
            return result;
        }

        /**
         * Writes each parameter as its own part with only a disposition header; a null or empty
         * list writes nothing, and a failed write is printed before the loop moves to the next
         * parameter.
         */
        private void writeFormFields(DataOutputStream dos, HttpRequest request)
        {
            List<HttpRequest.NameValue> params = request.getParams();
            if (!CommonUtils.isListEmpty(params))
            {
                for (HttpRequest.NameValue param : params)
                {
                    try
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append("--").append(boundary).append("\r\n").append("Content-Disposition: form-data; name=\"").
                                append(param.name).append("\"").append("\r\n").append("\r\n").append(param.value).append("\r\n");
                        dos.write(sb.toString().getBytes());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void deliver(Object data)
        {
            if (callback != null)
            {
                try
                {
                    // data is the string returned by onResult; if it is not valid JSON the
                    // exception is printed and the callback is not invoked.
                    JSONObject json = new JSONObject((String) data);
                    int resultCode = ErrorCodes.parseResultCode(json);
                    callback.onJson(resultCode, json);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Makes up to hostCountOrDefault attempts: with 3 hosts, a timeout on the first switches
         * hosts and sets needRequestAgain, and a 200 on the second breaks out with that body. If
         * every attempt fails, the last attempt's result is returned.
         */
        @Override
        public Object onResult(int requestCode, Object obj)
        {
            UploadRequest request = (UploadRequest) obj;
            Logger.logDebugMessage(String.format("start web request: is old platform = %b, url = %s", request.legacyHost, request.buildUrl()));

            String result = null;

            retryTimes = UrlConfig.hostCountOrDefault(request.getHostType());
            for (int i = 0; i < retryTimes; i++)
            {
                // Cleared here because doUpload only ever sets it to true.
                needRequestAgain = false;
                result = doUpload(request);
                Logger.logDebugMessage(String.format("requestAgainTimes =  %d -- needRequestAgain = %b", retryTimes, needRequestAgain));
                if (!needRequestAgain)
                {
                    break;
                }
            }


            return result;
        }
    }

    /**
     * Fetches a URL into savePath and hands a DownloadResult to deliver; resultCode is 0 on
     * success, the HTTP status on non-200, -2 on timeout, -3 on other exceptions, and keeps its -5
     * default when cancelled or the file cannot be prepared.
     */
    class DownloadTask extends BaseTask
    {
        final String savePath;
        final FileCallback callback;
        final ProgressCallback progressCallback;
        protected long contentLength = -1;
        /**
         * Decided once from the callback type; when false, contentLength is never read from the
         * response.
         */
        final boolean reportsLength;

        public DownloadTask(String savePath, FileCallback callback)
        {
            this.savePath = savePath;
            this.callback = callback;
            if (callback instanceof ProgressCallback)
            {
                this.progressCallback = (ProgressCallback) callback;
            }
            else
            {
                this.progressCallback = null;
            }
            this.reportsLength = this.progressCallback != null;
        }

        /**
         * Creates missing parent directories and an empty file; on IOException it returns null,
         * which onResult handles like a cancellation. An existing file is reused and then
         * truncated by FileOutputStream.
         */
        private File prepareFile(String filePath)
        {
            File file = null;
            try
            {
                file = new File(filePath);
                File dir = file.getParentFile();
                if (!dir.exists())
                {
                    dir.mkdirs();
                }
                if (!file.exists())
                {
                    file.createNewFile();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                file = null;
            }
            return file;
        }

        /**
         * Sends contentLength as the total, which stays -1 while the server has given no length.
         */
        private void reportProgress(long finished)
        {
            if (progressCallback != null)
            {
                progressCallback.onProgress(contentLength, finished);
            }
        }

        /**
         * Sends the query string as a form-encoded body and writes nothing when it is null or
         * empty. Headers are set before getOutputStream because HttpURLConnection rejects request
         * properties once it is connected.
         */
        private void writeRequestBody(HttpURLConnection conn, HttpRequest request)
        {
            String paramsBuilder = request.buildQueryString();
            if (CommonUtils.isNullOrEmpty(paramsBuilder))
            {
                return;
            }
            OutputStream os = null;
            try
            {
                byte[] postData = paramsBuilder.getBytes("UTF-8");
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
                os = conn.getOutputStream();
                os.write(postData);
                os.flush();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                closeQuietly(os);
            }
        }

        /**
         * Any exception here, including one thrown by the callback itself, leads to a second
         * onFileResult call with the same code and a null file.
         */
        @Override
        public void deliver(Object obj)
        {
            try
            {
                if (callback != null)
                {
                    DownloadResult result = (DownloadResult) obj;
                    callback.onFileResult(result.resultCode, result.file);
                }
            }
            catch (Exception e)
            {
                if (callback != null)
                {
                    callback.onFileResult(((DownloadResult) obj).resultCode, null);
                }
                e.printStackTrace();
            }
        }

        class DownloadResult
        {
            public File file = null;
            public int resultCode = -5;
        }

        /**
         * The connection's input, output and caching flags come from the request's method
         * descriptor, and a body is written only for methods that declare one.
         */
        @Override
        public Object onResult(int requestCode, Object obj)
        {
            DownloadResult result = new DownloadResult();
            if (isCancelled())
            {
                return result;
            }
            long start_time = System.currentTimeMillis();
            HttpRequest request = (HttpRequest) obj;
            HttpRequest.HttpMethod method = request.getMethod();
            InputStream in = null;
            FileOutputStream out = null;
            HttpURLConnection conn = null;
            try
            {
                URL url = new URL(request.buildUrl());
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(method.supportsParams);
                conn.setDoOutput(method.hasBody);
                conn.setUseCaches(method.cacheable);
                conn.setRequestMethod(method.name);
                conn.setReadTimeout(request.sampleCount);
                conn.setConnectTimeout(request.chunkSize);
                if (method.hasBody)
                {
                    writeRequestBody(conn, request);
                }
                // For methods with a body, writeRequestBody has already opened the connection, and
                // a repeated connect call has no effect.
                conn.connect();

                int code = conn.getResponseCode();

                if (code == 200)
                {
                    in = conn.getInputStream();
                    if (isCancelled() || in == null)
                    {
                        return result;
                    }
                    // The file is created only after a 200 response, so failed requests leave no
                    // empty file behind.
                    result.file = prepareFile(savePath);
                    if (isCancelled() || result.file == null)
                    {
                        return result;
                    }

                    // getContentLength returns -1 when the header is absent or does not fit in an
                    // int.
                    if (reportsLength)
                    {
                        contentLength = conn.getContentLength();
                    }
                    out = new FileOutputStream(result.file);
                    byte[] buffer = new byte[2048];
                    int length;
                    long total = 0;

                    // Stops at end of stream or on cancel; each chunk is written and then reported
                    // with the running total.
                    while (!isCancelled() && (length = in.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, length);
                        total += length;
                        reportProgress(total);
                    }
                    // A cancel during copying deletes the partial file and keeps resultCode at -5.
                    if (isCancelled())
                    {
                        if (result.file.exists())
                        {
                            result.file.delete();
                        }
                        result.file = null;
                    }
                    else
                    {
                        out.flush();

                        // no content length from the server: report the bytes read as the total
                        if (0 < total && contentLength < 0)
                        {
                            // Example: 5000 bytes with no length header report (-1, 2048), (-1,
                            // 4096) and (-1, 5000) in the loop and then (5000, 5000) here, so
                            // listeners end on a completed state.
                            contentLength = total;
                            reportProgress(total);
                        }

                        result.resultCode = 0;
                    }
                }
                else
                {
                    // The HTTP status itself, such as 404, becomes resultCode while file stays
                    // null.
                    result.resultCode = code;
                }
            }
            catch (SocketTimeoutException e)
            {
                e.printStackTrace();
                result.resultCode = -2;
                result.file = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result.resultCode = -3;
                result.file = null;
            }
            finally
            {
                closeQuietly(in);
                closeQuietly(out);
                // conn is null only if building the URL or opening the connection failed.
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
            Logger.logDebugMessage("==============================================");
            Logger.logDebugMessage("url = " + request.buildUrl());
            Logger.logDebugMessage("params = " + request.buildQueryString());
            Logger.logDebugMessage("request time = " + (System.currentTimeMillis() - start_time));
            Logger.logDebugMessage("result = " + result.resultCode);
            return result;
        }
    }

    /**
     * Cancellation is cooperative: cancel only sets the flag, and the tasks poll isCancelled
     * between steps, so a blocking connect or read finishes before the task notices.
     */
    abstract class BaseTask implements RequestCallback, Cancelable
    {
        /**
         * volatile so that a cancel from another thread is seen at the worker's next check.
         */
        volatile boolean cancelled = false;

        @Override
        public boolean cancel()
        {
            // Reports success every time, even if the task has already finished.
            cancelled = true;
            return true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }
    }
}
