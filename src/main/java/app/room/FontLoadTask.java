/*
 * Callable that loads a typeface through TypefaceLoader.loadTypeface with the stored name,
 * context, request and timeout. In mode 0 any exception reaches the caller. Any other mode catches
 * every Throwable and returns a FontResult with code -3 instead.
 */
package app.room;

import android.content.Context;

import java.util.concurrent.Callable;

public final class FontLoadTask implements Callable {
    public final Context context;
    public final String fontName;
    public final int mode;
    public final RoomManager roomManager;
    public final int timeoutMs;

    public FontLoadTask(String fontName, Context context, RoomManager roomManager, int timeoutMs, int mode) {
        this.mode = mode;
        this.fontName = fontName;
        this.context = context;
        this.roomManager = roomManager;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                return TypefaceLoader.loadTypeface(this.fontName, this.context, this.roomManager, this.timeoutMs);
            default:
                try {
                    return TypefaceLoader.loadTypeface(this.fontName, this.context, this.roomManager, this.timeoutMs);
                } catch (Throwable th) {
                    return new FontResult(-3);
                }
        }
    }
}
