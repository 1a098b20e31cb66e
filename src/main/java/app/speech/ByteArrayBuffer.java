/*
 * A byte array read from front to back: data holds the bytes, position is the read offset and
 * limit the end of valid data. Values are big-endian; also used by the transport-stream section
 * readers.
 */
package app.speech;

import java.nio.charset.Charset;

public final class ByteArrayBuffer {
    public byte[] data;
    public int position;
    public int limit;

    public ByteArrayBuffer() {
        this.data = Util2.EMPTY_BYTE_ARRAY;
    }

    public ByteArrayBuffer(int limit) {
        this.data = new byte[limit];
        this.limit = limit;
    }

    /** Position 0, limit size; the array grows if it is smaller. */
    public void reset(int size) {
        if (data.length < size) {
            data = new byte[size];
        }
        position = 0;
        limit = size;
    }

    /** Uses data as the bytes, with limit valid bytes, read from the start. */
    public void setData(int limit, byte[] data) {
        this.data = data;
        this.limit = limit;
        this.position = 0;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void setPosition(int position) {
        Checks.checkArgument(position >= 0 && position <= limit);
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

    public String readString(int length, Charset charset) {
        String text = new String(data, position, length, charset);
        position += length;
        return text;
    }

    /** Four bytes big-endian as an unsigned value. */
    public long readUnsignedInt() {
        long value = ((data[position] & 0xFFL) << 24) | ((data[position + 1] & 0xFFL) << 16)
                | ((data[position + 2] & 0xFFL) << 8) | (data[position + 3] & 0xFFL);
        position += 4;
        return value;
    }
}
