/*
 * Reflection accessor (as Gson's former ReflectionAccessor): INSTANCE is the shared
 * instance, and makeAccessible(object) makes a constructor, field or method accessible.
 */
package U3;

import java.lang.reflect.AccessibleObject;

public final class ReflectionAccessor {

    public static final ReflectionAccessor INSTANCE = new ReflectionAccessor();

    private ReflectionAccessor() {
    }

    public void makeAccessible(AccessibleObject object) {
        object.setAccessible(true);
    }
}
