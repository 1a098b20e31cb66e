/*
 * Parcelable.Creator of ProcStatus.
 */
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lets Android rebuild ProcStatus objects from a Parcel by passing the parcel and (byte) 0 to a
 * ProcStatus constructor; newArray makes a typed array of nulls.
 */
public final class ProcStatusCreator implements Parcelable.Creator<ProcStatus> {
    @Override
    public ProcStatus createFromParcel(Parcel source) {
        return new ProcStatus(source, (byte) 0);
    }

    @Override
    public ProcStatus[] newArray(int size) {
        return new ProcStatus[size];
    }
}
