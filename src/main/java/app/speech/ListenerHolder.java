/*
 * Holds one listener key with a pending flag, a cancelled flag and a queue of flags waiting to be
 * flushed.
 */
package app.speech;

public final class ListenerHolder {
    public boolean cancelled;
    public final Object key;
    public boolean pending;
    public flags.CommentLoadCallback queue;

    /**
     * Starts with an empty queue, which is replaced with a new one after each flush.
     */
    public ListenerHolder(Object obj) {
        this.key = obj;
        this.queue = new flags.CommentLoadCallback(1);
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || (obj != null && ListenerHolder.class == obj.getClass() && this.key.equals(((ListenerHolder) obj).key));
    }

    @Override
    public final int hashCode() {
        return this.key.hashCode();
    }
}
