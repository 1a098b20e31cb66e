/*
 * One media source of the controller's playlist (ExoPlayer's media source holder snapshot in the
 * project's form): its uid and its latest timeline.
 */
package app.receiver;

import com.google.android.exoplayer2.Timeline;

public class MediaPeriodHolder {

    public final Object uid;
    public Timeline timeline;

    public MediaPeriodHolder(Object uid, Timeline timeline) {
        this.uid = uid;
        this.timeline = timeline;
    }
}
