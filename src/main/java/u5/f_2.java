/*
 * Shared registry of the kind-22 builders (ComponentHolder): p the types a new builder starts
 * with, q the entry registered for each type.
 */
package u5;

import java.util.HashMap;
import java.util.LinkedHashSet;

public final class f_2 {

    public static final LinkedHashSet p = new LinkedHashSet();
    public static final HashMap q = new HashMap();

    private f_2() {
    }
}
