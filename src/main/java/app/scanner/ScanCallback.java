/*
 * A screen that takes preview frames from CameraFrameProcessor; the processor keeps one set of
 * them and runs each frame through every one.
 */
package app.scanner;

public interface ScanCallback {
}
