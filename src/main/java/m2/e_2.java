/*
 * Project default constructor for the JSON reader (Gson's ObjectConstructor in the project's form):
 * kind 12 a LinkedHashSet for Set types.
 */
package m2;

import sytafen.com.google.gson.internal.ObjectConstructor;

import java.util.LinkedHashSet;

public final class e_2 implements ObjectConstructor {

    public final int a;

    public e_2(int kind) {
        a = kind;
    }

    @Override
    public Object construct() {
        return new LinkedHashSet<>();
    }
}
