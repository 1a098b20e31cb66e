/*
 * Project call adapter (Retrofit's CallAdapter in the project's form): responseType is the response
 * type, adapt adapts a call into what the service method returns.
 */
package sytafen.retrofit2;

import java.lang.reflect.Type;

public interface CallAdapter {

    Type responseType();

    Object adapt(OkHttpCall call);
}
