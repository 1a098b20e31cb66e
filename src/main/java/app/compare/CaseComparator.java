/*
 * Comparator whose order is chosen by the case number fixed at construction. Case 19 orders the
 * recording files of BleAudioFragment newest first by their last-modified time.
 */
package app.compare;

import java.io.File;
import java.util.Comparator;

public final class CaseComparator implements Comparator {
    public final int type;

    public CaseComparator(int type) {
        this.type = type;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.type) {
            default:
                // Arguments are reversed so the most recently modified file sorts first.
                return Long.compare(((File) second).lastModified(), ((File) first).lastModified());
        }
    }
}
