/*
 * Project type helpers (Gson's $Gson$Types in the project's form), through the served Gson: b
 * gives the canonical form of a type, g its raw class.
 */
package sytafen.com.google.gson.internal;

import java.lang.reflect.Type;

public final class a_2 {

    private a_2() {
    }

    public static Type b(Type type) {
        return com.google.gson.internal.$Gson$Types.canonicalize(type);
    }

    public static Class<?> g(Type type) {
        return com.google.gson.internal.$Gson$Types.getRawType(type);
    }
}
