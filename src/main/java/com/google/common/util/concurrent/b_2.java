/*
 * Project helper (not part of Guava): number checks and the camera torch state.
 */
package com.google.common.util.concurrent;

public final class b_2 {

    private b_2() {
    }

    /** Whether text is a number: decimal, or hex with a 0x prefix. */
    public static boolean isNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        String s = text.trim();
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                Long.parseLong(s.substring(2), 16);
            } else {
                Double.parseDouble(s);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Whether the camera behind a camera controller has its flash in torch mode. */
    public static boolean isTorchOn(Object controller) {
        if (!(controller instanceof camera.CameraController)) {
            return false;
        }
        scan.CameraDevice device = ((camera.CameraController) controller).deviceHolder.device;
        try {
            return device.nativeCamera != null
                    && android.hardware.Camera.Parameters.FLASH_MODE_TORCH.equals(device.nativeCamera.getParameters().getFlashMode());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
