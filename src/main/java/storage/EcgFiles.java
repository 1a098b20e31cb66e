/*
 * Files of a static ECG capture, all under the app's external "ecg" folder: the packet log kept
 * per start time and the .ecg file written from it (TaskRunner task 11), named by the start time.
 */
package storage;

import com.pelverex.ai.service.App;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class EcgFiles {

    public static File dir() {
        File dir = new File(App.getInstance().getExternalFilesDir(null), "ecg");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The .ecg file for the given name, created if missing. */
    public static File createFile(String name) throws IOException {
        File file = new File(dir(), name + ".ecg");
        file.createNewFile();
        return file;
    }

    /** The packet log of the capture that started at the given time (in ms, as text). */
    public static File sourceFile(String name) {
        return new File(dir(), name + ".dat");
    }

    /** File header: the start time in seconds as four little-endian bytes. */
    public static byte[] header(long timeMillis) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (timeMillis / 1000)).array();
    }
}
