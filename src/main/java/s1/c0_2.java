/*
 * Project track group (ExoPlayer's TrackGroup in the project's form): group is the library's group
 * and a its number of tracks.
 */
package s1;

import com.google.android.exoplayer2.source.TrackGroup;

public final class c0_2 {

    public final TrackGroup group;
    public final int a;

    public c0_2(TrackGroup group) {
        this.group = group;
        this.a = group.length;
    }
}
