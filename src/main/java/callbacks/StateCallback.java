/*
 * Reports how opening a session or stream went: opened, failed to open, cancelled, or closed.
 */
package callbacks;

public interface StateCallback {
    void onOpenSuccess();

    void onOpenFail();

    void onCancel();

    void disconnect();
}
