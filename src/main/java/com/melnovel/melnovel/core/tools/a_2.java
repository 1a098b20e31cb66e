/*
 * Project holder of the SDK's shared delayed-task dispatcher (alpha).
 */
package com.melnovel.melnovel.core.tools;

public final class a_2 {

    /** The shared dispatcher whose handler runs the SDK's delayed tasks (retry timers, ...). */
    public static final b_2 alpha = new b_2();

    private a_2() {
    }
}
