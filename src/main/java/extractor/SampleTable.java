/*
 * Index of a stream's chunks: for each of count chunks its byte size and offset, its duration and
 * its start time (in us).
 */
package extractor;

public final class SampleTable {
    public final int count;
    public final int[] sizes;
    public final long[] offsets;
    public final long[] durationsUs;
    public final long[] timesUs;

    public SampleTable(int[] sizes, long[] offsets, long[] durationsUs, long[] timesUs) {
        this.count = sizes.length;
        this.sizes = sizes;
        this.offsets = offsets;
        this.durationsUs = durationsUs;
        this.timesUs = timesUs;
    }
}
