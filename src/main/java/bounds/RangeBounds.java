/*
 * One corner of a segment layout's bounds; position is its row coordinate.
 */
package bounds;

public final class RangeBounds {
    public final float offset;
    public final float position;

    public RangeBounds(float offset, float position) {
        this.offset = offset;
        this.position = position;
    }
}
