/*
 * Receives notice of each rendered frame with its timing, display layer and format.
 */
package app.media;

import app.receiver.CacheKey;

import android.media.MediaFormat;

public interface FrameRenderedListener {
    void onFrameRendered(long presentationTimeUs, long releaseTimeNs, CacheKey displayLayer, MediaFormat format);
}
