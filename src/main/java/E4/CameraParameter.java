/*
 * Camera parameter kinds a camera-parameter set can carry; applyCameraParameters applies them by
 * ordinal.
 */
package E4;

public enum CameraParameter {
    PICTURE_SIZE,
    PREVIEW_SIZE,
    FOCUS_MODE,
    FLASH,
    WHITE_BALANCE,
    PREVIEW_FPS_RANGE,
    SENSOR_SENSITIVITY,
    EXPOSURE_COMPENSATION,
    ANTI_BANDING,
    JPEG_THUMBNAIL_SIZE,
    ZOOM,
    JPEG_QUALITY
}
