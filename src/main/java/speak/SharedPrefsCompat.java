/*
 * Looks up SharedPreferences.Editor.apply once when the class loads, so callers can invoke it
 * reflectively.
 */
package speak;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

public abstract class SharedPrefsCompat {
    // Editor.apply() looked up reflectively; null when it cannot be found.
    public static final Method applyMethod;

    static {
        Method method;
        try {
            // getMethod finds only public methods, including inherited ones.
            method = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            method = null;
        }
        applyMethod = method;
    }
}
