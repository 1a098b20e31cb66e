/*
 * Project ISO 8601 time parser of a DASH media source (the parser for the http-iso UTC timing
 * schemes): the first line of the response is a UTC date and time with a zone designator, for
 * example 2014-09-29T12:34:56.789Z or 2014-09-29T14:34:56+02:00; the result is that instant in ms
 * since the epoch.
 */
package v1;

import android.net.Uri;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Iso8601Parser implements ParsingLoadable.Parser<Long> {

    /** Date and time, then Z or an offset of the form +hh, +hhmm or +hh:mm. */
    private static final Pattern TIMESTAMP_WITH_ZONE =
            Pattern.compile("(.+?)(Z|[+-]\\d\\d(?::?\\d\\d)?)");

    @Override
    public Long parse(Uri uri, InputStream inputStream) throws IOException {
        String line = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).readLine();
        if (line == null) {
            throw ParserException.createForMalformedManifest("Empty time response", null);
        }
        Matcher matcher = TIMESTAMP_WITH_ZONE.matcher(line.trim());
        if (!matcher.matches()) {
            throw ParserException.createForMalformedManifest("Couldn't parse timestamp: " + line, null);
        }
        String zone = matcher.group(2);
        if (!"Z".equals(zone)) {
            // +hh and +hhmm become +hh:mm, the form the xs:dateTime parser reads.
            String digits = zone.substring(1).replace(":", "");
            zone = zone.charAt(0) + digits.substring(0, 2) + ":" + (digits.length() > 2 ? digits.substring(2) : "00");
        }
        return Util.parseXsDateTime(matcher.group(1) + zone);
    }
}
