/*
 * White-balance modes as the Camera.Parameters strings: c maps each E4.i_2 to its string; a is the
 * shared instance.
 */
package A4;

import android.hardware.Camera;

import java.util.HashMap;

public final class c_2 {

    public static final A4.c_2 a = new A4.c_2();
    public final HashMap<E4.i_2, String> c = new HashMap<>();

    private c_2() {
        c.put(E4.i_2.AUTO, Camera.Parameters.WHITE_BALANCE_AUTO);
        c.put(E4.i_2.INCANDESCENT, Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
        c.put(E4.i_2.FLUORESCENT, Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
        c.put(E4.i_2.DAYLIGHT, Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        c.put(E4.i_2.CLOUDY_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
    }
}
