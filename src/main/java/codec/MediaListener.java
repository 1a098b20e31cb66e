/*
 * Opens a codec for a track request.
 */
package codec;

import java.io.IOException;

public interface MediaListener {
    Extractor createCodecAdapter(TrackRequest configuration) throws IOException;
}
