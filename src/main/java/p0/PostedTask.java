/*
 * Task posted to the device manager's main or worker thread: r() does the work. It is a
 * Callback2, so the posting code (DeviceManager.post, CallbackRunner) runs it through invoke().
 */
package p0;

import app.logging.Callback2;

public interface PostedTask extends Callback2 {

    void r();

    @Override
    default void invoke() {
        r();
    }
}
