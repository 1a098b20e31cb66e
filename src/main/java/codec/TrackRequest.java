/*
 * What a codec is opened for: the track's format.
 */
package codec;

import com.google.android.exoplayer2.Format;

public class TrackRequest {
    public final Format format;

    public TrackRequest(Format format) {
        this.format = format;
    }
}
