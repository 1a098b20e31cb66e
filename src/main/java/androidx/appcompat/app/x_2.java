/*
 * Project window callback (AppCompatDelegateImpl's AppCompatWindowCallback in the project's form):
 * the activity's window callback, wrapped; panel and menu events pass through to it.
 */
package androidx.appcompat.app;

import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

public class x_2 extends WindowCallbackWrapper {

    public x_2(Window.Callback wrapped) {
        super(wrapped);
    }
}
