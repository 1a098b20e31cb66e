/*
 * Listener that puts the hide-navigation and sticky-immersive flags back on a window's decor view
 * whenever system UI visibility changes.
 */
package app.util;

import android.view.View;
import android.view.Window;

/**
 * 一个用于在系统UI可见性发生变化时，自动重新启用沉浸式模式的监听器。
 */
public final class ImmersiveModeListener implements View.OnSystemUiVisibilityChangeListener
{
    /**
     * The visibility argument is ignored. The same two flags are set on every change, replacing
     * whatever flags the decor view held.
     */
    public final Window window;
    
    /**
     * 构造函数。
     * @param window 该监听器将要管理的应用 Window。
     */
    public ImmersiveModeListener(Window window)         
    {
        this.window = window;
    }

    /**
     * 当系统UI的可见性发生变化时被回调。
     * @param visibility 新的可见性标志。
     */
    public final void onSystemUiVisibilityChange(int visibility)
    {
        // 当系统UI可见性变化时，无条件地重新应用沉浸式模式标志。
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
					 View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
