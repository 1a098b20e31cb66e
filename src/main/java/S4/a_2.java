/*
 * Project default constructor for the JSON reader (Gson's ObjectConstructor in the project's form),
 * by kind: 12 a ConcurrentHashMap for ConcurrentMap types, 13 an ArrayDeque for Queue types.
 */
package S4;

import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;

public final class a_2 implements ObjectConstructor {

    public final int a;

    public a_2(int kind) {
        a = kind;
    }

    @Override
    public Object construct() {
        switch (a) {
            case 12:
                return new ConcurrentHashMap<>();
            case 13:
                return new ArrayDeque<>();
            default:
                throw new UnsupportedOperationException("kind " + a);
        }
    }
}
