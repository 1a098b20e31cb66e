/*
 * Project DASH media source (ExoPlayer's DashMediaSource in the project's form), as far as the
 * manifest and time-offset callbacks use it: L is the server clock's offset from elapsed realtime
 * in ms, and w(scheduleRefresh) processes the loaded manifest into the timeline, scheduling the
 * next manifest load when asked; v() resolves the offset over NTP. The manifest loading and
 * processing belong to the subclass.
 *
 * n the load error policy, q the manifest event dispatcher, z the manifest data source, A the
 * loader, C the error that stops manifest refreshes, D the handler and v the task that reload the
 * manifest, t the lock of F, the URI the manifest is loaded from, H the current manifest, I
 * whether the source is still dynamic, J and K when the last manifest load started and finished
 * (elapsed realtime, ms), M the number of rejected manifest loads in a row, N the publish time in
 * us up to which a manifest counts as stale (C.TIME_UNSET for none), O the index of the first
 * period still in the timeline.
 */
package v1;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;

import java.io.IOException;

public abstract class h {

    public LoadErrorHandlingPolicy n;
    public s1.MediaSourceEventDispatcher q;
    public final Object t = new Object();
    public Runnable v;
    public DataSource z;
    public Loader A;
    public IOException C;
    public Handler D;
    public Uri F;
    public DashManifest H;
    public boolean I;
    public long J;
    public long K;
    public long L;
    public int M;
    public long N = com.google.android.exoplayer2.C.TIME_UNSET;
    public int O;

    public abstract void w(boolean scheduleRefresh);

    /** Resolves the server clock offset L over NTP, then processes the manifest. */
    public abstract void v();
}
