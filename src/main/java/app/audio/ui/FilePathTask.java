/*
 * Hands a FileItem and the absolute path of its File to the fragment's onFileReady. Both mode
 * values make the same call.
 */
package app.audio.ui;

import com.pelverex.ai.fragment.FileItem;

import java.io.File;

public final class FilePathTask implements Runnable {
    public final int mode;
    public final FileFragment fragment;
    public final FileItem fileItem;
    public final File file;

    public FilePathTask(FileFragment fileFragment, FileItem fileItem, File file, int i) {
        this.mode = i;
        this.fragment = fileFragment;
        this.fileItem = fileItem;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                FileFragment fileFragment = this.fragment;
                // getClass() dereferences the fragment, so a null fragment fails here, before the
                // file is touched; the file must also be non-null for getAbsolutePath.
                fileFragment.getClass();
                fileFragment.onFileReady(this.fileItem, this.file.getAbsolutePath());
                return;
            default:
                FileFragment fileFragment2 = this.fragment;
                fileFragment2.getClass();
                fileFragment2.onFileReady(this.fileItem, this.file.getAbsolutePath());
                return;
        }
    }
}
