/*
 * Creates the handler that runs a callback on a looper's thread.
 */
package app.speech;

import android.os.Handler;
import android.os.Looper;

public interface HandlerProvider {
    HandlerWrapper createHandler(Looper looper, Handler.Callback callback);
}
