/*
 * Creation extras that can be added to (MutableCreationExtras in the project's form), starting as
 * a copy of the given ones; map is the entries.
 */
package extras;

import java.util.Map;

public final class MutableExtras extends W.CreationExtras {
    public final Map<Object, Object> map = entries;

    public MutableExtras(W.CreationExtras initial) {
        entries.putAll(initial.entries);
    }
}
