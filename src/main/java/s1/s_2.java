/*
 * Project media load data (ExoPlayer's MediaLoadData in the project's form): a the data type, c
 * the track type, f the track format, e the selection reason, g the selection data, and b and d
 * the media start and end times in ms.
 */
package s1;

import P0.Q_2;

public final class s_2 {

    public final int a;
    public final long b;
    public final int c;
    public final long d;
    public final int e;
    public final Q_2 f;
    public final Object g;

    public s_2(int dataType, int trackType, Q_2 trackFormat, int selectionReason, Object selectionData,
               long mediaStartTimeMs, long mediaEndTimeMs) {
        this.a = dataType;
        this.c = trackType;
        this.f = trackFormat;
        this.e = selectionReason;
        this.g = selectionData;
        this.b = mediaStartTimeMs;
        this.d = mediaEndTimeMs;
    }
}
