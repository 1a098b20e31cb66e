/*
 * Wakes one waiter, if any, on the Integer cache's single shared instance of 1.
 */
package app.ble.handler;

public abstract class LockNotifier {
    // Wakes a thread waiting on the shared boxed Integer 1.
    public static void wakeWaiters() {
        Integer lock = Integer.valueOf(1);
        // notify needs the monitor held, or it throws IllegalMonitorStateException.
        synchronized (lock) {
            lock.notify();
            return;
        }
    }
}
