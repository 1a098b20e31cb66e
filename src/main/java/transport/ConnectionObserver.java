/*
 * The YC connection's entry in the real-time value list (VoiceprintTemplate's DeviceClient list):
 * the values reach whatever data and ECG listeners the connection state (RecorderHolder dataRef and
 * responseRef) holds at the time. Two observers of the same state are equal.
 */
package transport;

import client.DeviceClient;

import device.data.RecorderHolder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import listener.RealDataListener;
import listener.RealEcgListener;

public final class ConnectionObserver extends DeviceClient implements RealDataListener, RealEcgListener {

    public final RecorderHolder state;

    public ConnectionObserver(RecorderHolder state) {
        this.state = state;
        listeners.dataListenerRef = new WeakReference<>(this);
        listeners.ecgListenerRef = new WeakReference<>(this);
    }

    @Override
    public void onRealDataResponse(int dataType, HashMap map) {
        Object listener = state.dataRef instanceof Reference ? ((Reference) state.dataRef).get() : null;
        if (listener instanceof RealDataListener) {
            ((RealDataListener) listener).onRealDataResponse(dataType, map);
        }
    }

    @Override
    public void onRealECGResponse(int dataType, HashMap map) {
        Object listener = state.responseRef instanceof Reference ? ((Reference) state.responseRef).get() : null;
        if (listener instanceof RealEcgListener) {
            ((RealEcgListener) listener).onRealECGResponse(dataType, map);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConnectionObserver && ((ConnectionObserver) o).state == state;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(state);
    }
}
