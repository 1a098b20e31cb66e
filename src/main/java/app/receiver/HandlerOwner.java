/*
 * Owner of the handler a broadcast is passed on to: DispatchingReceiver posts a TaskRunner on the
 * handler, which then calls process() on the handler's thread.
 */
package app.receiver;

import android.os.Handler;

public abstract class HandlerOwner {
    public Handler handler;

    public abstract void process();
}
