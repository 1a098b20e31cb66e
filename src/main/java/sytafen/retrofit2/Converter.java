/*
 * Project converter (Retrofit's Converter in the project's form): turns a value into another, a
 * response body into the object it holds or an object into a request body. Implementations name
 * the method n or convert; each default hands over to the other, so one of the two must be
 * overridden.
 */
package sytafen.retrofit2;

import java.io.IOException;

public interface Converter {

    default Object n(Object value) throws IOException {
        return convert(value);
    }

    default Object convert(Object value) throws IOException {
        return n(value);
    }
}
