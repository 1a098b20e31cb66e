/*
 * Marker interface extending kotlin.Function with no members of its own.
 */
package F3;

import kotlin.Function;

public interface l_2 extends Function<Object> {
}
