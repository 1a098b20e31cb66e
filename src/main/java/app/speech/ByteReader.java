/*
 * Reads big-endian values from a byte array, keeping a read position and a limit; used by the
 * transport-stream section readers.
 */
package app.speech;

import java.nio.charset.Charset;

public final class ByteReader {
    public byte[] data;
    public int position;
    public int limit;

    public ByteReader(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    public ByteReader(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void setPosition(int position) {
        if (position < 0 || position > limit) {
            throw new IllegalArgumentException("position " + position + " outside 0.." + limit);
        }
        this.position = position;
    }

    public void skipBytes(int bytes) {
        setPosition(position + bytes);
    }

    /** Reads length bytes into dest at offset. */
    public void readBytes(int offset, int length, byte[] dest) {
        System.arraycopy(data, position, dest, offset, length);
        position += length;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        return (data[position++] & 0xFF) << 8 | (data[position++] & 0xFF);
    }

    public long readUnsignedInt() {
        return (data[position++] & 0xFFL) << 24 | (data[position++] & 0xFFL) << 16
                | (data[position++] & 0xFFL) << 8 | (data[position++] & 0xFFL);
    }

    public String readString(int length, Charset charset) {
        String text = new String(data, position, length, charset);
        position += length;
        return text;
    }
}
