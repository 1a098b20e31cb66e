/*
 * Project default constructor for the JSON reader (Gson's ObjectConstructor in the project's form),
 * by kind: 12 a LinkedHashMap for maps with non-String keys, 13 a ConcurrentSkipListMap for
 * ConcurrentNavigableMap types. Kind 15 is the xs:dateTime parser of a DASH media source's
 * http-xsdate UTC timing load: the first line of the response, in ms since the epoch.
 */
package S4;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import com.google.gson.internal.ObjectConstructor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class c_2 implements ObjectConstructor, ParsingLoadable.Parser<Long> {

    public final int a;

    public c_2(int kind) {
        a = kind;
    }

    @Override
    public Object construct() {
        switch (a) {
            case 12:
                return new LinkedHashMap<>();
            case 13:
                return new ConcurrentSkipListMap<>();
            default:
                throw new UnsupportedOperationException("kind " + a);
        }
    }

    @Override
    public Long parse(Uri uri, InputStream inputStream) throws IOException {
        if (a != 15) {
            throw new UnsupportedOperationException("kind " + a);
        }
        String line = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).readLine();
        return P1.E_2.N(line);
    }
}
