/*
 * One group of inserted items in a schedule (the project's form of an ad group): its time, how many
 * items it holds and originally held, each item's state, uri and duration, the offset at which the
 * main content resumes and whether it is inserted on the server side. BundleRestorer (any kind
 * other than 4, 5 and 6) rebuilds it.
 */
package schedule;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;
import com.pelverex.ai.BundleRestorer;

import java.util.ArrayList;
import java.util.Arrays;

public final class ScheduleGroup implements Bundleable {
    public static final String KEY_TIME = "0";
    public static final String KEY_COUNT = "1";
    public static final String KEY_URIS = "2";
    public static final String KEY_FLAGS = "3";
    public static final String KEY_DURATIONS = "4";
    public static final String KEY_OFFSET = "5";
    public static final String KEY_ENABLED = "6";
    public static final String KEY_TOTAL_COUNT = "7";
    public static final Bundleable.Creator<ScheduleGroup> CREATOR = new BundleRestorer(7);

    public final long timeUs;
    public final int count;
    public final int originalCount;
    public final int[] states;
    public final Uri[] uris;
    public final long[] durationsUs;
    public final long contentResumeOffsetUs;
    public final boolean serverSideInserted;

    public ScheduleGroup(long timeUs, int count, int originalCount, int[] states, Uri[] uris, long[] durationsUs,
            long contentResumeOffsetUs, boolean serverSideInserted) {
        this.timeUs = timeUs;
        this.count = count;
        this.originalCount = originalCount;
        this.states = states;
        this.uris = uris;
        this.durationsUs = durationsUs;
        this.contentResumeOffsetUs = contentResumeOffsetUs;
        this.serverSideInserted = serverSideInserted;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_TIME, timeUs);
        bundle.putInt(KEY_COUNT, count);
        bundle.putInt(KEY_TOTAL_COUNT, originalCount);
        bundle.putParcelableArrayList(KEY_URIS, new ArrayList<>(Arrays.asList(uris)));
        bundle.putIntArray(KEY_FLAGS, states);
        bundle.putLongArray(KEY_DURATIONS, durationsUs);
        bundle.putLong(KEY_OFFSET, contentResumeOffsetUs);
        bundle.putBoolean(KEY_ENABLED, serverSideInserted);
        return bundle;
    }
}
