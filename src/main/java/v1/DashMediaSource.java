/*
 * Project DASH media source (ExoPlayer's DashMediaSource in the project's form), as far as the
 * manifest and time-offset callbacks use it: elapsedRealtimeOffsetMs is the server clock's offset
 * from elapsed realtime in ms, and processManifest(scheduleRefresh) processes the loaded manifest
 * into the timeline, scheduling the next manifest load when asked; loadNtpTimeOffset() resolves
 * the offset over NTP. The manifest loading and processing belong to the subclass.
 *
 * manifestFatalError is the error that stops manifest refreshes, handler and
 * refreshManifestRunnable reload the manifest, manifestUriLock guards manifestUri, dynamic is
 * whether the source is still dynamic, staleManifestReloadAttempt the number of rejected manifest
 * loads in a row, expiredManifestPublishTimeUs the publish time in us up to which a manifest counts
 * as stale (C.TIME_UNSET for none), firstPeriodIndex the index of the first period still in the
 * timeline.
 */
package v1;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;

import java.io.IOException;

public abstract class DashMediaSource {

    public LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    public s1.MediaSourceEventDispatcher manifestEventDispatcher;
    public final Object manifestUriLock = new Object();
    public Runnable refreshManifestRunnable;
    public DataSource dataSource;
    public Loader loader;
    public IOException manifestFatalError;
    public Handler handler;
    public Uri manifestUri;
    public DashManifest manifest;
    public boolean dynamic;
    public long manifestLoadStartTimestampMs;
    public long manifestLoadEndTimestampMs;
    public long elapsedRealtimeOffsetMs;
    public int staleManifestReloadAttempt;
    public long expiredManifestPublishTimeUs = com.google.android.exoplayer2.C.TIME_UNSET;
    public int firstPeriodIndex;

    public abstract void processManifest(boolean scheduleRefresh);

    /** Resolves the server clock offset over NTP, then processes the manifest. */
    public abstract void loadNtpTimeOffset();
}
