/*
 * Flash modes as the Camera.Parameters strings: names maps each E4.FlashMode to its string;
 * INSTANCE is the shared instance.
 */
package A4;

import android.hardware.Camera;

import java.util.HashMap;

public final class FlashModeNames {

    public static final FlashModeNames INSTANCE = new FlashModeNames();
    public final HashMap<E4.FlashMode, String> names = new HashMap<>();

    private FlashModeNames() {
        names.put(E4.FlashMode.OFF, Camera.Parameters.FLASH_MODE_OFF);
        names.put(E4.FlashMode.ON, Camera.Parameters.FLASH_MODE_ON);
        names.put(E4.FlashMode.AUTO, Camera.Parameters.FLASH_MODE_AUTO);
        names.put(E4.FlashMode.AUTO_RED_EYE, Camera.Parameters.FLASH_MODE_RED_EYE);
        names.put(E4.FlashMode.TORCH, Camera.Parameters.FLASH_MODE_TORCH);
    }
}
