/*
 * One playback-info update for the controller (ExoPlayer's internal PlaybackInfoUpdate in the
 * project's form): the new info, how many pending operations it acknowledges, and the position
 * discontinuity and change reason it carries, if any.
 */
package app.receiver;

public class PlaybackInfoUpdate {

    public MediaPeriodInfo playbackInfo;
    public int operationAcks;
    public boolean positionDiscontinuity;
    public int discontinuityReason;
    public boolean hasChangeReason;
    public int changeReason;

    public PlaybackInfoUpdate(MediaPeriodInfo playbackInfo) {
        this.playbackInfo = playbackInfo;
    }
}
