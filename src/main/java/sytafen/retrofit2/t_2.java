/*
 * Project HTTP call (Retrofit's OkHttpCall in the project's form): the call a that OkHttp runs.
 */
package sytafen.retrofit2;

public final class t_2 implements c_2 {

    public final okhttp3.Call a;

    public t_2(okhttp3.Call rawCall) {
        a = rawCall;
    }

    @Override
    public boolean isCanceled() {
        return a.isCanceled();
    }

    @Override
    public okhttp3.Request request() {
        return a.request();
    }
}
