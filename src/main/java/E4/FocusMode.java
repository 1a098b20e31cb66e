/*
 * Camera focus modes.
 */
package E4;

/**
 * FocusModeNames maps all seven constants to Camera.Parameters focus strings.
 */
public enum FocusMode {
    FIXED,
    AUTO,
    INFINITY,
    MACRO,
    CONTINUOUS_FOCUS_PICTURE,
    CONTINUOUS_FOCUS_VIDEO,
    EDOF
}
