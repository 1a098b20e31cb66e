/*
 * Text encoding of the strings a device sends (its log lines).
 */
package device.text;

public final class TextConstants {
    public static final String CHARSET = "UTF-8";

    private TextConstants() {
    }
}
