/*
 * Told a yes/no outcome, e.g. whether WifiConnector's requested network was linked.
 */
package callback;

public interface BooleanCallback {
    void onResult(Boolean result);
}
