/*
 * Camera.Parameters keys under which devices report the sensor sensitivity (ISO); b lists them in
 * the order they are tried.
 */
package z4;

public final class e_2 {

    public static final String[] b = {"iso", "iso-speed", "nv-picture-iso"};

    private e_2() {
    }
}
