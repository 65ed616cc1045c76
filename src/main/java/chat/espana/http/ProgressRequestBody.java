/*
 * Wraps a multipart body so that each chunk written to the network reports cumulative upload
 * progress as a percentage. The type, length and bytes all come from the wrapped body, and the
 * caller-supplied length is used only as the divisor.
 */
package chat.espana.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ProgressRequestBody extends RequestBody {
    private int bytesWritten;
    private final int contentLength;
    private final RequestBody delegate;
    private final ProgressListener listener;

    public interface ProgressListener {
        void onProgress(float percent);
    }

    public ProgressRequestBody(MultipartBody body, int length, ProgressListener progressListener) {
        delegate = body;
        listener = progressListener;
        contentLength = length;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Reset on every write, so a retried upload counts from zero again.
        bytesWritten = 0;
        BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink) {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                bytesWritten += byteCount;
                // For example, 5000 bytes written out of a given length of 20000 reports 25.0. A
                // given length of 0 makes the float division yield Infinity.
                float progress = (bytesWritten * 100f) / contentLength;
                if (listener != null) {
                    listener.onProgress(progress);
                }
                super.write(source, byteCount);
            }
        });
        delegate.writeTo(bufferedSink);
        // Flushing pushes the last buffered chunk through the counting sink, so the final progress
        // is reported and the bytes reach the real sink.
        bufferedSink.flush();
    }
}
