/*
 * Writes log lines to one file, opening it on first use and flushing after every line.
 */
package app.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

// 同步写入本地文件：首次写入时创建文件，每条日志自动换行
public final class FileLogger implements Logger2 {
    public final File file;
    public FileWriter writer;

    public FileLogger(File file) {
        this.file = file;
    }

    @Override
    public final void log(String content) {
        try {
            // Opened once per instance without append, so the first write replaces any existing
            // content; if opening fails, the next call tries again.
            if (this.writer == null) {
                this.writer = new FileWriter(this.file);
            }

            this.writer.write(content + "\n");
            // Flushing each line makes the text reach the file even though the writer is never
            // closed here; IO errors are dropped.
            this.writer.flush();
        } catch (IOException ignored) {
        }
    }
}
