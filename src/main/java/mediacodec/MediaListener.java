/*
 * Opens, configures and starts the decoder a TrackRequest names, and returns it wrapped.
 */
package mediacodec;

import codec.Extractor;

import java.io.IOException;

public interface MediaListener {

    Extractor openCodec(TrackRequest request) throws IOException;
}
