/*
 * Project media source event listener (ExoPlayer's MediaSourceEventListener in the project's
 * form): loads started (z), completed (s), canceled (w) and failed (g), upstream data discarded
 * (k) and a downstream format change (p), each for a window index and media period id.
 */
package s1;

import java.io.IOException;

public interface C_2 {

    void z(int windowIndex, x_2 mediaPeriodId, n loadEventInfo, s_2 mediaLoadData);

    void s(int windowIndex, x_2 mediaPeriodId, n loadEventInfo, s_2 mediaLoadData);

    void w(int windowIndex, x_2 mediaPeriodId, n loadEventInfo, s_2 mediaLoadData);

    void g(int windowIndex, x_2 mediaPeriodId, n loadEventInfo, s_2 mediaLoadData, IOException error,
           boolean wasCanceled);

    void k(int windowIndex, x_2 mediaPeriodId, s_2 mediaLoadData);

    void p(int windowIndex, x_2 mediaPeriodId, s_2 mediaLoadData);
}
