/*
 * What an autofocus request reports back.
 */
package camera.status;

public enum AutoFocusStatus {
    FOCUSED,
    UNABLE_TO_FOCUS
}
