/*
 * Reads one EBML variable-length integer: the count of leading zero bits of the first byte gives
 * the length (1 to 8 bytes), the marker bit is dropped when asked, and the bytes follow big-endian.
 * lastLength is the length of the last varint read.
 */
package mkv;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;

import extractor.BufferedInput;

public final class VarintReader {

    private final byte[] scratch = new byte[8];
    public int lastLength;

    /**
     * The value, or C.RESULT_END_OF_INPUT when the input ends before the first byte and that is
     * allowed; a varint longer than maximumAllowedLength bytes throws.
     */
    public long readUnsignedVarint(BufferedInput input, boolean allowEndOfInput, boolean removeLengthMask, int maximumAllowedLength) throws ParserException {
        if (!input.readFully(scratch, 0, 1, allowEndOfInput)) {
            return C.RESULT_END_OF_INPUT;
        }
        int firstByte = scratch[0] & 0xff;
        int length = 0;
        for (int i = 0; i < 8; i++) {
            if ((firstByte & (0x80 >> i)) != 0) {
                length = i + 1;
                break;
            }
        }
        if (length == 0 || length > maximumAllowedLength) {
            throw ParserException.createForMalformedContainer("Invalid varint length: " + length, null);
        }
        if (length > 1) {
            input.readFully(scratch, 1, length - 1, false);
        }
        lastLength = length;
        long value = removeLengthMask ? firstByte & ~(0x80 >> (length - 1)) : firstByte;
        for (int i = 1; i < length; i++) {
            value = (value << 8) | (scratch[i] & 0xff);
        }
        return value;
    }
}
