/*
 * Project default constructor for the JSON reader (a Gson ObjectConstructor),
 * by kind: 12 a TreeMap for SortedMap types, 13 an ArrayList for other collections.
 */
package S4;

import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayList;
import java.util.TreeMap;

public final class SortedMapOrListConstructor implements ObjectConstructor {

    public final int kind;

    public SortedMapOrListConstructor(int kind) {
        this.kind = kind;
    }

    @Override
    public Object construct() {
        switch (kind) {
            case 12:
                return new TreeMap<>();
            case 13:
                return new ArrayList<>();
            default:
                throw new UnsupportedOperationException("kind " + kind);
        }
    }
}
