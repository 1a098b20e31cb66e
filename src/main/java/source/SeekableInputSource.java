/*
 * Segment index of a stream: the segments' times, durations and byte ranges, looked up by index,
 * and the search from a time to a segment.
 */
package source;

import segment.SeekPoints;

public interface SeekableInputSource {
    boolean isSeekable();

    long getDurationUs();

    long getFirstTimeUs(long timeUs);

    long getLastTimeUs(long timeUs, long durationUs);

    long getIndexTimeUs(long index);

    long getSampleSizeAt(long index, long durationUs);

    long getSeekTimeUs(long timeUs, long durationUs);

    long getUnsetTimeUs(long timeUs, long durationUs);

    SeekPoints getSeekPoints(long index);

    long searchSample(long timeUs, long durationUs);
}
