/*
 * Delivers NotifyResp messages to listeners registered per NotifyType, using a fixed ring buffer
 * as a queue. onNext stores a message at the tail and posts a drain task to a dedicated background
 * HandlerThread. Each drain pass hands at most 50 queued messages to the main thread, advances
 * head past them, and re-posts itself while messages remain, so listeners are always called on the
 * main looper. Listener registration and clearing are synchronized on the instance.
 */
package com.melnovel.melnovel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.interfaces.NotifyInterface;
import com.melnovel.melnovel.core.models.NotifyResp;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class Notify {
    public Notify() {
    }

    public static final Notify INSTANCE = new Notify();

    public static Notify getSingle() {
        return INSTANCE;
    }

    public final Handler workerHandler;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Ring buffer of 1024 slots; head and tail only grow, and a counter maps to its slot with &
     * 1023, e.g. tail 1025 writes slot 1.
     */
    public final NotifyResp[] queue = new NotifyResp[1024];
    public int tail = 0;
    public int head = 0;

    public final EnumMap<NotifyType, List<NotifyInterface>> listeners = new EnumMap<>(NotifyType.class);

    { // Instance initializer block (Java equivalent of init{})
        HandlerThread thread = new HandlerThread("NotifyQueueThread");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    /**
     * Worked example: with head 0 and tail 120, passes dispatch 0–50, 50–100 and 100–120, each
     * re-posting the next pass before returning.
     */
    public final void drainQueue() {
        int currentHead = head;
        int currentTail = tail;
        final int BATCH_SIZE = 50;

        // Nothing left to dispatch
        if (currentHead >= currentTail) {
            return;
        }

        // Dispatch at most BATCH_SIZE messages per pass
        final int endIndex = Math.min(currentTail, currentHead + BATCH_SIZE);

        // Schedule the capped batch for dispatch to the Main Thread
        // The messages are copied out of the ring here so later writes cannot change the batch
        final NotifyResp[] batch = new NotifyResp[endIndex - currentHead];
        for (int i = currentHead; i < endIndex; i++) {
            batch[i - currentHead] = queue[i & 1023];
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dispatch the copied messages for the calculated range
                for (NotifyResp message : batch) {
                    dispatchMessage(message);
                }
            }
        });

        // Update HEAD to the capped endIndex
        head = endIndex;

        // Reschedule if more work remains
        if (head < tail) {
            // Schedule the next segment immediately after the current batch is handed off
            workerHandler.post(drainTask);
        }
    }

    public final void dispatchRange(int start, int end) {
        // This logic runs on the Main Thread
        for (int i = start; i < end; i++) {
            // Masking turns the ever-growing index into a slot, matching how onNext writes.
            dispatchMessage(queue[i & 1023]);
        }
    }

    private void dispatchMessage(NotifyResp message) {
        if (message != null) {
            // Get the list of listeners for this message type
            List<NotifyInterface> iNotify = listeners.get(message.notifyType);
            if (iNotify != null) {
                for (NotifyInterface listener : new ArrayList<>(iNotify)) {
                    listener.message(message);
                }
            }
        }
    }

    public final Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            drainQueue();
        }

    };

    /**
     * Resetting both counters drops any messages that were still waiting between head and tail.
     */
    public synchronized void clear() {
        listeners.clear();
        head = tail = 0;
    }

    /**
     * Ignored until Melnovel verification succeeds; a listener already present for its type is not
     * added twice.
     */
    public synchronized void listen(NotifyInterface iNotify) {

        if (!Melnovel.getSingle().verifyOk()) return;

        List<NotifyInterface> notify = listeners.get(iNotify.getType());
        if (notify == null) {
            notify = new ArrayList<>(4);
            listeners.put(iNotify.getType(), notify);
        }
        if (!notify.contains(iNotify)) {
            notify.add(iNotify);
        }
    }

    /**
     * Every message posts its own drain task; extra tasks that find head caught up with tail
     * return without work.
     */
    public void onNext(NotifyResp message) {
        int next = tail;
        queue[next & 1023] = message;
        tail = next + 1;

        workerHandler.post(drainTask);
    }

    /**
     * An emptied list is removed, so the map only holds types that still have listeners.
     */
    public synchronized void remove(NotifyInterface iNotify) {
        List<NotifyInterface> notify = listeners.get(iNotify.getType());
        if (notify != null) {
            notify.remove(iNotify);
            if (notify.isEmpty()) {
                listeners.remove(iNotify.getType());
            }
        }
    }

}
