/*
 * Holds the single shared ThreadDispatcher, whose worker thread starts when this class is
 * initialized.
 */
package com.melnovel.melnovel.core.tools;

public abstract class DispatcherHolder {
    public static final ThreadDispatcher DISPATCHER = new ThreadDispatcher();
}
