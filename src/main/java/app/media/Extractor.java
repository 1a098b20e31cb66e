/*
 * Searches a stream for the position of a target time, one peeked block at a time.
 */
package app.media;

import extractor.BufferedInput;

public interface Extractor {
    SeekResult readSeekPosition(BufferedInput input, long targetTime);

    void onSeekFinished();
}
