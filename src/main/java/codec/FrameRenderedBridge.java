/*
 * Registered on a MediaCodec for a codec adapter: passes each rendered frame on to the adapter's
 * listener, naming the adapter instead of the MediaCodec. kind 0 serves the asynchronous adapter,
 * 1 the synchronous one; both forward the same way.
 */
package codec;

import android.media.MediaCodec;

import video.FrameRenderedListener;

public final class FrameRenderedBridge implements MediaCodec.OnFrameRenderedListener {
    public final Extractor adapter;
    public final FrameRenderedListener listener;
    public final int kind;

    public FrameRenderedBridge(Extractor adapter, FrameRenderedListener listener, int kind) {
        this.adapter = adapter;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
        listener.onFrameRendered(adapter, presentationTimeUs, nanoTime);
    }
}
