/*
 * Creation extras (lifecycle's CreationExtras as the project has it): values handed to a
 * view-model factory, by key, in entries.
 */
package W;

import java.util.LinkedHashMap;
import java.util.Map;

public class CreationExtras {

    public final Map<Object, Object> entries = new LinkedHashMap<>();
}
