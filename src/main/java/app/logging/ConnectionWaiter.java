/*
 * Lets a thread wait for a device connection until the connection is released.
 */
package app.logging;

import java.util.concurrent.CountDownLatch;

public final class ConnectionWaiter {
    public final CountDownLatch latch = new CountDownLatch(1);

    public final void release() {
        latch.countDown();
    }
}
