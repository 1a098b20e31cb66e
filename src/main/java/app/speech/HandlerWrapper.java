/*
 * Wraps a Handler; messages are prepared through pooled MessageHolders.
 */
package app.speech;

import android.os.Handler;

public final class HandlerWrapper {
    public final Handler handler;

    public HandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    public static MessageHolder obtainMessageHolder() {
        return MessageHolder.obtain();
    }
}
