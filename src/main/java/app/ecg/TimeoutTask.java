/*
 * Runs one of four timeout actions on its EcgSender, chosen by mode at construction. Mode 0 logs
 * and fetches GattManager. Mode 1 counts time-sync retries while the sender's state is 9, either
 * notifying the listener or re-driving the front queue. Mode 2 counts real-time ECG end retries.
 * Any other mode drives the front queue and advances cycleIndex.
 */
package app.ecg;

import android.support.v4.media.session.b_2;
import app.ble.GattManager;
import listener.ResponseListener;

public final class TimeoutTask implements Runnable {

    public final int mode;
    public final EcgSender owner;

    public TimeoutTask(EcgSender sender, int mode) {
        this.mode = mode;
        this.owner = sender;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                b_2.logDebug("TimeOut");
                GattManager.getInstance();
                return;
            }
            case 1: {
                EcgSender parent = owner;
                if (parent.state != 9) {
                    parent.retryCount++;
                    throw null;
                }
                parent.retryCount++;
                b_2.logDebug("同步时间超时,重发 " + parent.retryCount);
                // retryCount rises before this test, so the fourth timeout is the first to report
                // code 1 to the listener.
                if (parent.retryCount > 3) {
                    try {
                        ResponseListener l = parent.listener;
                        // A missing listener is skipped, and an exception it throws is printed
                        // without stopping the task.
                        if (l != null) {
                            l.onDataResponse(1, 0.0f, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    synchronized (parent) {
                        throw null;
                    }
                }
                // frontReady is set back to true before processFrontQueue runs, undoing the false
                // that sendPacket set.
                parent.frontReady = true;
                parent.processFrontQueue();
                return;
            }
            case 2: {
                EcgSender parent2 = owner;
                parent2.realtimeTimeouts++;
                b_2.logDebug("实时ECG结束超时,重发 " + parent2.realtimeTimeouts);
                // realtimeTimeouts rises on each run; from the fourth run on, isRecvRealEcging is
                // cleared.
                if (parent2.realtimeTimeouts <= 3) {
                    throw null;
                }
                parent2.isRecvRealEcging = false;
                throw null;
            }
            default: {
                EcgSender parentFour = owner;
                parentFour.processFrontQueue();
                // cycleIndex counts 0..12 and then wraps, so a value of 12 becomes 0 and 13
                // distinct values repeat.
                if (parentFour.cycleIndex < 12) {
                    parentFour.cycleIndex++;
                } else {
                    parentFour.cycleIndex = 0;
                }
                return;
            }
        }
    }
}
