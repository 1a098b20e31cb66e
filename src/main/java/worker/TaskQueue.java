/*
 * The SDK's background queue: one looper thread that work is posted to (kind 7 is the device
 * manager's).
 */
package worker;

import android.os.HandlerThread;

public final class TaskQueue extends HandlerThread {
    public static TaskQueue instance;
    public final int kind;

    public TaskQueue(int kind) {
        super("ICTaskQueue");
        this.kind = kind;
    }
}
