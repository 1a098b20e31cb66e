/*
 * State of the running median that CheckoutQueueManager.pushSample keeps over the last 251
 * samples: the ring of samples (prefix), which slots lie above the split (idText), the middle
 * value (counter) and its slot (initialId), and the next write slot (increment). It starts with
 * all samples 0, slots 0 to 125 below the split and slot 125 as the middle.
 */
package tracking;

public final class MedianTracker {
    public int increment;
    public final int[] prefix = new int[251];
    public final boolean[] idText = new boolean[251];
    public int counter;
    public int initialId;

    public MedianTracker() {
        for (int i = 126; i < 251; i++) {
            idText[i] = true;
        }
        this.initialId = 125;
        this.counter = 0;
        this.increment = 0;
    }
}
