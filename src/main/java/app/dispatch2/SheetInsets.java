/*
 * Reads and writes the inset state a BottomSheetBehavior keeps for itself (insetTop, insetBottom,
 * gestureInsetBottom and the padding/margin flags set from its attributes) and runs its peek
 * height update. The behavior offers no public accessors for these, so they are reached by name.
 */
package app.dispatch2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class SheetInsets {

    private SheetInsets() {
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = BottomSheetBehavior.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static boolean flag(BottomSheetBehavior behavior, String name) {
        try {
            return field(name).getBoolean(behavior);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    public static void setInt(BottomSheetBehavior behavior, String name, int value) {
        try {
            field(name).setInt(behavior, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /** updatePeekHeight(false): recomputes the collapsed offset without animating. */
    public static void updatePeekHeight(BottomSheetBehavior behavior) {
        try {
            Method method = BottomSheetBehavior.class.getDeclaredMethod("updatePeekHeight", boolean.class);
            method.setAccessible(true);
            method.invoke(behavior, false);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
