/*
 * Project buffer (Okio's Buffer in the project's form): bytes written at the end and read from the
 * front; b is the number of bytes held.
 */
package e5;

import java.util.Arrays;

public final class g {
    public byte[] data = new byte[256];
    public int head;
    public long b;

    public void write(byte[] source, int offset, int byteCount) {
        int end = head + (int) b;
        if (end + byteCount > data.length) {
            data = Arrays.copyOfRange(data, head, Math.max(data.length * 2, (int) b + byteCount) + head);
            head = 0;
            end = (int) b;
        }
        System.arraycopy(source, offset, data, end, byteCount);
        b += byteCount;
    }

    /** Removes and returns the first byteCount bytes. */
    public byte[] readByteArray(long byteCount) {
        if (byteCount < 0 || byteCount > b) {
            throw new IllegalArgumentException("byteCount: " + byteCount + " size: " + b);
        }
        byte[] out = Arrays.copyOfRange(data, head, head + (int) byteCount);
        head += (int) byteCount;
        b -= byteCount;
        return out;
    }
}
