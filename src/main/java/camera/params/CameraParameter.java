/*
 * Lists camera settings and pairs each with the class its values take, so a setting can be typed
 * per parameter. Sizes use Size2, modes use the FocusMode, FlashMode and WhiteBalance enums, the
 * fps range uses FpsRange, and the sensor and JPEG values use Integer, Boolean or Float.
 */
package camera.params;

import range.FpsRange;

/**
 * Camera parameters and the class of their values.
 */
public enum CameraParameter {


    /**
     * Size of the captured image.
     */
    PICTURE_SIZE(Size2.class),

    /**
     * Size of Camera's preview frame.
     */
    PREVIEW_SIZE(Size2.class),

    /**
     * Focus mode of the sensor.
     */
    FOCUS_MODE(FocusMode.class),

    /**
     * Flash mode of the sensor.
     */
    FLASH(FlashMode.class),

    /**
     * White balance mode of the sensor.
     */
    WHITE_BALANCE(WhiteBalance.class),

    /**
     * Range of the frame rate of the preview frame.
     */
    PREVIEW_FPS_RANGE(FpsRange.class),

    /**
     * Analog gain specified as an ISO sensitivity value, equivalent to the traditional ISO.
     */
    SENSOR_SENSITIVITY(Integer.class),

    /**
     * Exposure compensation index.
     */
    SENSOR_EXPOSURECOMPENSATION(Integer.class),

    /**
     * Indicates if auto-exposure locking is supported.
     */
    SENSOR_AUTO_EXPOSURELOCK_SUPPORTED(Boolean.class),

    /**
     * Indicates if auto-exposure locking is enabled.
     */
    SENSOR_AUTO_EXPOSURELOCK(Boolean.class),

    /**
     * Exposure Compensation step.
     */
    SENSOR_EXPOSURECOMPENSATION_STEP(Float.class),

    /**
     * Quality for a JPEG image to be saved.
     */
    JPEG_QUALITY(Integer.class)

    ;

    /**
     * Class of the value of the camera parameter.
     */
    public final Class valueClass;

    /**
     * Creates CameraParameter.
     *
     * @param clazz Class of value of Camera parameter.
     */
    CameraParameter(Class clazz) {
        // valueClass is a raw Class, so code matching a value against it must check or cast the
        // value itself; for example, JPEG_QUALITY expects an Integer.
        this.valueClass = clazz;
    }
}
