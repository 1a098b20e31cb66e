/*
 * Project holder of the SDK's shared delayed-task dispatcher (DISPATCHER).
 */
package com.melnovel.melnovel.core.tools;

public final class DelayedTaskDispatcherHolder {

    /** The shared dispatcher whose handler runs the SDK's delayed tasks (retry timers, ...). */
    public static final DelayedTaskDispatcher DISPATCHER = new DelayedTaskDispatcher();

    private DelayedTaskDispatcherHolder() {
    }
}
