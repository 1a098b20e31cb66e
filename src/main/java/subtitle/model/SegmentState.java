/*
 * BaseSegment subclass that holds a track and an index. The create factory sets both fields from
 * its arguments on a new instance.
 */
package subtitle.model;

import events.BaseSegment;
import data.DataHolder;

public final class SegmentState extends BaseSegment {

    public DataHolder track;
    public int index;

    // The string argument is not stored.
    public static SegmentState create(int newId, String newUrl, DataHolder newTrack) {
        SegmentState newState = new SegmentState();
        newState.index = newId;
        newState.track = newTrack;
        return newState;
    }
}
