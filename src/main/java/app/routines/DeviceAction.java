/*
 * Names the camera device a controller sends its parameter updates and capability queries to; mode
 * tells which controller action it serves.
 */
package app.routines;

import scan.CameraDevice;

public final class DeviceAction {
    public final CameraDevice device;
    public final int mode;

    public DeviceAction(CameraDevice device, int mode) {
        this.device = device;
        this.mode = mode;
    }
}
