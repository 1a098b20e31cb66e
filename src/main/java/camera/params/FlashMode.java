package camera.params;

/**
 * Flash mode for the camera sensor.
 */
public enum FlashMode {
    /**
     * Camera doesn't fire the flash.
     */
    OFF,

    /**
     * Flash is forced to be fired.
     */
    ON,

    /**
     * Flash is fired only when enough light is not available.
     */
    AUTO,

    /**
     * Similar to {@link #AUTO}, but automatically fixes the red-eye.
     */
    AUTO_RED_EYE,

    /**
     * Sets flash mode into torch mode. Torch can be turned on/off using this mode.
     */
    TORCH
}
