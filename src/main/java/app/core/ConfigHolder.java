/*
 * Process-wide switch read before a GATT connection attempt.
 */
package app.core;

public final class ConfigHolder {
    public static boolean enabled;

    private ConfigHolder() {
    }
}
