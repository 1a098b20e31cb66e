/*
 * Project default constructor for the JSON reader (a Gson ObjectConstructor):
 * kind 12 a LinkedTreeMap for string-keyed or raw Map types.
 */
package W2;

import com.google.gson.internal.ObjectConstructor;

import com.google.gson.internal.LinkedTreeMap;

public final class LinkedTreeMapConstructor implements ObjectConstructor {

    public final int kind;

    public LinkedTreeMapConstructor(int kind) {
        this.kind = kind;
    }

    @Override
    public Object construct() {
        return new LinkedTreeMap<>();
    }
}
