/*
 * Delivers a load error, already mapped to the playlist's window index and period, to the
 * listener of the forwarding holder's EventDispatcher.
 */
package player;

import android.util.Pair;

import source.LoadInfo;
import source.MediaData;
import source.MediaPeriodHandle;
import sytafen.retrofit2.MultiCallbackHolder;

import java.io.IOException;

/**
 * run takes the EventDispatcher from owner, reads the window index from period.first and the
 * MediaPeriodHandle from period.second, and passes them to its listener's onLoadError together
 * with the stored load info, media data, IOException and wasCanceled flag, unchanged.
 */
public final class LoadErrorTask implements Runnable {

    public final int kind;
    public final MultiCallbackHolder owner;
    public final Pair period;
    public final LoadInfo loadInfo;
    public final MediaData mediaData;
    public final IOException error;
    public final boolean wasCanceled;

    public LoadErrorTask(MultiCallbackHolder owner, Pair period, LoadInfo loadInfo, MediaData mediaData, IOException error, boolean wasCanceled, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.period = period;
        this.loadInfo = loadInfo;
        this.mediaData = mediaData;
        this.error = error;
        this.wasCanceled = wasCanceled;
    }

    /**
     * period.first must be an Integer; a null there throws NullPointerException on unboxing before
     * the listener is called.
     */
    @Override
    public void run() {
        ((EventDispatcher) owner.c).listener.onLoadError((Integer) period.first, (MediaPeriodHandle) period.second, loadInfo, mediaData, error, wasCanceled);
    }
}
