/*
 * Project load event info (ExoPlayer's LoadEventInfo in the project's form): each info takes the
 * next id from idSource, and keeps the data spec of the load when one is known.
 */
package s1;

import java.util.concurrent.atomic.AtomicLong;

public final class LoadEventInfo {

    /** Source of the load task ids. */
    public static final AtomicLong idSource = new AtomicLong();

    public final long loadTaskId;
    public final Object dataSpec;

    public LoadEventInfo() {
        this(null);
    }

    public LoadEventInfo(Object dataSpec) {
        this.loadTaskId = idSource.getAndIncrement();
        this.dataSpec = dataSpec;
    }
}
