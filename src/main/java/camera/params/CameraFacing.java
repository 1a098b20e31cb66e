package camera.params;

/**
 * Direction a camera faces.
 */
public enum CameraFacing {
    /**
     * Facing back of device.
     */
    BACK,

    /**
     * Device's front camera.
     */
    FRONT,

    /**
     * External camera.
     */
    EXTERNAL
}
