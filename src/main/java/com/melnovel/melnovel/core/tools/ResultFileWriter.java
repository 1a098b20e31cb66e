/*
 * Opens a fixed-name file in the app's private files directory behind a 16 KB buffer, truncating
 * earlier content. The constructor throws if the file cannot be opened.
 */
package com.melnovel.melnovel.core.tools;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class ResultFileWriter {

    public final File file;

    public final BufferedOutputStream out;

    public ResultFileWriter(Context context) throws FileNotFoundException {
        this.file = new File(context.getFilesDir(), "inyoung_result");
        this.out = new BufferedOutputStream(new FileOutputStream(this.file, false), 1024 * 16);
    }
}
