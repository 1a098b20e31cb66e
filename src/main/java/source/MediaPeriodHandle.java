package source;

public class MediaPeriodHandle implements Cloneable {

    /** Uid of the period this handle names. */
    public Object periodUid;
    /** Sequence number of the window the period belongs to. */
    public long sequence;
    /** Ad group of the ad this handle names, or -1 for content. */
    public int adGroupIndex = -1;
    /** Index of the ad within its group, or -1 for content. */
    public int adIndexInAdGroup = -1;
    /** For content, the index of the next ad group after it, or -1 when there is none. */
    public int timelineIndex = -1;

    /** A copy of this handle naming the period newUid instead; the other fields are kept. */
    public MediaPeriodHandle copyWithUid(Object newUid) {
        if (newUid.equals(periodUid)) {
            return this;
        }
        try {
            MediaPeriodHandle copy = (MediaPeriodHandle) clone();
            copy.periodUid = newUid;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
