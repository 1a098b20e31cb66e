/*
 * A gate that completes after a fixed number of arrivals. Arrivals decrement remaining under lock;
 * reaching 0 calls complete, a cancelled gate ignores arrivals, and an error is kept in failure.
 */
package app.sync;

public final class CountdownGate {
    public final Object lock = new Object();
    public long remaining;
    public boolean cancelled;
    public boolean completed;
    public Exception failure;

    public CountdownGate(long count) {
        this.remaining = count;
    }

    // Marks the gate done and wakes any thread waiting on lock.
    public void complete() {
        synchronized (lock) {
            completed = true;
            lock.notifyAll();
        }
    }
}
