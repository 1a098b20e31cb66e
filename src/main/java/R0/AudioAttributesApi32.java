/*
 * Project helper for API 32: sets the spatialization behavior on an AudioAttributes builder.
 */
package R0;

import android.media.AudioAttributes;

public final class AudioAttributesApi32 {

    private AudioAttributesApi32() {
    }

    public static void setSpatializationBehavior(AudioAttributes.Builder builder, int spatializationBehavior) {
        builder.setSpatializationBehavior(spatializationBehavior);
    }
}
