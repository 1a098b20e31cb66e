/*
 * Project buffer output stream (Okio's Buffer.outputStream() in the project's form): every byte
 * written goes to the end of the buffer.
 */
package e5;

import java.io.OutputStream;

public final class e_2 extends OutputStream {
    public final g a;

    public e_2(g buffer) {
        this.a = buffer;
    }

    @Override
    public void write(int value) {
        a.write(new byte[]{(byte) value}, 0, 1);
    }

    @Override
    public void write(byte[] data, int offset, int byteCount) {
        a.write(data, offset, byteCount);
    }
}
