/*
 * Project helper for API 29: sets the allowed capture policy on an AudioAttributes builder.
 */
package R0;

import android.media.AudioAttributes;

public final class AudioAttributesApi29 {

    private AudioAttributesApi29() {
    }

    public static void setAllowedCapturePolicy(AudioAttributes.Builder builder, int allowedCapturePolicy) {
        builder.setAllowedCapturePolicy(allowedCapturePolicy);
    }
}
