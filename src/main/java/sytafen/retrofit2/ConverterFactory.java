/*
 * Project converter factory (Retrofit's Converter.Factory in the project's form):
 * requestBodyConverter gives the converter of a request body's type, responseBodyConverter that
 * of a response body's type; null means this factory does not handle the type.
 */
package sytafen.retrofit2;

import device.ble.ScanResultHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public abstract class ConverterFactory {

    public Converter requestBodyConverter(Type type) {
        return null;
    }

    public Converter responseBodyConverter(Type type, Annotation[] annotations, ScanResultHandler retrofit) {
        return null;
    }
}
