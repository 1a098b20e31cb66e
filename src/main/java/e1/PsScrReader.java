/*
 * Project program-stream clock reader: readScrValueFromPack reads the system clock reference of a
 * pack header whose start code has just been passed, without moving the buffer's position. The
 * 33-bit SCR base (in 90 kHz units) is spread over the next six bytes between marker bits
 * (ISO/IEC 13818-1, pack header); C.TIME_UNSET is returned when fewer than nine bytes are left or a
 * marker bit is wrong.
 */
package e1;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.ParsableByteArray;

public final class PsScrReader {

    private PsScrReader() {
    }

    public static long readScrValueFromPack(ParsableByteArray buffer) {
        int position = buffer.getPosition();
        if (buffer.bytesLeft() < 9) {
            return C.TIME_UNSET;
        }
        byte[] header = new byte[9];
        buffer.readBytes(header, 0, 9);
        buffer.setPosition(position);
        // '01' prefix, then marker bits after SCR[29..28], SCR[14..13], the extension and the
        // mux rate.
        if ((header[0] & 0xC4) != 0x44 || (header[2] & 0x04) != 0x04 || (header[4] & 0x04) != 0x04
                || (header[5] & 0x01) != 0x01 || (header[8] & 0x03) != 0x03) {
            return C.TIME_UNSET;
        }
        return ((header[0] & 0x38L) >> 3) << 30
                | (header[0] & 0x03L) << 28
                | (header[1] & 0xFFL) << 20
                | ((header[2] & 0xF8L) >> 3) << 15
                | (header[2] & 0x03L) << 13
                | (header[3] & 0xFFL) << 5
                | (header[4] & 0xF8L) >> 3;
    }
}
