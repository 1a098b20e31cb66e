/*
 * Mutable holder of untyped camera state: focus, flash, white balance, sizes, quality, device and
 * selectors. Every field is a plain Object with no checks.
 */
package camera.focus;

public final class CameraSettings {
    public Object autoFocusResult;
    public Object cameraParams;
    public Object exposure;
    public Object flash;
    public Object focusMode;
    public Object whiteBalance;
    public Object jpegQuality;
    public Object pictureSize;
    public Object device;
    public Object previewSize;
    public Object focusSelector;
    public Object flashSelector;
    public Object rangeSelector;
    public Object modeSelector;
}
