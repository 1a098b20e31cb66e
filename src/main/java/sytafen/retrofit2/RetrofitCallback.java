/*
 * Project call callback (Retrofit's Callback in the project's form): onResponse gets the parsed
 * response, onFailure the failure.
 */
package sytafen.retrofit2;

public interface RetrofitCallback {

    void onResponse(HttpCall call, MultiCallbackHolder response);

    void onFailure(HttpCall call, Throwable error);
}
