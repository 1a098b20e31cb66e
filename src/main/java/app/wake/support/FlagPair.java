/*
 * Holds two mutable booleans; the no-argument constructor leaves both false.
 */
package app.wake.support;

/**
 * 2个 boolean 简单状态对
 */
public final class FlagPair {

    public boolean primary;
    public boolean secondary;

    public FlagPair(boolean primary, boolean secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public FlagPair() {
    }
}
