/*
 * Holds a preview size and a frame rotation as an immutable value. Both fields take part in
 * equality and hashing, so two instances with the same settings compare equal.
 */
package camera.params;

/**
 * Renderer parameters contains all the information required by a renderer to render the camera frames.
 */
public final class RendererParameters {
    /**
     * Size of the preview.
     */
    public final Size2 previewSize;

    /**
     * Rotation of the camera frame.
     */
    public final int frameRotation;

    /**
     * Creates RendererParameter instance.
     *
     * @param previewSize  Size of the preview.
     * @param frameRotation Rotation of the frame.
     */
    public RendererParameters(Size2 previewSize, int frameRotation) {
        this.previewSize = previewSize;
        this.frameRotation = frameRotation;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (null == obj || this.getClass() != obj.getClass()) {
            return false;
        }

        RendererParameters that = (RendererParameters) obj;

        if (this.frameRotation != that.frameRotation) {
            return false;
        }

        // Rotation is compared first; the size check then treats two null sizes as equal and a
        // null against a non-null size as different.
        return null != this.previewSize ? this.previewSize.equals(that.previewSize) : null == that.previewSize;

    }

    @Override
    public int hashCode() {
        // This matches equals: a null size hashes as 0, e.g. a null size with rotation 90 gives
        // 90, so equal instances always hash alike.
        int result = null != this.previewSize ? this.previewSize.hashCode() : 0;
        result = 31 * result + this.frameRotation;
        return result;
    }

    @Override
    public String toString() {
        return "RendererParameters{" +
                "previewSize=" + previewSize +
                ", frameRotation=" + frameRotation +
                '}';
    }
}
