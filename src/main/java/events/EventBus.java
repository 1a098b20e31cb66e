/*
 * The process-wide bus of device-manager events: listeners register for an event class and every
 * posted event is handed, on the main thread, to the listeners of its class (and superclasses).
 */
package events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventBus {
    private static final HashMap<Class<?>, CopyOnWriteArrayList<EventListener2>> LISTENERS = new HashMap<>();
    /** The listeners by event class (the map above), for code that checks the bus is set up. */
    public static HashMap handlers = LISTENERS;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private EventBus() {
    }

    public static void register(Class<?> eventClass, EventListener2 listener) {
        synchronized (LISTENERS) {
            CopyOnWriteArrayList<EventListener2> list = LISTENERS.get(eventClass);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                LISTENERS.put(eventClass, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public static void unregister(EventListener2 listener) {
        synchronized (LISTENERS) {
            for (CopyOnWriteArrayList<EventListener2> list : LISTENERS.values()) {
                list.remove(listener);
            }
        }
    }

    public static void post(BaseSegment event) {
        if (event == null) {
            return;
        }
        List<EventListener2> targets = new ArrayList<>();
        synchronized (LISTENERS) {
            for (Class<?> c = event.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                CopyOnWriteArrayList<EventListener2> list = LISTENERS.get(c);
                if (list != null) {
                    targets.addAll(list);
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        Runnable deliver = () -> {
            for (EventListener2 listener : targets) {
                listener.onEvent(event);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            MAIN.post(deliver);
        }
    }
}
