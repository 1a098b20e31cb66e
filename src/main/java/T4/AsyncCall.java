/*
 * Asynchronous call (OkHttp's RealCall.AsyncCall in the project's form): call the call,
 * responseCallback the callback told of its failure, callsPerHost the count of calls to the same host running or promoted (shared
 * by those calls). The dispatcher (ComponentHolder of the queue kind) runs it on its executor.
 */
package T4;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncCall implements Runnable {

    /** Told when the call fails. */
    public interface Callback {
        void onFailure(IOException e);
    }

    public final Callback responseCallback;
    public AtomicInteger callsPerHost = new AtomicInteger(0);
    public final RealCall call;

    public AsyncCall(RealCall call, Callback responseCallback) {
        this.call = call;
        this.responseCallback = responseCallback;
    }
}
