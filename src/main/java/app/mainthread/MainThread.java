/*
 * The main-looper handler the camera code posts its UI work to.
 */
package app.mainthread;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private MainThread() {
    }
}
