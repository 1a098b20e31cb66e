/*
 * Project class (not part of ExoPlayer): an HLS media period made of sample stream wrappers. It is
 * prepared once every wrapper is: r counts the wrappers still preparing, s then holds all their
 * track groups, and q is told of preparation (g) and of requests to continue loading (k).
 */
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.TrackGroupArray;

public final class m_2 {
    public int r;
    public s_2[] t = new s_2[0];
    public TrackGroupArray s;
    public Callback q;

    public interface Callback {
        void g(m_2 period);

        void k(m_2 period);
    }
}
