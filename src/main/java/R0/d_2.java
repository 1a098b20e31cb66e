/*
 * Project helper for API 32: sets the spatialization behavior on an AudioAttributes builder.
 */
package R0;

import android.media.AudioAttributes;

public final class d_2 {

    private d_2() {
    }

    public static void a(AudioAttributes.Builder builder, int spatializationBehavior) {
        builder.setSpatializationBehavior(spatializationBehavior);
    }
}
