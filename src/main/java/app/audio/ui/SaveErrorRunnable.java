/*
 * Toasts a FileFragment failure for a short time, with the exception's message appended. Mode 1
 * uses its own download-failure prefix, while modes 0, 2 and any other value share the same
 * save-failure prefix. error is dereferenced in every branch, so it must be non-null; a null
 * message is shown as the text null.
 */
package app.audio.ui;

import android.widget.Toast;

public final class SaveErrorRunnable implements Runnable {
    public final int mode;
    public final FileFragment fragment;
    public final Exception error;

    public SaveErrorRunnable(final FileFragment fragment, final Exception error, final int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.error = error;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                Toast.makeText(this.fragment.getContext(), "\u4fdd\u5b58\u5931\u8d25: " + this.error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            case 1: {
                Toast.makeText(this.fragment.getContext(), "\u89c6\u9891\u4e0b\u8f7d\u5931\u8d25: " + this.error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            case 2: {
                Toast.makeText(this.fragment.getContext(), "\u4fdd\u5b58\u5931\u8d25: " + this.error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            default: {
                Toast.makeText(this.fragment.getContext(), "\u4fdd\u5b58\u5931\u8d25: " + this.error.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
