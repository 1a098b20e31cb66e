/*
 * Running sum over the last 256 medians that CheckoutQueueManager.pushSample averages (sum >> 8):
 * values is the ring, index the next slot to overwrite.
 */
package filter;

public final class RunningSum {
    public final int kind;
    public int sum;
    public int index;
    public final int[] values = new int[256];

    public RunningSum(int kind) {
        this.kind = kind;
    }
}
