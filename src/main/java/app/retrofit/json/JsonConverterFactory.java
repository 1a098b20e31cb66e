/*
 * Supplies converters backed by the shared gson field: for a requested type it wraps the type in a
 * TypeToken, gets an adapter from gson.b, and passes gson and that adapter to the converter it
 * returns.
 */
package app.retrofit.json;

import device.ble.ScanResultHandler;

import json.JsonContext;
import json.JsonTypeAdapter;

import com.pelverex.ai.service.MultiRoleCallback;

import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import sytafen.retrofit2.ConverterFactory;
import sytafen.retrofit2.Converter;

public final class JsonConverterFactory extends ConverterFactory {
    public final JsonContext gson;

    public JsonConverterFactory(JsonContext gson) {
        this.gson = gson;
    }

    @Override
    public Converter requestBodyConverter(Type type) {
        TypeToken<?> typeToken = TypeToken.get(type);
        JsonContext gson = this.gson;
        JsonTypeAdapter adapter = gson.b(typeToken);
        return new JsonRequestBodyConverter(gson, adapter);
    }

    /**
     * Same adapter lookup as requestBodyConverter, but the pair goes into a MultiRoleCallback.
     */
    @Override
    public Converter responseBodyConverter(Type type, Annotation[] annotations, ScanResultHandler handler) {
        TypeToken<?> typeToken = TypeToken.get(type);
        JsonContext gson = this.gson;
        JsonTypeAdapter adapter = gson.b(typeToken);
        return new MultiRoleCallback(gson, adapter);
    }
}
