/*
 * Project subtitle interface (ExoPlayer's Subtitle in the project's form): timed cues and the
 * times at which they change.
 */
package C1;

import java.util.List;

public interface Subtitle {

    /** The cues to show at timeUs. */
    List C(long timeUs);

    /** Index of the first event after timeUs, or -1 if there is none. */
    int e(long timeUs);

    /** Number of event times. */
    int H();

    /** The event time at index, in microseconds. */
    long v(int index);
}
