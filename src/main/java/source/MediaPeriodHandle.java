package source;

public class MediaPeriodHandle implements Cloneable {

    /** Uid of the period this handle names. */
    public Object periodUid;
    /** Sequence number of the window the period belongs to. */
    public long sequence;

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
