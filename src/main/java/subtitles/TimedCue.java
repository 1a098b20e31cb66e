/*
 * A cue with the time range it shows in (start inclusive, end exclusive, in us).
 */
package subtitles;

public final class TimedCue {
    public final C1.SubtitleCue cue;
    public final long startTimeUs;
    public final long endTimeUs;

    public TimedCue(C1.SubtitleCue cue, long startTimeUs, long endTimeUs) {
        this.cue = cue;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }
}
