/*
 * Project byte reader (ExoPlayer's ParsableByteArray in the project's own form): a holds the
 * data, b the read position and c the limit. Multi-byte values are big-endian.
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

    /** Bytes left between the position and the limit. */
    public int a() {
        return c - b;
    }

    /** Resets to position 0 and the given limit, growing the array when it is too small. */
    public void A(int limit) {
        B(limit, a.length < limit ? new byte[limit] : a);
    }

    /** Uses data with the given limit, from position 0. */
    public void B(int limit, byte[] data) {
        a = data;
        c = limit;
        b = 0;
    }

    /** The next byte, unsigned, without moving the position. */
    public int c() {
        return a[b] & 0xFF;
    }

    /** Reads length bytes into dest at offset. */
    public void d(int offset, int length, byte[] dest) {
        System.arraycopy(a, b, dest, offset, length);
        b += length;
    }

    public void D(int position) {
        if (position < 0 || position > c) {
            throw new IllegalArgumentException();
        }
        b = position;
    }

    public void E(int bytes) {
        D(b + bytes);
    }

    /** A synchsafe integer (7 bits a byte), as in ID3 headers. */
    public int r() {
        int b1 = s();
        int b2 = s();
        int b3 = s();
        int b4 = s();
        return (b1 << 21) | (b2 << 14) | (b3 << 7) | b4;
    }

    public int s() {
        return a[b++] & 0xFF;
    }

    public int u() {
        return (s() << 16) | (s() << 8) | s();
    }

    public int x() {
        return (s() << 8) | s();
    }
}
