/*
 * A set of camera parameters: a maps each parameter kind to its value; c() the kinds that are set.
 */
package E4;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class e_2 {

    public final HashMap<d_2, Object> a = new HashMap<>();

    public e_2(Map<d_2, Object> values) {
        a.putAll(values);
    }

    public HashSet<d_2> c() {
        return new HashSet<>(a.keySet());
    }
}
