/*
 * The character sets the decoders use.
 */
package charset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Shared UTF-8 and ISO-8859-1 constants taken from StandardCharsets, so no lookup by name is
 * involved.
 */
public final class CharsetHolder {
    public static final Charset utf8 = StandardCharsets.UTF_8;
    public static final Charset latin1 = StandardCharsets.ISO_8859_1;

    private CharsetHolder() {
    }
}
