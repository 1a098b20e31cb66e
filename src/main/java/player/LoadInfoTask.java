/*
 * Delivers a load event that carries LoadInfo, already mapped to the playlist's window index and
 * period, to the listener of the forwarding holder's EventDispatcher: kind 0 completed, 1
 * progress, 2 cancelled.
 */
package player;

import android.util.Pair;

import source.LoadEventListener;
import source.LoadInfo;
import source.MediaData;
import source.MediaPeriodHandle;
import sytafen.retrofit2.MultiCallbackHolder;

/**
 * run takes the listener from owner's EventDispatcher once, splits period into its Integer window
 * index and MediaPeriodHandle, and picks the callback by kind; each callback receives the same
 * stored load info and media data.
 */
public final class LoadInfoTask implements Runnable {

    public final int kind;
    public final MultiCallbackHolder owner;
    public final Pair period;
    public final LoadInfo loadInfo;
    public final MediaData mediaData;

    public LoadInfoTask(MultiCallbackHolder owner, Pair period, LoadInfo loadInfo, MediaData mediaData, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.period = period;
        this.loadInfo = loadInfo;
        this.mediaData = mediaData;
    }

    @Override
    public void run() {
        LoadEventListener listener = ((EventDispatcher) owner.c).listener;
        // Unboxing throws NullPointerException if period.first is null, so no callback runs then.
        int windowIndex = (Integer) period.first;
        MediaPeriodHandle handle = (MediaPeriodHandle) period.second;
        // Only 0 and 1 are matched explicitly; every other kind, not just 2, reaches
        // onLoadCancelled, so kind 5 also reports a cancellation.
        switch (kind) {
            case 0:
                listener.onLoadCompleted(windowIndex, handle, loadInfo, mediaData);
                return;
            case 1:
                listener.onLoadProgress(windowIndex, handle, loadInfo, mediaData);
                return;
            default:
                listener.onLoadCancelled(windowIndex, handle, loadInfo, mediaData);
        }
    }
}
