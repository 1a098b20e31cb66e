/*
 * Reflection handles for recreating an activity on API 27 and lower (as AndroidX's
 * ActivityRecreator does): the ActivityThread class, the activity's mMainThread and mToken fields,
 * ActivityThread's stop methods (with and without a reason), its requestRelaunchActivity method,
 * and the main-thread handler. A handle that cannot be resolved is null.
 */
package recreate;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class ActivityRecreateHelper {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Class<?> reflectedClass = getActivityThreadClass();
    public static final Field mainThreadField = getField("mMainThread");
    public static final Field tokenField = getField("mToken");
    /** performStopActivity(IBinder, boolean, String), API 24 to 27. */
    public static final Method stopWithReasonMethod = getMethod("performStopActivity", IBinder.class, boolean.class, String.class);
    /** performStopActivity(IBinder, boolean), API 23 and lower. */
    public static final Method stopMethod = getMethod("performStopActivity", IBinder.class, boolean.class);
    public static final Method stopMethodLegacy = stopMethod;
    /** requestRelaunchActivity(...), needed on API 26 and 27. */
    public static final Method relaunchMethod = getRelaunchMethod();

    private ActivityRecreateHelper() {
    }

    private static Class<?> getActivityThreadClass() {
        try {
            return Class.forName("android.app.ActivityThread");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field getField(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method getMethod(String name, Class<?>... parameterTypes) {
        if (reflectedClass == null) {
            return null;
        }
        try {
            Method method = reflectedClass.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method getRelaunchMethod() {
        if (reflectedClass == null || (Build.VERSION.SDK_INT != 26 && Build.VERSION.SDK_INT != 27)) {
            return null;
        }
        return getMethod("requestRelaunchActivity", IBinder.class, List.class, List.class, int.class,
                boolean.class, Configuration.class, Configuration.class, boolean.class, boolean.class);
    }
}
