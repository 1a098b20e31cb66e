/*
 * Camera1 focus mode names and the FocusMode each stands for.
 */
package camera.mapping;

import android.hardware.Camera;

import camera.params.FocusMode;

import java.util.HashMap;

/**
 * Turns a Camera1 focus mode string into its FocusMode through map; a name not put here, such as
 * continuous-video, gives null from map.get.
 */
public final class FocusModeMap {

    public static final FocusModeMap INSTANCE = new FocusModeMap();

    /**
     * Filled only by the private constructor, so INSTANCE holds the one filled copy.
     */
    public final HashMap map = new HashMap();

    private FocusModeMap() {
        map.put(Camera.Parameters.FOCUS_MODE_FIXED, FocusMode.FIXED);
        map.put(Camera.Parameters.FOCUS_MODE_INFINITY, FocusMode.INFINITY);
        map.put(Camera.Parameters.FOCUS_MODE_MACRO, FocusMode.MACRO);
        map.put(Camera.Parameters.FOCUS_MODE_AUTO, FocusMode.AUTO);
        // Continuous-picture is the only continuous mode listed, and it stands for
        // CONTINUOUS_FOCUS.
        map.put(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, FocusMode.CONTINUOUS_FOCUS);
        map.put(Camera.Parameters.FOCUS_MODE_EDOF, FocusMode.EDOF);
    }
}
