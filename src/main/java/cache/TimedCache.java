/*
 * A cache whose entries expire after a time counted in unit (TaskDispatcher kind 9 keeps one in
 * minutes).
 */
package cache;

import java.util.concurrent.TimeUnit;

public final class TimedCache {

    public final TimeUnit unit;

    public TimedCache(TimeUnit unit) {
        this.unit = unit;
    }
}
