/*
 * Sample queue that keeps at most capacity values.
 */
package PostCallbacks;

import java.util.ArrayDeque;

public final class LikeCallback extends ArrayDeque<Float> {
    public final int capacity;

    public LikeCallback(int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    /**
     * Adds a value, dropping the oldest one when the queue is full.
     */
    @Override
    public boolean add(Float value) {
        if (size() >= this.capacity) {
            pollFirst();
        }
        return super.add(value);
    }
}
