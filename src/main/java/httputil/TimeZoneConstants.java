/*
 * Time constants of the HTTP client setup: the default timeout of a connection, a read or a write
 * (10 s, OkHttp's own default).
 */
package httputil;

import java.util.concurrent.TimeUnit;

public final class TimeZoneConstants {
    public static final long DEFAULT_TIMEOUT = 10;

    private TimeZoneConstants() {
    }

    /** The default timeout counted in unit, in milliseconds; e.g. SECONDS gives 10000. */
    public static int defaultTimeout(TimeUnit unit) {
        return (int) unit.toMillis(DEFAULT_TIMEOUT);
    }
}
