/*
 * Posts tasks to the thread of one Handler (ExoPlayer's HandlerWrapper in the project's form).
 */
package common;

import android.os.Handler;
import android.os.Looper;

public final class TaskHandler {

    public final Handler handler;

    public TaskHandler(Handler handler) {
        this.handler = handler;
    }

    public Looper getLooper() {
        return handler.getLooper();
    }

    /** Queues the task; false when the handler's looper has quit. */
    public boolean post(Runnable task) {
        return handler.post(task);
    }
}
