/*
 * A subtitle under the names the cue-list code uses (C1.Subtitle under readable names): the index
 * of the next event time, the cues at a time, and the sorted event times. Each C1.Subtitle method
 * hands over to its readable name.
 */
package cues;

import java.util.List;

public interface CueTimeline extends C1.Subtitle {
    int indexOfTime(long timeUs);

    List getCuesAtTime(long timeUs);

    int getCount();

    long getValueAt(int index);

    @Override
    default List C(long timeUs) {
        return getCuesAtTime(timeUs);
    }

    @Override
    default int e(long timeUs) {
        return indexOfTime(timeUs);
    }

    @Override
    default int H() {
        return getCount();
    }

    @Override
    default long v(int index) {
        return getValueAt(index);
    }
}
