/*
 * Camera1 flash mode names and the FlashMode each stands for.
 */
package camera.mapping;

import android.hardware.Camera;

import camera.params.FlashMode;

import java.util.HashMap;

/**
 * Maps each Camera1 flash mode string to its FlashMode through map; a name not put here gets null
 * from map.get.
 */
public final class FlashModeMap {

    public static final FlashModeMap INSTANCE = new FlashModeMap();

    /**
     * Keyed by the Camera.Parameters string and valued by FlashMode, filled once when INSTANCE is
     * created.
     */
    public final HashMap map = new HashMap();

    private FlashModeMap() {
        map.put(Camera.Parameters.FLASH_MODE_OFF, FlashMode.OFF);
        map.put(Camera.Parameters.FLASH_MODE_ON, FlashMode.ON);
        map.put(Camera.Parameters.FLASH_MODE_AUTO, FlashMode.AUTO);
        // The red-eye name stands for AUTO_RED_EYE, the automatic flash with red-eye reduction.
        map.put(Camera.Parameters.FLASH_MODE_RED_EYE, FlashMode.AUTO_RED_EYE);
        map.put(Camera.Parameters.FLASH_MODE_TORCH, FlashMode.TORCH);
    }
}
