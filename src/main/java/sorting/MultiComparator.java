/*
 * Orders cues. Kind 3 (and any other kind) sorts timed cues by start time, earliest first.
 */
package sorting;

import java.util.Comparator;

import subtitles.TimedCue;

public final class MultiComparator implements Comparator<TimedCue> {
    public final int kind;

    public MultiComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(TimedCue a, TimedCue b) {
        return Long.compare(a.startTimeUs, b.startTimeUs);
    }
}
