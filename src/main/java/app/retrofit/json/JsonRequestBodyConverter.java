/*
 * Turns an object into a request body: the adapter writes it as JSON through a UTF-8 writer into
 * an in-memory okio Buffer, whose bytes are then copied out and paired with the application/json
 * media type in an OkHttp RequestBody.
 */
package app.retrofit.json;

import json.JsonContext;
import json.JsonTypeAdapter;

import okio.Buffer;

import http.media.ContentType;

import java.io.EOFException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import okhttp3.RequestBody;

import sytafen.retrofit2.Converter;

public final class JsonRequestBodyConverter implements Converter {
    public static final ContentType jsonMediaType = ContentType.parse("application/json; charset=UTF-8");
    public static final Charset utf8 = Charset.forName("UTF-8");
    public final JsonContext gson;
    public final JsonTypeAdapter adapter;

    public JsonRequestBodyConverter(JsonContext gson, JsonTypeAdapter adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public Object n(Object value) {
        Buffer buffer = new Buffer();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(buffer.outputStream(), utf8);
        W3.UncheckedCloseJsonWriter jsonWriter = gson.c(outputStreamWriter);
        adapter.b(jsonWriter, value);
        // Closing comes before the read; any bytes still held inside the writer when the buffer is
        // read would be missing from the body.
        jsonWriter.close();
        byte[] bytes;
        try {
            bytes = buffer.readByteArray(buffer.size());
        } catch (EOFException e) {
            throw new AssertionError(e);
        }
        return RequestBody.create(bytes, jsonMediaType.mediaType);
    }
}
