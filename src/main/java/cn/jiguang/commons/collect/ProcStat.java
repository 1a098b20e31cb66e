/*
 * Reads a process's /proc/<pid>/stat line, splits it on whitespace and exposes selected fields by
 * fixed index. It can also travel through a Parcel: ParcelBase handles the raw content and this
 * class writes the split array after it.
 */
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Locale;

import util.Strings;

public final class ProcStat extends ParcelBase {
    public static final Parcelable.Creator<ProcStat> CREATOR = new ProcStatCreator();
    /**
     * Field i of the stat line counted from 0, so index 0 is the pid, 13 is utime and 14 is stime.
     */
    private final String[] stats;

    private ProcStat(Parcel parcel) {
        super(parcel);
        this.stats = parcel.createStringArray();
    }

    /**
     * Public entry point for the creator; the marker byte is ignored.
     */
    public ProcStat(Parcel parcel, byte marker) {
        this(parcel);
    }

    private ProcStat(String stat) throws IOException {
        super(stat);
        this.stats = this.content.split("\\s+");
    }

    /**
     * Builds the path for the pid and passes it to the String constructor, whose IOException
     * reaches the caller.
     */
    public static ProcStat readForPid(int pid) throws IOException {
        Locale locale = Locale.ENGLISH;
        return new ProcStat(Strings.joinInt(pid, "/proc/", "/stat"));
    }

    /**
     * Index 38 must exist, or ArrayIndexOutOfBoundsException is thrown; non-numeric text throws
     * NumberFormatException. The same holds for every indexed getter.
     */
    public int getProcessor() {
        return Integer.parseInt(this.stats[38]);
    }

    public int getRtPriority() {
        return Integer.parseInt(this.stats[39]);
    }

    /**
     * Strips the parentheses around the name field, so "(main)" becomes "main".
     */
    public String getProcessName() {
        return this.stats[1].replace("(", "").replace(")", "");
    }

    public char getState() {
        return this.stats[2].charAt(0);
    }

    public int getTpgid() {
        return Integer.parseInt(this.stats[7]);
    }

    public long getUtime() {
        return Long.parseLong(this.stats[13]);
    }

    public long getStime() {
        return Long.parseLong(this.stats[14]);
    }

    public long getCutime() {
        return Long.parseLong(this.stats[15]);
    }

    public long getCstime() {
        return Long.parseLong(this.stats[16]);
    }

    public long getPriority() {
        return Long.parseLong(this.stats[17]);
    }

    public long getNumThreads() {
        return Long.parseLong(this.stats[19]);
    }

    public long getStartTime() {
        return Long.parseLong(this.stats[21]);
    }

    public long getVsize() {
        return Long.parseLong(this.stats[22]);
    }

    /**
     * The order must match the Parcel constructor: base content first, then the array that
     * createStringArray reads back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(this.stats);
    }

}
