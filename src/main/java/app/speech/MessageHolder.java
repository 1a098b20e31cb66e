/*
 * Holds a Message while it is being sent; holders are pooled and returned by recycle.
 */
package app.speech;

import android.os.Message;

import java.util.ArrayList;

public final class MessageHolder {
    private static final ArrayList<MessageHolder> pool = new ArrayList<>(50);

    public Message message;

    public static MessageHolder obtain() {
        synchronized (pool) {
            return pool.isEmpty() ? new MessageHolder() : pool.remove(pool.size() - 1);
        }
    }

    public final void recycle() {
        this.message = null;
        synchronized (pool) {
            if (pool.size() < 50) {
                pool.add(this);
            }
        }
    }
}
