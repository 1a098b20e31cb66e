/*
 * Receives the outcome of a screenshot request: a result code and the captured result.
 */
package capture;

import java.io.Serializable;

public interface ScreenshotCallback {
    void onResult(int code, Serializable result);
}
