/*
 * Camera white-balance modes.
 */
package E4;

public enum i_2 {
    AUTO,
    INCANDESCENT,
    FLUORESCENT,
    DAYLIGHT,
    CLOUDY_DAYLIGHT
}
