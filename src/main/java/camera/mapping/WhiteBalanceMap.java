/*
 * Camera1 white balance names and the WhiteBalance each stands for.
 */
package camera.mapping;

import android.hardware.Camera;

import camera.params.WhiteBalance;

import java.util.HashMap;

/**
 * Turns a Camera1 white balance string into its WhiteBalance:
 * map.get(Camera.Parameters.WHITE_BALANCE_AUTO) gives WhiteBalance.AUTO, and a name not put here
 * gives null.
 */
public final class WhiteBalanceMap {

    /**
     * Built once when the class loads; the private constructor keeps this the only instance.
     */
    public static final WhiteBalanceMap INSTANCE = new WhiteBalanceMap();

    /**
     * Holds eight entries, keyed by the Camera.Parameters strings, each valued by the WhiteBalance
     * of the same name.
     */
    public final HashMap map = new HashMap();

    private WhiteBalanceMap() {
        map.put(Camera.Parameters.WHITE_BALANCE_AUTO, WhiteBalance.AUTO);
        map.put(Camera.Parameters.WHITE_BALANCE_INCANDESCENT, WhiteBalance.INCANDESCENT);
        map.put(Camera.Parameters.WHITE_BALANCE_FLUORESCENT, WhiteBalance.FLUORESCENT);
        map.put(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT, WhiteBalance.WARM_FLUORESCENT);
        map.put(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, WhiteBalance.DAYLIGHT);
        map.put(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, WhiteBalance.CLOUDY_DAYLIGHT);
        map.put(Camera.Parameters.WHITE_BALANCE_TWILIGHT, WhiteBalance.TWILIGHT);
        map.put(Camera.Parameters.WHITE_BALANCE_SHADE, WhiteBalance.SHADE);
    }
}
