/*
 * Project helper for API 29: sets the allowed capture policy on an AudioAttributes builder.
 */
package R0;

import android.media.AudioAttributes;

public final class c_2 {

    private c_2() {
    }

    public static void a(AudioAttributes.Builder builder, int allowedCapturePolicy) {
        builder.setAllowedCapturePolicy(allowedCapturePolicy);
    }
}
