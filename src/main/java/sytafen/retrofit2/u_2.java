/*
 * Project optional converter factory (Retrofit's OptionalConverterFactory in the project's form):
 * an Optional response type gets the body wrapped in an Optional (empty for no body).
 */
package sytafen.retrofit2;

import device.ble.ScanResultHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Optional;

public final class u_2 extends i_2 {
    public static final u_2 a = new u_2();

    @Override
    public j_2 b(Type type, Annotation[] annotations, ScanResultHandler retrofit) {
        if (d_2.rawType(type) != Optional.class) {
            return null;
        }
        return new j_2() {
            @Override
            public Object n(Object value) {
                return Optional.ofNullable(value);
            }
        };
    }
}
