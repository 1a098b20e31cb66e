/*
 * Project call adapter (Retrofit's CallAdapter in the project's form): L is the response type,
 * H adapts a call into what the service method returns.
 */
package sytafen.retrofit2;

import java.lang.reflect.Type;

public interface CallAdapter {

    Type L();

    Object H(OkHttpCall call);
}
