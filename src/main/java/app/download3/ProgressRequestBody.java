package app.download3;

import cydedex.storage.StorageConfig;
import file2.FileTransferListener;
import java.io.File;
import java.io.IOException;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Reports upload progress as a percentage of the delegate's content length. The byte count
 * accumulates across the writes of one writeTo call.
 */
public final class ProgressRequestBody extends RequestBody {

    private RequestBody delegate;
    private File file;
    private FileTransferListener listener;

    private BufferedSink bufferedSink;


    public ProgressRequestBody(RequestBody delegate, File file, FileTransferListener listener) {
        this.delegate = delegate;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    // 包装 sink，写入时回调上传进度
    private Sink wrapSource(Sink source) {
        return new ForwardingSink(source) {
            long bytesRead = 0L;

            @Override
            public void write(Buffer sink, long byteCount) throws IOException {
                super.write(sink, byteCount);

                bytesRead += byteCount;

                // The division is done in long before the float conversion. For example, 5 MB sent
                // of 20 MB gives 25.
                float progress = bytesRead * 100 / delegate.contentLength();

                listener.onProgress(file, StorageConfig.ClearType.Common, (int) progress);
            }
        };
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each writeTo wraps the sink it is given, so a second write (a retry or a redirect) goes
        // to the current request and its progress counts from zero again.
        bufferedSink = Okio.buffer(wrapSource(sink));
        delegate.writeTo(bufferedSink);

        // Flushing pushes the last buffered bytes through the wrapper, so final progress is
        // reported before writeTo returns.
        bufferedSink.flush();
    }
}
