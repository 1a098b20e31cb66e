/*
 * Camera flash modes.
 */
package E4;

public enum FlashMode {
    OFF,
    ON,
    AUTO,
    AUTO_RED_EYE,
    TORCH
}
