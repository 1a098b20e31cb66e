/*
 * Gives each thread its own lazily created value chosen by kind: 0 yields a Random, while any
 * other kind yields a strict, non-lenient US-locale formatter for HTTP-style GMT dates using time
 * zone Util.UTC.
 */
package app.util.local;

import okhttp3.internal.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

public final class PerThreadHolder extends ThreadLocal {
    public final int kind;

    public PerThreadHolder(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final Object initialValue() {
        switch (kind) {
            case 0:
                return new Random();
            default:
                DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setLenient(false);
                format.setTimeZone(Util.UTC);
                return format;
        }
    }
}
