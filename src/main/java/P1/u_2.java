/*
 * Project byte reader (ExoPlayer's ParsableByteArray in the project's own form): a holds the
 * data, b the read position and c the limit.
 */
package P1;

public final class u_2 {

    public byte[] a;
    public int b;
    public int c;

    public u_2() {
        a = E_2.f;
    }

    public u_2(int limit) {
        a = new byte[limit];
        c = limit;
    }

    public u_2(byte[] data) {
        a = data;
        c = data.length;
    }
}
