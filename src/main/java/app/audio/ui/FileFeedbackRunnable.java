/*
 * Runs one UI feedback step for FileFragment, chosen by mode, with text holding a file name, path
 * or message. Modes 0, 2 and 3 show a long saved-to-gallery toast with text appended, and 2 and 3
 * are identical. Mode 1 starts playback once the surface is ready. Any other mode passes text to
 * showMessage.
 */
package app.audio.ui;

import android.widget.Toast;

import common.AppLogger;

public final class FileFeedbackRunnable implements Runnable {
    public final int mode;
    public final FileFragment fragment;
    public final String text;

    public FileFeedbackRunnable(final FileFragment fragment, final String text, final int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                Toast.makeText(this.fragment.getContext(), "\u7167\u7247\u5df2\u4fdd\u5b58\u5230\u76f8\u518c: " + this.text, Toast.LENGTH_LONG).show();
                return;
            }
            case 1: {
                // With no player the step is skipped silently. Otherwise playback is prepared
                // before it is started, and text is logged as the item being played.
                if (this.fragment.previewPlayer != null) {
                    this.fragment.previewPlayer.preparePlayback();
                    this.fragment.previewPlayer.startPlayback();
                    AppLogger.log(new StringBuilder("Surface\u5c31\u7eea\u540e\u5f00\u59cb\u64ad\u653e: "), this.text, "FileFragment");
                }
                return;
            }
            case 2: {
                Toast.makeText(this.fragment.getContext(), "\u89c6\u9891\u5df2\u4fdd\u5b58\u5230\u76f8\u518c: " + this.text, Toast.LENGTH_LONG).show();
                return;
            }
            case 3: {
                Toast.makeText(this.fragment.getContext(), "\u89c6\u9891\u5df2\u4fdd\u5b58\u5230\u76f8\u518c: " + this.text, Toast.LENGTH_LONG).show();
                return;
            }
            default: {
                this.fragment.showMessage(this.text);
                return;
            }
        }
    }
}
