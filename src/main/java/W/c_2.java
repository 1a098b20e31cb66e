/*
 * Project creation extras (lifecycle's CreationExtras in the project's form): values handed to a
 * view-model factory, by key.
 */
package W;

import java.util.LinkedHashMap;
import java.util.Map;

public class c_2 {

    public final Map<Object, Object> a = new LinkedHashMap<>();
}
