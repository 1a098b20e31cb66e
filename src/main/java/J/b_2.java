/*
 * Project helper: ObjectsCompat's equals and hash.
 */
package J;

import androidx.core.util.ObjectsCompat;

public final class b_2 {

    private b_2() {
    }

    public static boolean a(Object a, Object b) {
        return ObjectsCompat.equals(a, b);
    }

    public static int b(Object... values) {
        return ObjectsCompat.hash(values);
    }
}
