/*
 * Signs outgoing frames for a platform; the default leaves them unsigned.
 */
package base;

public class CheckSign {
    public static final CheckSign DEFAULT = new CheckSign();

    public boolean isEnabled() {
        return false;
    }

    public byte[] sign(byte[] bytes) {
        return bytes;
    }
}
