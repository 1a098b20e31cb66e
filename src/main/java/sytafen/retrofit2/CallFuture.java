/*
 * Project call future (Retrofit's CallCancelCompletableFuture in the project's form): completes
 * with the response of call a, or exceptionally with its failure; cancelling it cancels the call.
 */
package sytafen.retrofit2;

import java.util.concurrent.CompletableFuture;

public final class CallFuture extends CompletableFuture<Object> {

    public final HttpCall a;

    public CallFuture(HttpCall call) {
        a = call;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (mayInterruptIfRunning && a instanceof OkHttpCall) {
            ((OkHttpCall) a).a.cancel();
        }
        return super.cancel(mayInterruptIfRunning);
    }
}
