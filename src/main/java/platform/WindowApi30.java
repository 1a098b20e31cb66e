/*
 * Window calls that exist from API 30 (Android 11) on, kept apart so older releases never load
 * them.
 */
package platform;

import android.view.Window;

public final class WindowApi30 {

    private WindowApi30() {
    }

    /** Lets the window's content draw behind the system bars. */
    public static void layoutFullscreen(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
