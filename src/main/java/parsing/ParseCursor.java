/*
 * Where decoding of an expanded-barcode data field stands (kind 7): the bit position and the
 * current encodation, 1 numeric, 2 alphanumeric, 3 ISO/IEC 646.
 */
package parsing;

public final class ParseCursor {
    public final int kind;
    public int position;
    public int encoding;

    public ParseCursor(int kind) {
        this.kind = kind;
    }
}
