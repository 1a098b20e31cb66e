/*
 * Project default constructor for the JSON reader (Gson's ObjectConstructor in the project's form):
 * kind 12 a LinkedTreeMap for string-keyed or raw Map types.
 */
package W2;

import com.google.gson.internal.ObjectConstructor;

import com.google.gson.internal.LinkedTreeMap;

public final class c_2 implements ObjectConstructor {

    public final int a;

    public c_2(int kind) {
        a = kind;
    }

    @Override
    public Object construct() {
        return new LinkedTreeMap<>();
    }
}
