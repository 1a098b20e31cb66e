/*
 * Project thread supplier of the asynchronous codec adapter: get returns a new, not yet started
 * HandlerThread, named after the track type, for the codec callbacks (kind 0) or for queueing
 * input buffers (kind 1).
 */
package g1;

import android.os.HandlerThread;

public final class CodecThreadSupplier {
    public final int trackType;
    public final int kind;

    public CodecThreadSupplier(int trackType, int kind) {
        this.trackType = trackType;
        this.kind = kind;
    }

    public HandlerThread get() {
        String type;
        if (trackType == 1) {
            type = "Audio";
        } else if (trackType == 2) {
            type = "Video";
        } else {
            type = "Unknown(" + trackType + ")";
        }
        return new HandlerThread((kind == 0 ? "ExoPlayer:MediaCodecAsyncAdapter:" : "ExoPlayer:MediaCodecQueueingThread:") + type);
    }
}
