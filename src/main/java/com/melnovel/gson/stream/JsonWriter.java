/*
 * Writes JSON tokens to a stream (the device layer's Gson stream writer).
 */
package com.melnovel.gson.stream;

import java.io.Writer;

public class JsonWriter extends com.google.gson.stream.JsonWriter {
    public JsonWriter(Writer out) {
        super(out);
    }
}
