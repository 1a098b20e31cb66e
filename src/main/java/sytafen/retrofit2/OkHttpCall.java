/*
 * Project HTTP call (Retrofit's OkHttpCall in the project's form): the call rawCall that OkHttp runs.
 */
package sytafen.retrofit2;

public final class OkHttpCall implements HttpCall {

    public final okhttp3.Call rawCall;

    public OkHttpCall(okhttp3.Call rawCall) {
        this.rawCall = rawCall;
    }

    @Override
    public boolean isCanceled() {
        return rawCall.isCanceled();
    }

    @Override
    public okhttp3.Request request() {
        return rawCall.request();
    }

    /**
     * Wraps an OkHttp response the way enqueue hands it to callback.onResponse: the raw response in b and, for a
     * successful one, its body in c.
     */
    public MultiCallbackHolder parseResponse(okhttp3.Response rawResponse) {
        Object body = rawResponse.isSuccessful() ? rawResponse.body() : null;
        return new MultiCallbackHolder(rawResponse, 0, body);
    }

    /**
     * Runs the call on OkHttp's dispatcher (enqueue): callback.onResponse gets a response holding the raw
     * response in b and, for a successful one, its body in c; callback.onFailure gets the failure.
     */
    public void enqueue(final RetrofitCallback callback) {
        rawCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                callback.onFailure(OkHttpCall.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                Object body = response.isSuccessful() ? response.body() : null;
                callback.onResponse(OkHttpCall.this, new MultiCallbackHolder(response, 0, body));
            }
        });
    }
}
