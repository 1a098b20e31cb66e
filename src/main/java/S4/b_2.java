/*
 * Project default constructor for the JSON reader (Gson's ObjectConstructor in the project's form),
 * by kind: 12 a TreeMap for SortedMap types, 13 an ArrayList for other collections.
 */
package S4;

import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayList;
import java.util.TreeMap;

public final class b_2 implements ObjectConstructor {

    public final int a;

    public b_2(int kind) {
        a = kind;
    }

    @Override
    public Object construct() {
        switch (a) {
            case 12:
                return new TreeMap<>();
            case 13:
                return new ArrayList<>();
            default:
                throw new UnsupportedOperationException("kind " + a);
        }
    }
}
