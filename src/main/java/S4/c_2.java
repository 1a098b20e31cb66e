/*
 * Project default constructor for the JSON reader (Gson's ObjectConstructor in the project's form),
 * by kind: 12 a LinkedHashMap for maps with non-String keys, 13 a ConcurrentSkipListMap for
 * ConcurrentNavigableMap types.
 */
package S4;

import sytafen.com.google.gson.internal.ObjectConstructor;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class c_2 implements ObjectConstructor {

    public final int a;

    public c_2(int kind) {
        a = kind;
    }

    @Override
    public Object construct() {
        switch (a) {
            case 12:
                return new LinkedHashMap<>();
            case 13:
                return new ConcurrentSkipListMap<>();
            default:
                throw new UnsupportedOperationException("kind " + a);
        }
    }
}
