/*
 * Project type token (Gson's TypeToken in the project's form): a is the raw class, b the
 * canonical type, c the hash of b.
 */
package V3;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class a_2 {

    public final Class a;
    public final Type b;
    public final int c;

    public a_2(Type type) {
        TypeToken<?> token = TypeToken.get(type);
        b = token.getType();
        a = token.getRawType();
        c = b.hashCode();
    }

    @Override
    public final int hashCode() {
        return c;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof a_2 && TypeToken.get(b).equals(TypeToken.get(((a_2) other).b));
    }

    @Override
    public final String toString() {
        return TypeToken.get(b).toString();
    }
}
