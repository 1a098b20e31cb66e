/*
 * Creation extras that can be added to (MutableCreationExtras in the project's form), starting as
 * a copy of the given ones; map is the entries.
 */
package extras;

import java.util.Map;

public final class MutableExtras extends W.c_2 {
    public final Map<Object, Object> map = a;

    public MutableExtras(W.c_2 initial) {
        a.putAll(initial.a);
    }
}
