/*
 * Project built-in converters (Retrofit's BuiltInConverters in the project's form): request and
 * response bodies pass through as OkHttp bodies, a Void response gives null. a is set by the
 * builder (the check for Kotlin's Unit, which the project does not use).
 */
package sytafen.retrofit2;

import device.ble.ScanResultHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public final class b_2 extends i_2 {
    public boolean a;

    @Override
    public j_2 a(Type type) {
        if (RequestBody.class.isAssignableFrom(d_2.rawType(type))) {
            return new j_2() {
                @Override
                public Object n(Object value) {
                    return value;
                }
            };
        }
        return null;
    }

    @Override
    public j_2 b(Type type, Annotation[] annotations, ScanResultHandler retrofit) {
        if (type == ResponseBody.class) {
            return new j_2() {
                @Override
                public Object n(Object value) {
                    return value;
                }
            };
        }
        if (type == Void.class) {
            return new j_2() {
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
