/*
 * Sets a requested frame rate on a Surface and logs, rather than propagates, an
 * IllegalStateException from the platform call.
 */
package app.media;

import app.speech.Checks;

import android.view.Surface;

public abstract class VideoFrameReleaseHelper {
    public static void setSurfaceFrameRate(Surface surface, float frameRate) {
        int i;
        // A rate of 0 clears the request and is paired with compatibility 0; any other rate is
        // paired with compatibility 1.
        if (frameRate == 0.0f) {
            i = 0;
        } else {
            i = 1;
        }
        try {
            surface.setFrameRate(frameRate, i);
        } catch (IllegalStateException e) {
            Checks.warn("VideoFrameReleaseHelper", "Failed to call Surface.setFrameRate", e);
        }
    }
}
