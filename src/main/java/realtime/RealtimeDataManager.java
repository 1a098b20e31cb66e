/*
 * Process-wide store of the real-time packets received on the current connection; reset drops
 * them when the connection's characteristics are cleared.
 */
package realtime;

import java.util.ArrayList;

public final class RealtimeDataManager {
    public static RealtimeDataManager instance;

    public final ArrayList<byte[]> packets = new ArrayList<>();

    public static synchronized RealtimeDataManager getInstance() {
        if (instance == null) {
            instance = new RealtimeDataManager();
        }
        return instance;
    }

    public final synchronized void reset() {
        this.packets.clear();
    }
}
