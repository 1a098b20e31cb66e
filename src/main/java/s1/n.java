/*
 * Project load event info (ExoPlayer's LoadEventInfo in the project's form): each info takes the
 * next id from a, and keeps the data spec of the load when one is known.
 */
package s1;

import java.util.concurrent.atomic.AtomicLong;

public final class n {

    /** Source of the load task ids. */
    public static final AtomicLong a = new AtomicLong();

    public final long b;
    public final Object c;

    public n() {
        this(null);
    }

    public n(Object dataSpec) {
        this.b = a.getAndIncrement();
        this.c = dataSpec;
    }
}
