/*
 * Immutable pair of a mode number and an enabled flag.
 */
package app.speech;

public final class SignalState {
    public final int mode;
    public final boolean enabled;

    public SignalState(int kind, int mode, boolean enabled) {
        this.mode = mode;
        this.enabled = enabled;
    }
}
