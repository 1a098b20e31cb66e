/*
 * Function type that takes two Object arguments and returns an Object.
 */
package F3;

import kotlin.Function;

public interface o_2 extends Function<Object> {

    Object invoke(Object repeat, Object with);
}
