/*
 * Bridges DisplayManager events to a BooleanCallback for display id 0 only. register stores the
 * callback, subscribes this object and immediately pushes the current display; change events for
 * display 0 are forwarded while a callback is held, and unregister unsubscribes and drops the
 * callback so later events are ignored.
 */
package app.media;

import app.callback.BooleanCallback;

import app.speech.Util2;

import android.hardware.display.DisplayManager;

public final class DisplayManagerListener implements DisplayRegistrar, DisplayManager.DisplayListener {
    public final DisplayManager displayManager;
    public BooleanCallback listener;

    public DisplayManagerListener(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    @Override
    public final void register(BooleanCallback callback) {
        this.listener = callback;
        this.displayManager.registerDisplayListener(this, Util2.createHandler(null));
        // Pushing the current display at once gives the callback a value before any change event
        // arrives.
        callback.updateDisplay(this.displayManager.getDisplay(0));
    }

    @Override
    public final void unregister() {
        this.displayManager.unregisterDisplayListener(this);
        this.listener = null;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        BooleanCallback listener = this.listener;
        // listener is null after unregister, so a change event delivered late does nothing.
        if (listener != null && displayId == 0) {
            listener.updateDisplay(this.displayManager.getDisplay(0));
        }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
