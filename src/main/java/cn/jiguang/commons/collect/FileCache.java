/*
 * Cached results kept as text files, one per command id, in the app's "jcommon_cache" folder.
 */
package cn.jiguang.commons.collect;

import com.pelverex.ai.service.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Maps a command id to a file named after it under the app's files folder, and reads, writes and
 * deletes such files as UTF-8 text. Read and write catch and log every failure, and read then
 * returns null, so a caller cannot tell a missing file from an unreadable one.
 */
public final class FileCache {
    private FileCache() {
    }

    public static String getPath(int cmd) {
        // App.getInstance() must already be set when this runs.
        File dir = new File(App.getInstance().getFilesDir(), "jcommon_cache");
        return new File(dir, String.valueOf(cmd)).getPath();
    }

    /** The file's text, or null when it cannot be read. */
    public static String read(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The loop ends at end of stream (-1); a read into a non-empty buffer otherwise
            // returns at least one byte.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps multi-byte characters whole even when they are split
            // across two buffer reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable th) {
            Logger2.logWarnWithCause("FileCache", "read err:" + path, th);
            return null;
        }
    }

    public static void write(String path, String content) {
        File file = new File(path);
        File dir = file.getParentFile();
        // mkdirs' result is ignored, so a folder that cannot be made shows up as a logged write
        // error below.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // FileOutputStream truncates an existing file, so each write replaces the old content.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable th) {
            Logger2.logWarnWithCause("FileCache", "write err:" + path, th);
        }
    }

    public static void delete(String path) {
        // The result of delete is ignored, so a missing file is not an error.
        new File(path).delete();
    }
}
