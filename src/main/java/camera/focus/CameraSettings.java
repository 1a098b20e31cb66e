package camera.focus;

public final class CameraSettings {
    public Object autoFocusResult;
    public Object cameraParams;
    public Object exposure;
    public Object flash;
    public Object focusMode;
    public Object jpegQuality;
    public Object pictureSize;
}
