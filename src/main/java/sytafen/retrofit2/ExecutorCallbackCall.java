/*
 * Project call (Retrofit's ExecutorCallbackCall in the project's form): the call delegate whose
 * callbacks are delivered on executor callbackExecutor.
 */
package sytafen.retrofit2;

import java.util.concurrent.Executor;

public final class ExecutorCallbackCall implements HttpCall {

    public final Executor callbackExecutor;
    public final HttpCall delegate;

    public ExecutorCallbackCall(Executor callbackExecutor, HttpCall delegate) {
        this.callbackExecutor = callbackExecutor;
        this.delegate = delegate;
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }

    @Override
    public okhttp3.Request request() {
        return delegate.request();
    }
}
