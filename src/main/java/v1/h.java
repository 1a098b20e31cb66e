/*
 * Project DASH media source (ExoPlayer's DashMediaSource in the project's form), as far as the
 * time-offset callbacks use it: L is the server clock's offset from elapsed realtime in ms, and
 * w(scheduleRefresh) processes the loaded manifest into the timeline, scheduling the next manifest
 * load when asked. The manifest loading and processing belong to the subclass.
 */
package v1;

public abstract class h {

    public long L;

    public abstract void w(boolean scheduleRefresh);
}
