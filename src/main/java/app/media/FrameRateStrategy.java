/*
 * Whether a display registrar was found to follow the display's frame rate.
 */
package app.media;

public enum FrameRateStrategy {
    ACTIVE
}
