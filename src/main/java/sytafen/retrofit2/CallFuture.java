/*
 * Project call future (Retrofit's CallCancelCompletableFuture in the project's form): completes
 * with the response of call call, or exceptionally with its failure; cancelling it cancels the call.
 */
package sytafen.retrofit2;

import java.util.concurrent.CompletableFuture;

public final class CallFuture extends CompletableFuture<Object> {

    public final HttpCall call;

    public CallFuture(HttpCall call) {
        this.call = call;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (mayInterruptIfRunning && call instanceof OkHttpCall) {
            ((OkHttpCall) call).rawCall.cancel();
        }
        return super.cancel(mayInterruptIfRunning);
    }
}
