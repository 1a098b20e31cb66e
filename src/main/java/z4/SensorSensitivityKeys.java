/*
 * Camera.Parameters keys under which devices report the sensor sensitivity (ISO); KEYS lists them
 * in the order they are tried.
 */
package z4;

public final class SensorSensitivityKeys {

    public static final String[] KEYS = {"iso", "iso-speed", "nv-picture-iso"};

    private SensorSensitivityKeys() {
    }
}
