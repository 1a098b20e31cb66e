/*
 * Project call callback (Retrofit's Callback in the project's form): I gets the parsed response,
 * c0 the failure.
 */
package sytafen.retrofit2;

public interface RetrofitCallback {

    void I(HttpCall call, MultiCallbackHolder response);

    void c0(HttpCall call, Throwable error);
}
