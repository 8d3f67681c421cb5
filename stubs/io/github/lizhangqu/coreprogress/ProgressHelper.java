/*
 * Replacement for the coreprogress library (see ProgressListener.java): wraps a request body so that
 * the listener hears of each part that OkHttp writes.
 */
package io.github.lizhangqu.coreprogress;

import java.io.IOException;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Reports progress on the thread that writes the body, each time the buffered wrapper passes bytes
 * on, giving percent 0 when the length is unknown and speed measured from the start of writeTo.
 */
public final class ProgressHelper {
    public static RequestBody withProgress(final RequestBody body, final ProgressListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                final long start = System.nanoTime();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        float seconds = Math.max(System.nanoTime() - start, 1) / 1e9f;
                        listener.onProgressChanged(written, total, total > 0 ? (float) written / total : 0f, written / seconds);
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }
}
