/*
 * Project window callback (AppCompatDelegateImpl's AppCompatWindowCallback in the project's form):
 * the activity's window callback, wrapped; panel and menu events pass through to it.
 */
package androidx.appcompat.app;

import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

public class AppCompatWindowCallback extends WindowCallbackWrapper {

    public AppCompatWindowCallback(Window.Callback wrapped) {
        super(wrapped);
    }
}
