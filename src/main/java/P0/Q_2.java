/*
 * Project media format (ExoPlayer's Format in the project's form): format is the library's format
 * of the track a load event concerns, null when the event concerns no single track.
 */
package P0;

import com.google.android.exoplayer2.Format;

public final class Q_2 {

    public final Format format;

    public Q_2(Format format) {
        this.format = format;
    }
}
