/*
 * Orders files by last-modified time. Mode 22 puts the oldest first (ConnLogUploader drops the
 * files before the last five); mode 20 and any other mode put the newest first
 * (ConnectionDiagnostics keeps the first three).
 */
package sorting;

import java.io.File;
import java.util.Comparator;

public final class FileModifiedComparator implements Comparator<File> {
    public final int mode;

    public FileModifiedComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(File a, File b) {
        switch (this.mode) {
            case 22:
                return Long.compare(a.lastModified(), b.lastModified());
            default:
                return Long.compare(b.lastModified(), a.lastModified());
        }
    }
}
