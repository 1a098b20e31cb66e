/*
 * Project constants (OkHttp's Util in the project's form): a is the empty byte array, h the UTC
 * time zone.
 */
package U4;

import java.util.TimeZone;

public final class c_2 {

    public static final byte[] a = okhttp3.internal.Util.EMPTY_BYTE_ARRAY;
    public static final TimeZone h = okhttp3.internal.Util.UTC;

    private c_2() {
    }
}
