/*
 * Progress of an ECG record sync: packets done out of total. received is the whole percent
 * reached, so a caller reports again only when it changes (lastReported keeps the last one).
 */
package stats;

public final class EcgProgress {
    public final int total;
    public int done;
    public long received;
    public long lastReported = -1;

    public EcgProgress(int total) {
        this.total = total;
    }

    public final void setReceived(int count) {
        this.done = count;
        this.received = total > 0 ? (long) count * 100 / total : 0;
    }

    /** 如 "120/4800" */
    public final String describe() {
        return done + "/" + total;
    }
}
