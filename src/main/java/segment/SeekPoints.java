/*
 * A byte range of a segment: its start and length, and the URI it is resolved against (null for
 * the stream's own URI).
 */
package segment;

public final class SeekPoints {
    public final long start;
    public final long length;
    public final String referenceUri;

    public SeekPoints(long start, long length, String referenceUri) {
        this.start = start;
        this.length = length;
        this.referenceUri = referenceUri;
    }
}
