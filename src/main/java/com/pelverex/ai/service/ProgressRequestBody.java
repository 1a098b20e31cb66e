/*
 * Wraps a MultipartBody so its upload can be observed. Length and content type are delegated
 * unchanged. writeTo routes the bytes through a ProgressSink, which is built with this body and
 * the real sink, before they reach OkHttp. The ProgressForwarder is kept in a final field.
 */
package com.pelverex.ai.service;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

import callbacks.ProgressForwarder;

public final class ProgressRequestBody extends RequestBody {
    public final MultipartBody body;
    public final ProgressForwarder progressListener;

    public ProgressRequestBody(MultipartBody body, ProgressForwarder listener) {
        this.body = body;
        this.progressListener = listener;
    }

    @Override 
    public final long contentLength() throws IOException {
        return this.body.contentLength();
    }

    @Override 
    public final MediaType contentType() {
        return this.body.contentType();
    }

    @Override 
    public final void writeTo(BufferedSink sink) throws IOException {
        // Buffering the ProgressSink lets the multipart body write through the usual BufferedSink
        // API while every byte still passes the wrapper.
        BufferedSink progressSink = Okio.buffer(new ProgressSink(this, sink));
        this.body.writeTo(progressSink);
        // The flush pushes the bytes still buffered into the real sink; without it the tail of the
        // upload could stay behind when writeTo returns.
        progressSink.flush();
    }
}
