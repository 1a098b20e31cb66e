/*
 * Writes a text dump (e.g. received ECG samples) to a file in the app's external files folder,
 * replacing an older one of that name.
 */
package speak;

import android.content.Context;
import android.util.Log;

import com.pelverex.ai.service.App;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public final class SpeakFileWriter {
    private SpeakFileWriter() {
    }

    public static void writeFile(String name, String content) {
        Context context = App.getInstance();
        if (context == null) {
            return;
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("SpeakFileWriter", "写文件失败: " + name, e);
        }
    }
}
