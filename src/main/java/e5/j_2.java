/*
 * Project byte string (Okio's ByteString in the project's form): an immutable run of bytes.
 */
package e5;

public final class j_2 {
    public final byte[] a;

    public j_2(byte[] data) {
        this.a = data;
    }
}
