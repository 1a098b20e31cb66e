/*
 * A subtitle under the names the TTML code uses (C1.Subtitle under readable names): the cues at a
 * time, the index of the next event time, and the sorted event times. Each C1.Subtitle method
 * hands over to its readable name.
 */
package captions;

import java.util.List;

public interface SubtitleOutput extends C1.Subtitle {
    List buildSubtitles(long timeUs);

    int findIndex(long timeUs);

    int eventTimeCount();

    long valueAt(int index);

    @Override
    default List C(long timeUs) {
        return buildSubtitles(timeUs);
    }

    @Override
    default int e(long timeUs) {
        return findIndex(timeUs);
    }

    @Override
    default int H() {
        return eventTimeCount();
    }

    @Override
    default long v(int index) {
        return valueAt(index);
    }
}
