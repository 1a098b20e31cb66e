/*
 * Shared registry of the kind-22 builders (ComponentHolder): defaultTypes the types a new builder
 * starts with, entries the entry registered for each type.
 */
package u5;

import java.util.HashMap;
import java.util.LinkedHashSet;

public final class TypeRegistry {

    public static final LinkedHashSet defaultTypes = new LinkedHashSet();
    public static final HashMap entries = new HashMap();

    private TypeRegistry() {
    }
}
