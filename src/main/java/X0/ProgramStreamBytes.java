/*
 * Program-stream helper: peekIntAtPosition reads the big-endian 32-bit value at position in data,
 * used to spot start codes such as the pack header (0x000001BA = 442) without moving any read
 * position.
 */
package X0;

public final class ProgramStreamBytes {

    private ProgramStreamBytes() {
    }

    public static int peekIntAtPosition(int position, byte[] data) {
        return (data[position] & 0xFF) << 24
                | (data[position + 1] & 0xFF) << 16
                | (data[position + 2] & 0xFF) << 8
                | (data[position + 3] & 0xFF);
    }
}
