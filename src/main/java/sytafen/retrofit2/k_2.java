/*
 * Project call (Retrofit's ExecutorCallbackCall in the project's form): the call b whose callbacks
 * are delivered on executor a.
 */
package sytafen.retrofit2;

import java.util.concurrent.Executor;

public final class k_2 implements c_2 {

    public final Executor a;
    public final c_2 b;

    public k_2(Executor callbackExecutor, c_2 delegate) {
        a = callbackExecutor;
        b = delegate;
    }

    @Override
    public boolean isCanceled() {
        return b.isCanceled();
    }

    @Override
    public okhttp3.Request request() {
        return b.request();
    }
}
