/*
 * Project SNTP callback of a DASH media source (DashMediaSource's SntpClient.InitializationCallback
 * in the project's form): a is the media source. When the SNTP time is known, a() takes its offset
 * as the server clock offset and processes the manifest; a failure is handled by the loader
 * callback (PayloadHolder), which processes the manifest without it.
 */
package v1;

import com.google.android.exoplayer2.util.SntpClient;

public final class d_2 {

    public final h a;

    public d_2(h mediaSource) {
        a = mediaSource;
    }

    public void a() {
        a.L = SntpClient.getElapsedRealtimeOffsetMs();
        a.w(true);
    }
}
