/*
 * Stand-in for the Baidu location SDK's LocationClient (not served by any registry here): there is
 * no positioning engine, so it reports a location only when one has been set with setLocation.
 * A location set while the client is started goes to every registered listener at once; start()
 * reports the last one set again. Listeners are called on the thread that calls start or
 * setLocation.
 */
package com.baidu.location;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option;
    private BDLocation location;
    private volatile boolean started;

    public LocationClient(Context context) {
    }

    public static void setAgreePrivacy(boolean agree) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void start() {
        started = true;
        report();
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** Stand-in only: the location this client reports from now on (null for none). */
    public void setLocation(BDLocation location) {
        this.location = location;
        report();
    }

    private void report() {
        BDLocation current = location;
        if (!started || current == null) {
            return;
        }
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(current);
        }
    }
}
