/*
 * Project request body of fixed bytes (OkHttp's RequestBody.create(MediaType, ByteString) in the
 * project's form).
 */
package T4;

import java.io.IOException;

import http.media.ContentType;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.ByteString;

public final class C_2 extends RequestBody {
    public final ContentType a;
    public final ByteString b;

    public C_2(ContentType contentType, ByteString content) {
        this.a = contentType;
        this.b = content;
    }

    @Override
    public MediaType contentType() {
        return a == null ? null : a.mediaType;
    }

    @Override
    public long contentLength() {
        return b.size();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(b);
    }
}
