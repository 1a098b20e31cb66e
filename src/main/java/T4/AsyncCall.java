/*
 * Asynchronous call (OkHttp's RealCall.AsyncCall in the project's form): d the call, b the
 * callback told of its failure, c the count of calls to the same host running or promoted (shared
 * by those calls). The dispatcher (ComponentHolder of the queue kind) runs it on its executor.
 */
package T4;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncCall implements Runnable {

    /** Told when the call fails. */
    public interface Callback {
        void l(IOException e);
    }

    public final Callback b;
    public AtomicInteger c = new AtomicInteger(0);
    public final RealCall d;

    public AsyncCall(RealCall call, Callback responseCallback) {
        this.d = call;
        this.b = responseCallback;
    }
}
