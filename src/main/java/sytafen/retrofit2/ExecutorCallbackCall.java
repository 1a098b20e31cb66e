/*
 * Project call (Retrofit's ExecutorCallbackCall in the project's form): the call b whose callbacks
 * are delivered on executor a.
 */
package sytafen.retrofit2;

import java.util.concurrent.Executor;

public final class ExecutorCallbackCall implements HttpCall {

    public final Executor a;
    public final HttpCall b;

    public ExecutorCallbackCall(Executor callbackExecutor, HttpCall delegate) {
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
