/*
 * Filename filter that accepts files whose name ends in .mp3, in any letter case, and starts with
 * the stored prefix. Every mode runs the same test, so mode does not change which files pass.
 */
package com.pelverex.ai;

import java.io.File;
import java.io.FilenameFilter;

public final class RecorderFileFilter implements FilenameFilter {
    public final int mode;
    public final String filePrefix;

    public RecorderFileFilter(String str, int i10) {
        this.mode = i10;
        this.filePrefix = str;
    }

    @Override // java.io.FilenameFilter
    public final boolean accept(File file, String str) {
        String str2 = this.filePrefix;
        switch (this.mode) {
            case 0:
                // The extension check ignores case but the prefix check does not, e.g. prefix rec
                // accepts rec_01.MP3 but rejects REC_01.mp3. toLowerCase() here uses the default
                // locale.
                return str.toLowerCase().endsWith(".mp3") && str.startsWith(str2);
            case 1:
                return str.toLowerCase().endsWith(".mp3") && str.startsWith(str2);
            case 2:
                return str.toLowerCase().endsWith(".mp3") && str.startsWith(str2);
            default:
                return str.toLowerCase().endsWith(".mp3") && str.startsWith(str2);
        }
    }
}
