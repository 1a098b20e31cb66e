/*
 * A pending screenshot request and the callback that gets its result.
 */
package capture;

public class ScreenshotRequest {
    public final ScreenshotCallback callback;

    public ScreenshotRequest(ScreenshotCallback callback) {
        this.callback = callback;
    }
}
