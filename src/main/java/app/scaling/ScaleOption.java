/*
 * How the preview fills the camera view: 0 fit inside, 1 crop to fill.
 */
package app.scaling;

public final class ScaleOption {
    public final int mode;

    public ScaleOption(int mode) {
        this.mode = mode;
    }
}
