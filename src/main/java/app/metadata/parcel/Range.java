/*
 * An immutable start, end and inclusive triple. The two constructors differ only in parameter
 * order. ofStart builds a range with end -1 and inclusive false, so ofStart(5) gives start 5, end
 * -1.
 */
package app.metadata.parcel;

public final class Range
{
    public Range(final int start, final int end, final boolean inclusive) {
        this.start = start;
        this.end = end;
        this.inclusive = inclusive;
    }
    
    public Range(final int start, final boolean inclusive, final int end) {
        this.start = start;
        this.inclusive = inclusive;
        this.end = end;
    }

    public final int start;
    public final int end;
    public final boolean inclusive;

    public static Range ofStart(final int n) {
        return new Range(n, -1, false);
    }
}
