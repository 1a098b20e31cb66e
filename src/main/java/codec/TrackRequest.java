/*
 * What a codec is opened for: the codec to create, the track's format (format, which hides the
 * MediaFormat of the same name in mediacodec.TrackRequest), the MediaFormat to configure it with,
 * and the output surface and crypto (either may be null).
 */
package codec;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;

public class TrackRequest extends mediacodec.TrackRequest {
    public final Format format;

    public TrackRequest(MediaCodecInfo codecInfo, MediaFormat mediaFormat, Format format, Surface surface, MediaCrypto crypto) {
        super(codecInfo, mediaFormat, surface, crypto);
        this.format = format;
    }
}
