/*
 * A codec the player feeds and drains (the MediaCodec adapter's operations): input and output
 * buffers by index, output format, surface and parameters, flush and release.
 */
package codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import decoder.CryptoData;
import video.FrameRenderedListener;

import java.nio.ByteBuffer;

public interface Extractor {
    int dequeueInputBufferIndex();

    int dequeueOutputBufferIndex(MediaCodec.BufferInfo info);

    MediaFormat getOutputFormat();

    ByteBuffer getInputBuffer(int index);

    ByteBuffer getOutputBuffer(int index);

    void queueInputBuffer(int index, int offset, int flags, long timeUs);

    void queueSecureInputBuffer(int index, CryptoData cryptoData, long timeUs);

    void setOnFrameRenderedListener(FrameRenderedListener listener, Handler handler);

    void releaseOutputBuffer(int index, boolean render);

    void releaseOutputBuffer(int index, long renderTimeNs);

    void setOutputSurface(Surface surface);

    void setParameters(Bundle bundle);

    void setVideoScalingMode(int mode);

    void flush();

    void release();
}
