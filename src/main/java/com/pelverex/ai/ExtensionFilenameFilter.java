/*
 * Accepts file names for a directory listing by one of several fixed modes chosen at construction.
 * The directory argument is ignored and only the name is tested.
 */
package com.pelverex.ai;

import java.io.File;
import java.io.FilenameFilter;

public final class ExtensionFilenameFilter implements FilenameFilter {

    /**
     * 0 keeps .mp3 and 1 keeps .wav, ignoring case; 2 to 4 keep .json with exact case; 5 keeps
     * crash_ or abnormal_exit_ .txt files, and 6 also keeps their .txt.sent copies; other values
     * fall back to .wav.
     */
    public final int type;

    public ExtensionFilenameFilter(int type) {
        this.type = type;
    }

    @Override
    public final boolean accept(File file, String str) {
        switch (this.type) {
            case 0:
                return str.toLowerCase().endsWith(".mp3");
            case 1:
                return str.toLowerCase().endsWith(".wav");
            case 2:
                return str.endsWith(".json");
            case 3:
                return str.endsWith(".json");
            case 4:
                return str.endsWith(".json");
            case 5:
                return (str.startsWith("crash_") || str.startsWith("abnormal_exit_")) && str.endsWith(".txt");
            case 6:
                if (str.startsWith("crash_") || str.startsWith("abnormal_exit_")) {
                    return str.endsWith(".txt") || str.endsWith(".txt.sent");
                }
                return false;
            default:
                return str.toLowerCase().endsWith(".wav");
        }
    }
}
