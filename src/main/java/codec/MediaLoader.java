/*
 * Creates decoder output surfaces and is told when loading starts.
 */
package codec;

import decoder.DecoderSurface;

public interface MediaLoader {
    DecoderSurface createSurface(int width, int height);

    void onStart();
}
