/*
 * The device's list of voice-wakeup functions (response to 0x0F01): how many keywords it has and
 * one event per keyword.
 */
package wakeup;

import java.util.ArrayList;

public class WakeupResult {
    public int totalCount;
    public ArrayList items = new ArrayList();

    public WakeupResult() {
    }

    public WakeupResult(int totalCount, ArrayList items) {
        this.totalCount = totalCount;
        this.items = items;
    }
}
