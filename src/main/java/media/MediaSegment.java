/*
 * One decoded segment of a layout column (value, bucket, row position), or, as the layout's
 * reference, its dimensions: size columns, position rows, split into upperRows and lowerRows,
 * with the correction level.
 */
package media;

public final class MediaSegment {
    public final int value;
    public final int bucket;
    public int position = -1;
    public int size;
    public int upperRows;
    public int lowerRows;
    public int level;

    public MediaSegment(int value, int bucket) {
        this.value = value;
        this.bucket = bucket;
    }

    public MediaSegment(int size, int upperRows, int lowerRows, int level) {
        this.value = 0;
        this.bucket = 0;
        this.size = size;
        this.upperRows = upperRows;
        this.lowerRows = lowerRows;
        this.level = level;
        this.position = upperRows + lowerRows;
    }

    /** Takes the row from the value and bucket, as a row-indicator segment carries it. */
    public final void prepare() {
        position = (value / 30) * 3 + bucket / 3;
    }
}
