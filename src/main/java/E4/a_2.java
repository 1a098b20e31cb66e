/*
 * Camera flash modes.
 */
package E4;

public enum a_2 {
    OFF,
    ON,
    AUTO,
    AUTO_RED_EYE,
    TORCH
}
