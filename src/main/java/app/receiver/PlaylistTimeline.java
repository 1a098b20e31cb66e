/*
 * The timeline of a playlist (ExoPlayer's internal PlaylistTimeline in the project's form): the
 * timelines of its media sources one after the other, windows and periods numbered on across them.
 */
package app.receiver;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;

public class PlaylistTimeline extends Timeline {

    /**
     * The member timelines in playlist order; the windows and periods of each are numbered on
     * after those of all earlier entries.
     */
    public final Timeline[] timelines;

    public PlaylistTimeline(Timeline[] timelines) {
        this.timelines = timelines;
    }

    @Override
    public int getWindowCount() {
        // Recomputed on every call by summing each member's window count; an empty array gives 0.
        int count = 0;
        for (Timeline timeline : timelines) {
            count += timeline.getWindowCount();
        }
        return count;
    }

    @Override
    public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
        int firstPeriod = 0;
        for (Timeline timeline : timelines) {
            // Walks the members, taking away each one's window count until the index falls inside
            // one. With members of 2 windows/3 periods and 1 window/1 period, window 2 becomes
            // window 0 of the second member, with period offset 3.
            if (windowIndex < timeline.getWindowCount()) {
                timeline.getWindow(windowIndex, window, defaultPositionProjectionUs);
                // The member fills window with its own period indices, so they are shifted by the
                // periods of the earlier members to point into the combined numbering.
                window.firstPeriodIndex += firstPeriod;
                window.lastPeriodIndex += firstPeriod;
                return window;
            }
            windowIndex -= timeline.getWindowCount();
            firstPeriod += timeline.getPeriodCount();
        }
        // Reached when the index is at or beyond the total window count.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getPeriodCount() {
        int count = 0;
        for (Timeline timeline : timelines) {
            count += timeline.getPeriodCount();
        }
        return count;
    }

    @Override
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        int firstWindow = 0;
        for (Timeline timeline : timelines) {
            if (periodIndex < timeline.getPeriodCount()) {
                timeline.getPeriod(periodIndex, period, setIds);
                // The member's own window index is shifted by the windows of earlier members, the
                // same way getWindow shifts period indices.
                period.windowIndex += firstWindow;
                return period;
            }
            periodIndex -= timeline.getPeriodCount();
            firstWindow += timeline.getWindowCount();
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        int firstPeriod = 0;
        for (Timeline timeline : timelines) {
            // Members are asked in order and the first that knows the uid wins, so a uid held by
            // two members maps to the earlier one.
            int index = timeline.getIndexOfPeriod(uid);
            if (index != C.INDEX_UNSET) {
                return firstPeriod + index;
            }
            firstPeriod += timeline.getPeriodCount();
        }
        return C.INDEX_UNSET;
    }

    @Override
    public Object getUidOfPeriod(int periodIndex) {
        for (Timeline timeline : timelines) {
            if (periodIndex < timeline.getPeriodCount()) {
                // The member's uid is returned unchanged, not tagged with the member it came from.
                return timeline.getUidOfPeriod(periodIndex);
            }
            periodIndex -= timeline.getPeriodCount();
        }
        throw new IndexOutOfBoundsException();
    }
}
