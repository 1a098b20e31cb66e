/*
 * Project twilight state (AppCompat's TwilightManager.TwilightState in the project's form): whether
 * it is night and the sun times around now, with the time the state is due for an update.
 */
package androidx.appcompat.app;

public final class TwilightState {
    public boolean isNight;
    public long yesterdaySunset;
    public long todaySunrise;
    public long todaySunset;
    public long tomorrowSunrise;
    public long nextUpdate;
}
