/*
 * Project UTC timing callback of a DASH media source: a is the media source. When the time load
 * of an http-iso or http-xsdate timing element completes, the server time it parsed minus the load
 * finish time becomes the clock offset L and the manifest is processed; a failure is logged and
 * the manifest is processed without the offset.
 */
package v1;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Log;

import java.io.IOException;

public final class f_2 implements Loader.Callback<O1.ParsingLoadTask> {

    public final h a;

    public f_2(h mediaSource) {
        a = mediaSource;
    }

    @Override
    public void onLoadCompleted(O1.ParsingLoadTask loadable, long elapsedRealtimeMs, long loadDurationMs) {
        a.q.loadCompleted(new s1.LoadEventInfo(loadable.dataSpec), loadable.type);
        a.L = (Long) loadable.result - elapsedRealtimeMs;
        a.w(true);
    }

    @Override
    public void onLoadCanceled(O1.ParsingLoadTask loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        a.q.loadCanceled(new s1.LoadEventInfo(loadable.dataSpec), loadable.type, -1, null, 0, null, C.TIME_UNSET, C.TIME_UNSET);
    }

    @Override
    public Loader.LoadErrorAction onLoadError(O1.ParsingLoadTask loadable, long elapsedRealtimeMs, long loadDurationMs,
            IOException error, int errorCount) {
        a.q.loadError(new s1.LoadEventInfo(loadable.dataSpec), loadable.type, error, true);
        Log.e("DashMediaSource", "Failed to resolve time offset.", error);
        a.w(true);
        return Loader.DONT_RETRY;
    }
}
