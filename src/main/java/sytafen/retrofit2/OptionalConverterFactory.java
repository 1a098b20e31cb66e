/*
 * Project optional converter factory (Retrofit's OptionalConverterFactory in the project's form):
 * an Optional response type gets the body wrapped in an Optional (empty for no body).
 */
package sytafen.retrofit2;

import device.ble.ScanResultHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Optional;

public final class OptionalConverterFactory extends ConverterFactory {
    public static final OptionalConverterFactory INSTANCE = new OptionalConverterFactory();

    @Override
    public Converter responseBodyConverter(Type type, Annotation[] annotations, ScanResultHandler retrofit) {
        if (CallAdapterFactory.rawType(type) != Optional.class) {
            return null;
        }
        return new Converter() {
            @Override
            public Object n(Object value) {
                return Optional.ofNullable(value);
            }
        };
    }
}
