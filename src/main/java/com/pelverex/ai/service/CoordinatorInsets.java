/*
 * Writes the window-insets state a CoordinatorLayout keeps for itself (the last insets it was
 * given and whether it draws the status bar background under a top inset). The layout offers
 * only a getter for the first and nothing for the second, so they are reached by name.
 */
package com.pelverex.ai.service;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Field;

public final class CoordinatorInsets {

    private CoordinatorInsets() {
    }

    private static void set(CoordinatorLayout layout, String name, Object value) {
        try {
            Field field = CoordinatorLayout.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(layout, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static void setLastInsets(CoordinatorLayout layout, WindowInsetsCompat insets) {
        set(layout, "mLastInsets", insets);
    }

    public static void setDrawStatusBarBackground(CoordinatorLayout layout, boolean draw) {
        set(layout, "mDrawStatusBarBackground", draw);
    }
}
