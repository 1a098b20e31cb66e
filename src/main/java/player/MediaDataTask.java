/*
 * Delivers a load event that carries only MediaData, already mapped to the playlist's window
 * index and period, to the listener of the forwarding holder's EventDispatcher: kind 0 started,
 * 1 canceled.
 */
package player;

import android.util.Pair;

import source.LoadEventListener;
import source.MediaData;
import source.MediaPeriodHandle;
import sytafen.retrofit2.MultiCallbackHolder;

public final class MediaDataTask implements Runnable {

    public final int kind;
    public final MultiCallbackHolder owner;
    public final Pair period;
    public final MediaData mediaData;

    public MediaDataTask(MultiCallbackHolder owner, Pair period, MediaData mediaData, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.period = period;
        this.mediaData = mediaData;
    }

    @Override
    public void run() {
        LoadEventListener listener = ((EventDispatcher) owner.c).listener;
        int windowIndex = (Integer) period.first;
        MediaPeriodHandle handle = (MediaPeriodHandle) period.second;
        if (kind == 0) {
            listener.onLoadStarted(windowIndex, handle, mediaData);
        } else {
            listener.onLoadCanceled(windowIndex, handle, mediaData);
        }
    }
}
