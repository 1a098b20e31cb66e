/*
 * Pooled parameters of one queued input buffer, handed to the input queue thread. offset carries
 * the second argument of the adapter's queueInputBuffer, the byte count queued from offset 0.
 */
package codec;

import android.media.MediaCodec;

public final class QueueParams {
    public int index;
    public int offset;
    public int flags;
    public long timeUs;
    public final MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
}
