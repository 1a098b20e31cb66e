/*
 * Lets a thread wait for a device connection until the connection is released.
 */
package app.logging;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ConnectionWaiter {
    public final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Returns true when released before the timeout ran out.
     */
    public final boolean await(long timeoutMs) throws InterruptedException {
        return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public final void release() {
        latch.countDown();
    }
}
