/*
 * Holds a process's /proc/<pid>/status text through ParcelBase and extracts the UID from it.
 * Parcelling is left entirely to the base class.
 */
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Locale;

import util.Strings;

public final class ProcStatus extends ParcelBase {
    public static final Parcelable.Creator<ProcStatus> CREATOR = new ProcStatusCreator();

    private ProcStatus(Parcel parcel) {
        super(parcel);
    }

    public ProcStatus(Parcel parcel, byte marker) {
        this(parcel);
    }

    private ProcStatus(String status) throws IOException {
        super(status);
    }

    public static ProcStatus readForPid(int pid) throws IOException {
        Locale locale = Locale.ENGLISH;
        return new ProcStatus(Strings.joinInt(pid, "/proc/", "/status"));
    }

    /**
     * Takes the first "Uid:" line and parses its first whitespace-separated number, so
     * "Uid:\t10123\t10123\t10123\t10123" gives 10123. A missing line leaves value null; that, like
     * any parse failure, returns -1.
     */
    public int getUid() {
        try {
            String uidPrefix = "Uid:";
            String value = null;
            String[] lines = this.content.split("\n");
            for (String line : lines) {
                if (line.startsWith(uidPrefix)) {
                    value = line.split(uidPrefix)[1].trim();
                    break;
                }
            }
            return Integer.parseInt(value.split("\\s+")[0]);
        } catch (Throwable th) {
            return -1;
        }
    }

}
