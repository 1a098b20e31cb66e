/*
 * Project decode result (zxing's Result in the project's form): the text, the raw bytes, the
 * points found and the barcode format, plus metadata put with b.
 */
package X3;

import java.util.EnumMap;
import java.util.Map;

public final class g {

    public final String text;
    public final byte[] rawBytes;
    public final i_2[] points;
    public final a_2 format;
    public Map<h, Object> metadata;

    public g(String text, byte[] rawBytes, i_2[] points, a_2 format) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.points = points;
        this.format = format;
        this.metadata = null;
    }

    /** Records one piece of metadata of the result. */
    public void b(h type, Object value) {
        if (metadata == null) {
            metadata = new EnumMap<>(h.class);
        }
        metadata.put(type, value);
    }
}
