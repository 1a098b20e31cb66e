/*
 * Runs each submitted task by posting it to the wrapped Handler, so tasks run on that handler's
 * thread in the order they were posted.
 */
package app.media2;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {

    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void execute(Runnable command) {
        this.handler.post(command);
    }
}
