/*
 * Flash modes as the Camera.Parameters strings: c maps each E4.a_2 to its string; a is the shared
 * instance.
 */
package A4;

import android.hardware.Camera;

import java.util.HashMap;

public final class a_2 {

    public static final A4.a_2 a = new A4.a_2();
    public final HashMap<E4.a_2, String> c = new HashMap<>();

    private a_2() {
        c.put(E4.a_2.OFF, Camera.Parameters.FLASH_MODE_OFF);
        c.put(E4.a_2.ON, Camera.Parameters.FLASH_MODE_ON);
        c.put(E4.a_2.AUTO, Camera.Parameters.FLASH_MODE_AUTO);
        c.put(E4.a_2.AUTO_RED_EYE, Camera.Parameters.FLASH_MODE_RED_EYE);
        c.put(E4.a_2.TORCH, Camera.Parameters.FLASH_MODE_TORCH);
    }
}
