/*
 * Project class (not part of ExoPlayer): an HLS media period made of sample stream wrappers. It is
 * prepared once every wrapper is: pendingPrepareCount counts the wrappers still preparing,
 * trackGroups then holds all their track groups, and callback is told of preparation (onPrepared)
 * and of requests to continue loading (onContinueLoadingRequested).
 */
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.TrackGroupArray;

public final class WrapperMediaPeriod {
    public int pendingPrepareCount;
    public SampleStreamWrapper[] sampleStreamWrappers = new SampleStreamWrapper[0];
    public TrackGroupArray trackGroups;
    public Callback callback;

    public interface Callback {
        void onPrepared(WrapperMediaPeriod period);

        void onContinueLoadingRequested(WrapperMediaPeriod period);
    }
}
