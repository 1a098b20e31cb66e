/*
 * Project UTC timing callback of a DASH media source: mediaSource is the media source. When the
 * time load of an http-iso or http-xsdate timing element completes, the server time it parsed
 * minus the load finish time becomes the clock offset and the manifest is processed; a failure is
 * logged and the manifest is processed without the offset.
 */
package v1;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Log;

import java.io.IOException;

public final class UtcTimestampCallback implements Loader.Callback<O1.ParsingLoadTask> {

    public final DashMediaSource mediaSource;

    public UtcTimestampCallback(DashMediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    @Override
    public void onLoadCompleted(O1.ParsingLoadTask loadable, long elapsedRealtimeMs, long loadDurationMs) {
        mediaSource.manifestEventDispatcher.loadCompleted(new s1.LoadEventInfo(loadable.dataSpec), loadable.type);
        mediaSource.elapsedRealtimeOffsetMs = (Long) loadable.result - elapsedRealtimeMs;
        mediaSource.processManifest(true);
    }

    @Override
    public void onLoadCanceled(O1.ParsingLoadTask loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        mediaSource.manifestEventDispatcher.loadCanceled(new s1.LoadEventInfo(loadable.dataSpec), loadable.type, -1, null, 0, null, C.TIME_UNSET, C.TIME_UNSET);
    }

    @Override
    public Loader.LoadErrorAction onLoadError(O1.ParsingLoadTask loadable, long elapsedRealtimeMs, long loadDurationMs,
            IOException error, int errorCount) {
        mediaSource.manifestEventDispatcher.loadError(new s1.LoadEventInfo(loadable.dataSpec), loadable.type, error, true);
        Log.e("DashMediaSource", "Failed to resolve time offset.", error);
        mediaSource.processManifest(true);
        return Loader.DONT_RETRY;
    }
}
