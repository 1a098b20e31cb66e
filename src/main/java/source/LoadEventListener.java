/*
 * Receives the load events of a media source's periods; windowIndex and period say which period
 * the load belongs to (period may be null).
 */
package source;

import java.io.IOException;

public interface LoadEventListener {

    void onLoadStarted(int windowIndex, MediaPeriodHandle period, MediaData mediaData);

    void onLoadCompleted(int windowIndex, MediaPeriodHandle period, LoadInfo loadInfo, MediaData mediaData);

    void onLoadProgress(int windowIndex, MediaPeriodHandle period, LoadInfo loadInfo, MediaData mediaData);

    void onLoadCancelled(int windowIndex, MediaPeriodHandle period, LoadInfo loadInfo, MediaData mediaData);

    void onLoadCanceled(int windowIndex, MediaPeriodHandle period, MediaData mediaData);

    void onLoadError(int windowIndex, MediaPeriodHandle period, LoadInfo loadInfo, MediaData mediaData, IOException error, boolean wasCanceled);
}
