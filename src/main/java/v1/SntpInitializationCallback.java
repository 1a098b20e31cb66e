/*
 * Project SNTP callback of a DASH media source (DashMediaSource's SntpClient.InitializationCallback
 * in the project's form): mediaSource is the media source. When the SNTP time is known,
 * onInitialized() takes its offset as the server clock offset and processes the manifest; a
 * failure is handled by the loader callback (PayloadHolder), which processes the manifest without
 * it.
 */
package v1;

import com.google.android.exoplayer2.util.SntpClient;

public final class SntpInitializationCallback {

    public final DashMediaSource mediaSource;

    public SntpInitializationCallback(DashMediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void onInitialized() {
        mediaSource.elapsedRealtimeOffsetMs = SntpClient.getElapsedRealtimeOffsetMs();
        mediaSource.processManifest(true);
    }
}
