/*
 * White-balance modes as the Camera.Parameters strings: names maps each E4.WhiteBalance to its
 * string; INSTANCE is the shared instance.
 */
package A4;

import android.hardware.Camera;

import java.util.HashMap;

public final class WhiteBalanceNames {

    public static final WhiteBalanceNames INSTANCE = new WhiteBalanceNames();
    public final HashMap<E4.WhiteBalance, String> names = new HashMap<>();

    private WhiteBalanceNames() {
        names.put(E4.WhiteBalance.AUTO, Camera.Parameters.WHITE_BALANCE_AUTO);
        names.put(E4.WhiteBalance.INCANDESCENT, Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
        names.put(E4.WhiteBalance.FLUORESCENT, Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
        names.put(E4.WhiteBalance.DAYLIGHT, Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        names.put(E4.WhiteBalance.CLOUDY_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
    }
}
