/*
 * Project night-mode watcher (AppCompatDelegateImpl's AutoNightModeManager in the project's form):
 * onChange runs when the broadcast it listens for (time or power-save change) arrives, to apply the day or
 * night theme again.
 */
package androidx.appcompat.app;

public abstract class AutoNightModeWatcher {

    public abstract void onChange();
}
