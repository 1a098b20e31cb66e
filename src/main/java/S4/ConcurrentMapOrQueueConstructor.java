/*
 * Project default constructor for the JSON reader (a Gson ObjectConstructor),
 * by kind: 12 a ConcurrentHashMap for ConcurrentMap types, 13 an ArrayDeque for Queue types.
 */
package S4;

import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentMapOrQueueConstructor implements ObjectConstructor {

    public final int kind;

    public ConcurrentMapOrQueueConstructor(int kind) {
        this.kind = kind;
    }

    @Override
    public Object construct() {
        switch (kind) {
            case 12:
                return new ConcurrentHashMap<>();
            case 13:
                return new ArrayDeque<>();
            default:
                throw new UnsupportedOperationException("kind " + kind);
        }
    }
}
