/*
 * Parcelable.Creator of ProcStat.
 */
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lets Android rebuild ProcStat objects from a Parcel by passing the parcel and (byte) 0 to a
 * ProcStat constructor; newArray makes a typed array of nulls.
 */
public final class ProcStatCreator implements Parcelable.Creator<ProcStat> {
    @Override
    public ProcStat createFromParcel(Parcel source) {
        return new ProcStat(source, (byte) 0);
    }

    @Override
    public ProcStat[] newArray(int size) {
        return new ProcStat[size];
    }
}
