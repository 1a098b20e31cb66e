/*
 * Project default constructor for the JSON reader (a Gson ObjectConstructor),
 * by kind: 12 a LinkedHashMap for maps with non-String keys, 13 a ConcurrentSkipListMap for
 * ConcurrentNavigableMap types. Kind 15 is the xs:dateTime parser of a DASH media source's
 * http-xsdate UTC timing load: the first line of the response, in ms since the epoch.
 */
package S4;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import com.google.gson.internal.ObjectConstructor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class LinkedOrSkipListMapConstructor implements ObjectConstructor, ParsingLoadable.Parser<Long> {

    public final int kind;

    public LinkedOrSkipListMapConstructor(int kind) {
        this.kind = kind;
    }

    @Override
    public Object construct() {
        switch (kind) {
            case 12:
                return new LinkedHashMap<>();
            case 13:
                return new ConcurrentSkipListMap<>();
            default:
                throw new UnsupportedOperationException("kind " + kind);
        }
    }

    @Override
    public Long parse(Uri uri, InputStream inputStream) throws IOException {
        if (kind != 15) {
            throw new UnsupportedOperationException("kind " + kind);
        }
        String line = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).readLine();
        return Util.parseXsDateTime(line);
    }
}
