/*
 * Project reflection accessor (Gson's ReflectionAccessor in the project's form): a is the shared
 * instance, and a(object) makes a constructor, field or method accessible.
 */
package U3;

import java.lang.reflect.AccessibleObject;

public final class b_2 {

    public static final b_2 a = new b_2();

    private b_2() {
    }

    public void a(AccessibleObject object) {
        object.setAccessible(true);
    }
}
