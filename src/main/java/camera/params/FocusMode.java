package camera.params;

/**
 * Defines the various focus modes for the sensor of the camera.
 */
public enum FocusMode {

    /**
     * Fixed-focus lens.
     */
    FIXED,

    /**
     * Focus is set to infinity.
     */
    INFINITY,

    /**
     * Even if the lens can span focus from infinity to minimum focusing distance, it focuses at nearest
     * possible distance.
     */
    MACRO,

    /**
     * Sensor has an AF lens. It can focus from minimum focusing distance to infinity.
     */
    AUTO,

    /**
     * Continuous focusing is active. The sensor's AF system decides in which camera cycle focusing is started
     * and ends.
     */
    CONTINUOUS_FOCUS,

    /**
     * Extended lens depth of field mode.
     */
    EDOF
}
