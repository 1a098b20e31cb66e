/*
 * Project media source event listener (ExoPlayer's MediaSourceEventListener in the project's
 * form): loads started (z), completed (s), canceled (w) and failed (g), upstream data discarded
 * (k) and a downstream format change (p), each for a window index and media period id.
 */
package s1;

import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

public interface C_2 {

    void z(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, n loadEventInfo, MediaLoadData mediaLoadData);

    void s(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, n loadEventInfo, MediaLoadData mediaLoadData);

    void w(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, n loadEventInfo, MediaLoadData mediaLoadData);

    void g(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, n loadEventInfo, MediaLoadData mediaLoadData,
           IOException error, boolean wasCanceled);

    void k(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData);

    void p(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData);
}
