/*
 * Base of the app's small worker holders (tagged with a kind), plus the text helpers they share:
 * hex dumps, upper-casing and normalising metadata keys.
 */
package events;

import java.util.Locale;

public class EventHub {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public final int kind;

    public EventHub(int kind) {
        this.kind = kind;
    }

    /** 连续的大写十六进制，如 "0AFF12" */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String toUpperCase(String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }

    /** 元数据解码（解码器子类覆盖，如 IcyDecoder）；其它种类不解码 */
    public com.google.android.exoplayer2.metadata.Metadata decode(app.util.buffer.OffsetBuffer inputBuffer, java.nio.ByteBuffer buffer) {
        throw new UnsupportedOperationException();
    }

    /** 元数据键：去空白、转小写，如 " StreamUrl " -> "streamurl" */
    public static String normalizeKey(String key) {
        return key.trim().toLowerCase(Locale.US);
    }
}
