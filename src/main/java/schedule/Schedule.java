/*
 * The groups of items inserted into a piece of content (the project's form of an ad playback
 * state), with the content's start position, its duration (unset when unknown) and how many leading
 * groups were removed. BundleRestorer kind 6 rebuilds it.
 */
package schedule;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;

import java.util.ArrayList;

public final class Schedule implements Bundleable {
    public static final String KEY_GROUPS = "1";
    public static final String KEY_START = "2";
    public static final String KEY_END = "3";
    public static final String KEY_INDEX = "4";

    public final ScheduleGroup[] groups;
    public final long startPositionUs;
    public final long durationUs;
    public final int removedGroupCount;

    public Schedule(ScheduleGroup[] groups, long startPositionUs, long durationUs, int removedGroupCount) {
        this.groups = groups;
        this.startPositionUs = startPositionUs;
        this.durationUs = durationUs;
        this.removedGroupCount = removedGroupCount;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        ArrayList<Bundle> items = new ArrayList<>(groups.length);
        for (ScheduleGroup group : groups) {
            items.add(group.toBundle());
        }
        bundle.putParcelableArrayList(KEY_GROUPS, items);
        bundle.putLong(KEY_START, startPositionUs);
        bundle.putLong(KEY_END, durationUs);
        bundle.putInt(KEY_INDEX, removedGroupCount);
        return bundle;
    }
}
