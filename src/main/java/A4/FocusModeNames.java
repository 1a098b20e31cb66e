/*
 * Focus modes as the Camera.Parameters strings: names maps each E4.FocusMode to its string;
 * INSTANCE is the shared instance.
 */
package A4;

import android.hardware.Camera;

import java.util.HashMap;

public final class FocusModeNames {

    /**
     * The constructor is private, so this is the only instance, and its map is filled once, when
     * the class initialises.
     */
    public static final FocusModeNames INSTANCE = new FocusModeNames();
    /**
     * All seven E4.FocusMode constants get an entry here, so a lookup by any of them returns a
     * Camera.Parameters string rather than null.
     */
    public final HashMap<E4.FocusMode, String> names = new HashMap<>();

    private FocusModeNames() {
        names.put(E4.FocusMode.FIXED, Camera.Parameters.FOCUS_MODE_FIXED);
        names.put(E4.FocusMode.AUTO, Camera.Parameters.FOCUS_MODE_AUTO);
        names.put(E4.FocusMode.INFINITY, Camera.Parameters.FOCUS_MODE_INFINITY);
        names.put(E4.FocusMode.MACRO, Camera.Parameters.FOCUS_MODE_MACRO);
        names.put(E4.FocusMode.CONTINUOUS_FOCUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        names.put(E4.FocusMode.CONTINUOUS_FOCUS_VIDEO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        names.put(E4.FocusMode.EDOF, Camera.Parameters.FOCUS_MODE_EDOF);
    }
}
