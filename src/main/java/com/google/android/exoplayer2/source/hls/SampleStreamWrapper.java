/*
 * Project class (not part of ExoPlayer): one sample stream wrapper of an HLS period, holding its
 * track groups once prepared.
 */
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.TrackGroupArray;

import source.Loadable;

public final class SampleStreamWrapper implements Loadable {
    /** The wrapper's track groups; set when it is prepared. */
    public TrackGroupArray trackGroups;
    public boolean prepared;

    /** Throws unless the wrapper is prepared. */
    public void assertIsPrepared() {
        if (!prepared) {
            throw new IllegalStateException("sample stream wrapper not prepared");
        }
    }
}
