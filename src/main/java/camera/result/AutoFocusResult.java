/*
 * Outcome of one autofocus attempt.
 */
package camera.result;

public final class AutoFocusResult {

    public final boolean focused;

    public AutoFocusResult(boolean focused) {
        this.focused = focused;
    }
}
