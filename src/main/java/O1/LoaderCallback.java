/*
 * Project loader callback (ExoPlayer's Loader.Callback in the project's form): onLoadCompleted
 * when a load completed, onLoadCanceled when it was canceled, onLoadError when it failed (returns
 * what to do next).
 */
package O1;

import java.io.IOException;

public interface LoaderCallback {

    void onLoadCompleted(LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs);

    void onLoadCanceled(LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

    LoadErrorAction onLoadError(LoadTask loadable, IOException error, int errorCount);
}
