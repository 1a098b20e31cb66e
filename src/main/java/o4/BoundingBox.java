/*
 * Project barcode bounding box (the PDF417 detector's bounding box in the project's form), reduced
 * to the rows it spans: minY is the first row and maxY the last. The copy constructor takes another
 * box's rows.
 */
package o4;

public final class BoundingBox {
    public final int minY;
    public final int maxY;

    public BoundingBox(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    public BoundingBox(BoundingBox other) {
        this(other.minY, other.maxY);
    }
}
