/*
 * Track type of a MIME type (audio, video, text, ...), as the player numbers them.
 */
package app.speech;

import com.google.android.exoplayer2.util.MimeTypes;

public final class TrackTypes {
    private TrackTypes() {
    }

    public static int getTrackType(String mimeType) {
        return MimeTypes.getTrackType(mimeType);
    }
}
