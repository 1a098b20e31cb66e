/*
 * Focus modes as the Camera.Parameters strings: c maps each E4.b_2 to its string; a is the shared
 * instance.
 */
package A4;

import android.hardware.Camera;

import java.util.HashMap;

public final class b_2 {

    public static final A4.b_2 a = new A4.b_2();
    public final HashMap<E4.b_2, String> c = new HashMap<>();

    private b_2() {
        c.put(E4.b_2.FIXED, Camera.Parameters.FOCUS_MODE_FIXED);
        c.put(E4.b_2.AUTO, Camera.Parameters.FOCUS_MODE_AUTO);
        c.put(E4.b_2.INFINITY, Camera.Parameters.FOCUS_MODE_INFINITY);
        c.put(E4.b_2.MACRO, Camera.Parameters.FOCUS_MODE_MACRO);
        c.put(E4.b_2.CONTINUOUS_FOCUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        c.put(E4.b_2.CONTINUOUS_FOCUS_VIDEO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        c.put(E4.b_2.EDOF, Camera.Parameters.FOCUS_MODE_EDOF);
    }
}
