/*
 * A byte buffer of the device-manager SDK's scan code: reads and writes bytes, 16- and 32-bit
 * values (big-endian unless bigEndian is cleared) at position, within limit; a writer grows its
 * buffer when autoExpand is set.
 */
package receiver;

import java.util.Arrays;

public final class ByteReader {
    public byte[] buffer;
    public Integer position = 0;
    public Integer limit = 0;
    public Integer capacity = 0;
    public boolean bigEndian = true;
    public boolean autoExpand;

    /** A reader over the whole array. */
    public static ByteReader wrap(byte[] data) {
        ByteReader reader = new ByteReader();
        reader.buffer = data;
        reader.limit = data.length;
        reader.capacity = data.length;
        return reader;
    }

    private int next() {
        if (position >= limit) {
            throw new IndexOutOfBoundsException("read past limit " + limit);
        }
        int value = buffer[position] & 0xFF;
        position = position + 1;
        return value;
    }

    /** The next byte, 0 to 255. */
    public int readByte() {
        return next();
    }

    /** The next 16-bit value, 0 to 65535. */
    public int readShort() {
        int first = next();
        int second = next();
        return bigEndian ? (first << 8 | second) : (second << 8 | first);
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = next();
            value = bigEndian ? (value << 8 | b) : (value | b << (8 * i));
        }
        return value;
    }

    /** Reads length bytes into dest. */
    public void readBytes(byte[] dest, int length) {
        if (position + length > limit) {
            throw new IndexOutOfBoundsException("read past limit " + limit);
        }
        System.arraycopy(buffer, position, dest, 0, length);
        position = position + length;
    }

    /** Moves the position: origin 1 from the start, 2 from the limit, 3 from the position. */
    public void seek(int origin, int offset) {
        int base = origin == 1 ? 0 : origin == 2 ? limit : position;
        int target = base + offset;
        if (target < 0 || target > limit) {
            throw new IndexOutOfBoundsException("seek to " + target + " outside 0.." + limit);
        }
        position = target;
    }

    /** Grows the buffer by extra bytes. */
    public void expand(int extra) {
        buffer = Arrays.copyOf(buffer, buffer.length + extra);
        capacity = buffer.length;
    }

    private void ensure(int count) {
        if (position + count > capacity) {
            if (!autoExpand) {
                throw new IndexOutOfBoundsException("write past capacity " + capacity);
            }
            expand(Math.max(128, count));
        }
    }

    public void writeByte(byte value) {
        ensure(1);
        buffer[position] = value;
        position = position + 1;
        updateLength();
    }

    public void writeBytes(byte[] values) {
        ensure(values.length);
        System.arraycopy(values, 0, buffer, position, values.length);
        position = position + values.length;
        updateLength();
    }

    /** Extends the limit to the written position. */
    public void updateLength() {
        if (position > limit) {
            limit = position;
        }
    }
}
