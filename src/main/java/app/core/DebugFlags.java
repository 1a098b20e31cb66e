/*
 * Process-wide debug switch.
 */
package app.core;

public final class DebugFlags {
    public static boolean enabled;

    private DebugFlags() {
    }
}
