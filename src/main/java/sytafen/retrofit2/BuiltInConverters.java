/*
 * Project built-in converters (Retrofit's BuiltInConverters in the project's form): request and
 * response bodies pass through as OkHttp bodies, a Void response gives null. checkForKotlinUnit is
 * set by the builder (the check for Kotlin's Unit, which the project does not use).
 */
package sytafen.retrofit2;

import device.ble.ScanResultHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public final class BuiltInConverters extends ConverterFactory {
    public boolean checkForKotlinUnit;

    @Override
    public Converter requestBodyConverter(Type type) {
        if (RequestBody.class.isAssignableFrom(CallAdapterFactory.rawType(type))) {
            return new Converter() {
                @Override
                public Object n(Object value) {
                    return value;
                }
            };
        }
        return null;
    }

    @Override
    public Converter responseBodyConverter(Type type, Annotation[] annotations, ScanResultHandler retrofit) {
        if (type == ResponseBody.class) {
            return new Converter() {
                @Override
                public Object n(Object value) {
                    return value;
                }
            };
        }
        if (type == Void.class) {
            return new Converter() {
                @Override
                public Object n(Object value) {
                    ((ResponseBody) value).close();
                    return null;
                }
            };
        }
        return null;
    }
}
