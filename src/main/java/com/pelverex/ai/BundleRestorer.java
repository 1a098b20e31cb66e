/*
 * Rebuilds objects stored in bundles, one object kind per instance as chosen by type: 4 gives an
 * ItemGroup, 5 an ItemGroupArray, 6 a Schedule, and every other value a ScheduleGroup. Schedule
 * restoration feeds each nested bundle back through ScheduleGroup.CREATOR, so the default branch
 * is also the per-group decoder. Missing lists or arrays become empty ones, so constructors always
 * receive non-null arrays. The class also carries a range check and a camera error handler that
 * logs the exception.
 */
package com.pelverex.ai;

import com.google.android.exoplayer2.C;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import grouping.ItemGroup;
import grouping.ItemGroupArray;
import grouping.TargetHolder;
import app.speech.Checks;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.Format;
import app.metadata.parcel.RangeCheck;
import schedule.Schedule;
import schedule.ScheduleGroup;

import java.util.ArrayList;

import sytafen.io.fotoapparat.hardware.CameraException;

public final class BundleRestorer implements RangeCheck, Bundleable.Creator {
    public final int type;

    public BundleRestorer(int i) {
        this.type = i;
    }

    @Override
    public final boolean check(int i, int i2, int i3, int i4, int i5) {
        // Returns false for every input; none of the five arguments is read.
        return false;
    }

    public final void onCameraError(CameraException cameraException) {
        Log.e("CameraException", cameraException.toString());
    }

    // Restores the object selected by type from its bundle form
    @Override
    public final Bundleable fromBundle(Bundle bundle) {
        switch (this.type) {
            case 4: {
                // A missing list falls back to the empty list; otherwise each stored bundle is decoded with
                // Format.CREATOR.
                ArrayList parcelableArrayList = bundle.getParcelableArrayList(ItemGroup.KEY_ITEMS);
                com.google.common.collect.ImmutableList items;
                if (parcelableArrayList == null) {
                    items = com.google.common.collect.ImmutableList.of();
                } else {
                    items = Checks.fromBundleList(Format.CREATOR, parcelableArrayList);
                }
                // An absent id defaults to an empty string, and the keys are copied into a fresh
                // array for the ItemGroup constructor.
                String string = bundle.getString(ItemGroup.KEY_ID, "");
                Format[] cacheKeyArr = (Format[]) items.toArray(new Format[0]);
                return new ItemGroup(string, cacheKeyArr);
            }
            case 5: {
                ArrayList parcelableArrayList2 = bundle.getParcelableArrayList(ItemGroupArray.KEY_GROUPS);
                return parcelableArrayList2 == null ? new ItemGroupArray() : new ItemGroupArray((ItemGroup[]) Checks.fromBundleList(ItemGroup.CREATOR, parcelableArrayList2).toArray(new ItemGroup[0]));
            }
            case 6: {
                ArrayList parcelableArrayList3 = bundle.getParcelableArrayList(Schedule.KEY_GROUPS);
                ScheduleGroup[] groups;
                if (parcelableArrayList3 == null) {
                    groups = new ScheduleGroup[0];
                } else {
                    // Groups are decoded in list order, so array slot i matches stored entry i;
                    // every entry must be a Bundle, or the cast fails.
                    groups = new ScheduleGroup[parcelableArrayList3.size()];
                    for (int i = 0; i < parcelableArrayList3.size(); i++) {
                        groups[i] = ScheduleGroup.CREATOR.fromBundle((Bundle) parcelableArrayList3.get(i));
                    }
                }
                // An absent start or index defaults to 0, and an absent end defaults to the large
                // negative value shown.
                long j = bundle.getLong(Schedule.KEY_START, 0L);
                long j2 = bundle.getLong(Schedule.KEY_END, C.TIME_UNSET);
                int i2 = bundle.getInt(Schedule.KEY_INDEX, 0);
                return new Schedule(groups, j, j2, i2);
            }
            default: {
                // These getters pass no explicit default, so absent scalars read as 0 or false
                // under Bundle's rules.
                long j3 = bundle.getLong(ScheduleGroup.KEY_TIME);
                int i3 = bundle.getInt(ScheduleGroup.KEY_COUNT);
                int i4 = bundle.getInt(ScheduleGroup.KEY_TOTAL_COUNT);
                ArrayList parcelableArrayList4 = bundle.getParcelableArrayList(ScheduleGroup.KEY_URIS);
                int[] intArray = bundle.getIntArray(ScheduleGroup.KEY_FLAGS);
                long[] longArray = bundle.getLongArray(ScheduleGroup.KEY_DURATIONS);
                long j4 = bundle.getLong(ScheduleGroup.KEY_OFFSET);
                boolean z = bundle.getBoolean(ScheduleGroup.KEY_ENABLED);
                return new ScheduleGroup(j3, i3, i4, intArray == null ? new int[0] : intArray,
                        parcelableArrayList4 == null ? new Uri[0] : (Uri[]) parcelableArrayList4.toArray(new Uri[0]),
                        longArray == null ? new long[0] : longArray, j4, z);
            }
        }
    }

    /**
     * Calls getClass only to force a null check: a null target throws NullPointerException, and
     * obj must be a TargetHolder.
     */
    public final void checkTarget(Object obj) {
        ((TargetHolder) obj).target.getClass();
    }
}
