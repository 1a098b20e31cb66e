/*
 * Told when a codec rendered an output frame to its surface.
 */
package video;

import codec.Extractor;

public interface FrameRenderedListener {
    void onFrameRendered(Extractor codec, long presentationTimeUs, long nanoTime);
}
