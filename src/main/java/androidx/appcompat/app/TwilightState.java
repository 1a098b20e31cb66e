/*
 * Project twilight state (AppCompat's TwilightManager.TwilightState in the project's form): whether
 * it is night and the sun times around now, with the time the state is due for an update.
 */
package androidx.appcompat.app;

public final class TwilightState {
    public boolean a;
    public long b;
    public long c;
    public long d;
    public long e;
    public long f;
}
