/*
 * The interface method a call was made through and its arguments, kept as the request's tag
 * (retrofit's Invocation in the project's relocated copy).
 */
package sytafen.retrofit2;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public final class Invocation {
    public final Method method;
    public final List<?> arguments;

    public Invocation(Method method, List<?> arguments) {
        this.method = method;
        this.arguments = Collections.unmodifiableList(arguments);
    }
}
