/*
 * Project loader callback (ExoPlayer's Loader.Callback in the project's form): u when a load
 * completed, Z when it was canceled, p when it failed (returns what to do next).
 */
package O1;

import java.io.IOException;

public interface A_2 {

    void u(C_2 loadable, long elapsedRealtimeMs, long loadDurationMs);

    void Z(C_2 loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

    z_2 p(C_2 loadable, IOException error, int errorCount);
}
