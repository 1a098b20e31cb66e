/*
 * Project call future (Retrofit's CallCancelCompletableFuture in the project's form): completes
 * with the response of call a, or exceptionally with its failure; cancelling it cancels the call.
 */
package sytafen.retrofit2;

import java.util.concurrent.CompletableFuture;

public final class g extends CompletableFuture<Object> {

    public final c_2 a;

    public g(c_2 call) {
        a = call;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (mayInterruptIfRunning && a instanceof t_2) {
            ((t_2) a).a.cancel();
        }
        return super.cancel(mayInterruptIfRunning);
    }
}
