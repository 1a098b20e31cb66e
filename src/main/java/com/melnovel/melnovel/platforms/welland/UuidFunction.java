/*
 * Converts a UUID input to its string form; an input of any other type throws ClassCastException.
 */
package com.melnovel.melnovel.platforms.welland;

import java.util.UUID;
import java.util.function.Function;

public final class UuidFunction implements Function {
    @Override
    public final Object apply(Object obj) {
        return ((UUID) obj).toString();
    }
}
