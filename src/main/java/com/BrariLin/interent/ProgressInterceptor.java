/*
 * An OkHttp interceptor that swaps each outgoing request body for a wrapper that counts bytes
 * while OkHttp writes them. After each write it reports the running total and the declared length
 * to the listener. Requests without a body pass through untouched, and the listener runs on
 * whatever thread writes the body.
 */
package com.BrariLin.interent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Reports how many bytes of the request body have been written to its ProgressListener.
 */
public class ProgressInterceptor implements Interceptor {

    public interface ProgressListener {
        /**
         * contentLength is whatever the wrapped body declares; OkHttp uses -1 when the length is
         * unknown.
         */
        void onProgress(long bytesWritten, long contentLength);
    }

    private final ProgressListener progressListener;

    public ProgressInterceptor(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody body = request.body();
        // Requests such as GET carry no body, so there is nothing to count.
        if (body == null) {
            return chain.proceed(request);
        }
        // contentType and contentLength delegate to the wrapped body, so the headers OkHttp
        // derives from them stay the same.
        RequestBody progressBody = new RequestBody() {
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
                // The length is read once before writing, so every callback for this body reports
                // the same total.
                long contentLength = contentLength();
                Sink countingSink = new ForwardingSink(sink) {
                    private long bytesWritten = 0;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        // Bytes are counted only after the forwarded write returns, so a failed
                        // write is never reported as progress.
                        super.write(source, byteCount);
                        bytesWritten += byteCount;
                        // For example, a 3000-byte body written in chunks of 2048 and 952 reports
                        // (2048, 3000) and then (3000, 3000).
                        progressListener.onProgress(bytesWritten, contentLength);
                    }
                };
                BufferedSink bufferedSink = Okio.buffer(countingSink);
                body.writeTo(bufferedSink);
                // The Okio buffer holds bytes until flushed. Without the flush, the tail of the
                // body would not reach the sink, or be counted, before writeTo returns.
                bufferedSink.flush();
            }
        };
        // The request is rebuilt with the same method and headers; only the body is replaced.
        return chain.proceed(request.newBuilder().method(request.method(), progressBody).build());
    }
}
