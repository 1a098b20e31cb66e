/*
 * Told the new network state whenever it changes, and the current one when it registers.
 */
package app.callback;

public interface IntCallback {
    void onChanged(int state);
}
