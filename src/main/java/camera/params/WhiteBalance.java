package camera.params;

/**
 * Defines the white balance mode.
 */
public enum WhiteBalance {

    /**
     * Auto white balance mode.
     */
    AUTO,

    /**
     * White balance suitable for incandescent lighting conditions.
     */
    INCANDESCENT,

    /**
     * White balance suitable for standard florescent lighting conditions.
     */
    FLUORESCENT,

    /**
     * White balance suitable for warm-white florescent lighting conditions.
     */
    WARM_FLUORESCENT,

    /**
     * Daylight white balance mode.
     */
    DAYLIGHT,

    /**
     * White balance suitable for cloudy daylight lighting conditions.
     */
    CLOUDY_DAYLIGHT,

    /**
     * White balance suitable for twilight lighting conditions.
     */
    TWILIGHT,

    /**
     * White balance suitable for lighting conditions inside shade.
     */
    SHADE
}
