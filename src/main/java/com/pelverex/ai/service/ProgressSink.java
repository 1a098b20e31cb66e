/*
 * Wraps an okio sink to count bytes while a request body is written. After each write, it posts
 * the running total and the body length to the upload listener's handler.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.RecorderCallback;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;

import callbacks.ProgressForwarder;

public final class ProgressSink extends ForwardingSink {
    public long bytesWritten;
    public long contentLength;
    public final ProgressRequestBody owner;

    public ProgressSink(ProgressRequestBody owner, BufferedSink sink) {
        super(sink);
        this.bytesWritten = 0L;
        this.contentLength = 0L;
        this.owner = owner;
    }

    @Override
    public final void write(Buffer buffer, long byteCount) throws IOException {
        super.write(buffer, byteCount);
        // Zero means not yet read. The body's length is fetched on the first write and fetched
        // again each time it comes back as zero.
        if (this.contentLength == 0) {
            this.contentLength = this.owner.body.contentLength();
        }
        // For example, writes of 8192 and then 4096 bytes report 8192 and then 12288 as written.
        this.bytesWritten += byteCount;
        long written = this.bytesWritten;
        long total = this.contentLength;
        ProgressForwarder listener = this.owner.progressListener;
        // Assumes the listener's holder is a WebSocketHolder and its callback a RecorderCallback;
        // the progress task is posted to that holder's handler.
        WebSocketHolder holder = (WebSocketHolder) listener.holder;
        holder.handler.post(new Mp3SaveFailureTask((RecorderCallback) listener.callback, written, total));
    }
}
