/*
 * Camera white-balance modes.
 */
package E4;

public enum WhiteBalance {
    AUTO,
    INCANDESCENT,
    FLUORESCENT,
    DAYLIGHT,
    CLOUDY_DAYLIGHT
}
