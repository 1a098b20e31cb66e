/*
 * Weak references to the real-time data and ECG listeners a device client registered.
 */
package client;

import java.lang.ref.WeakReference;

public class ListenerRefs {
    public WeakReference dataListenerRef;
    public WeakReference ecgListenerRef;
}
