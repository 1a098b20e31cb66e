package camera.params;

/**
 * Represents the type of scaling used for rendering a given decoded frame in the texture view.
 */
public enum ScaleType {
    /**
     * Center crop scaling.
     */
    CENTER_CROP,

    /**
     * Always scale the frame in such a way that it is centered within the area of the available texture view.
     */
    CENTER_INSIDE
}
