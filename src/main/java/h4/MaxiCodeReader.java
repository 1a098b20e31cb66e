/*
 * Reads a MaxiCode symbol for ZXing from the black matrix of an image. decode takes the bounding
 * box of all black pixels, samples a 33-row by 30-column grid inside it, and maps the sampled
 * modules through MaxiCodeTables.BIT_NUMBERS into 144 six-bit codewords. The decoder's
 * decodeReedSolomon is run on those codewords, first from offset 0 and then twice from offset 20
 * with counts chosen by the mode in the low four bits of codeword 0. Only modes 2 to 5 are
 * accepted. The text is then built per mode from MaxiCodeTables and returned with the raw
 * datawords, the summed decodeReedSolomon results and the mode.
 */
package h4;

import X3.BinaryBitmap;
import X3.Reader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.pelverex.ai.service.CallbackDispatcher3;

import java.text.DecimalFormat;
import java.util.EnumMap;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

public final class MaxiCodeReader implements Reader {
    public static final ResultPoint[] NO_POINTS = new ResultPoint[0];
    public final CallbackDispatcher3 decoder = new CallbackDispatcher3(11);

    /**
     * decode keeps nothing in fields between calls, so there is nothing to clear.
     */
    @Override
    public final void reset() {
    }

    @Override
    public final Result decode(BinaryBitmap image, EnumMap map) throws ChecksumException, FormatException, NotFoundException {
        int[] enclosingRectangle;
        b4.BitMatrix matrix = image.getBlackMatrix();
        // left and top start past the matrix and right and bottom at -1, so the first black bit
        // sets all four. With no black bit, right stays below left and the rectangle is null. Any
        // black pixel in the image widens the box.
        int left = matrix.width;
        int top = matrix.height;
        int bottom = -1;
        int right = -1;
        for (int y = 0; y < matrix.height; y++) {
            for (int word = 0; word < matrix.rowSize; word++) {
                int bits = matrix.bits[(matrix.rowSize * y) + word];
                if (bits != 0) {
                    if (y < top) {
                        top = y;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                    int x = word * 32;
                    if (x < left) {
                        int bit = 0;
                        // This finds the lowest set bit: the first shift that leaves a nonzero
                        // value is the one that moves it to bit 31. For bits 8, the shifts by 31,
                        // 30 and 29 give 0 and the shift by 28 does not, so bit is 3. The loop
                        // ends because bits is nonzero.
                        while ((bits << (31 - bit)) == 0) {
                            bit++;
                        }
                        if (bit + x < left) {
                            left = bit + x;
                        }
                    }
                    if (x + 31 > right) {
                        int bit = 31;
                        // This finds the highest set bit by shifting down from 31 until something
                        // is left; for bits 8 that is bit 3.
                        while ((bits >>> bit) == 0) {
                            bit--;
                        }
                        if (x + bit > right) {
                            right = x + bit;
                        }
                    }
                }
            }
        }
        if (right < left || bottom < top) {
            enclosingRectangle = null;
        } else {
            enclosingRectangle = new int[]{left, top, (right - left) + 1, (bottom - top) + 1};
        }
        if (enclosingRectangle == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        int rectLeft = enclosingRectangle[0];
        int rectTop = enclosingRectangle[1];
        int width = enclosingRectangle[2];
        int height = enclosingRectangle[3];
        // sample a 30x33 grid; odd rows are shifted by half a module
        int[] rows = new int[33];
        for (int row = 0; row < 33; row++) {
            // This samples the middle of each of 33 equal row bands, clamped to the last row: with
            // height 66, row 0 reads y 1 and row 1 reads y 3.
            int sampleY = Math.min(((row * height) + (height / 2)) / 33, height - 1) + rectTop;
            for (int col = 0; col < 30; col++) {
                // Columns sample the middle of 30 equal bands, and odd rows add width/2 before the
                // division, which is half a band. With width 60, column 0 reads x 1 in even rows
                // and x 2 in odd rows.
                if (matrix.get(Math.min((((width * col) + (width / 2)) + (((row & 1) * width) / 2)) / 30, width - 1) + rectLeft, sampleY)) {
                    // col is below 30, so col / 32 is 0 and each row's modules end up in rows[row]
                    // at bit col.
                    int index = row + (col / 32);
                    rows[index] = rows[index] | (1 << (col & 31));
                }
            }
        }
        byte[] codewords = new byte[144];
        for (int row = 0; row < 33; row++) {
            int[] bitNumbers = i4.MaxiCodeTables.BIT_NUMBERS[row];
            for (int col = 0; col < 30; col++) {
                // Grid positions whose table entry is negative carry no codeword bit.
                if (bitNumbers[col] >= 0 && ((rows[row + (col / 32)] >>> (col & 31)) & 1) != 0) {
                    int bitNumber = bitNumbers[col];
                    // Each bit number selects codeword bitNumber / 6 and fills it from its high
                    // bit down: bit number 13 sets bit 4 (value 16) of codeword 2.
                    codewords[bitNumber / 6] = (byte) (codewords[bitNumber / 6] | 1 << (5 - (bitNumber % 6)));
                }
            }
        }
        // The first decodeReedSolomon result is kept so it can be added to the two later ones for
        // ERRORS_CORRECTED.
        int errorsCorrected = decoder.decodeReedSolomon(codewords, 0, 10, 10, 0);
        // The mode is read from the low four bits of codeword 0 after the first decodeReedSolomon
        // call. Values other than 2 to 5 throw FormatException.
        int mode = codewords[0] & 15;
        int totalErrors;
        byte[] datawords;
        if (mode != 2 && mode != 3 && mode != 4) {
            if (mode != 5) {
                throw FormatException.getFormatInstance();
            }
            int modeFiveErrors = decoder.decodeReedSolomon(codewords, 20, 68, 56, 1) + errorsCorrected + decoder.decodeReedSolomon(codewords, 20, 68, 56, 2);
            // datawords holds codewords 0 to 9 followed by the codewords from index 20 on: 10 + 68
            // = 78 for mode 5, and 10 + 84 = 94 for modes 2 to 4 below.
            byte[] modeFiveData = new byte[78];
            System.arraycopy(codewords, 0, modeFiveData, 0, 10);
            System.arraycopy(codewords, 20, modeFiveData, 10, modeFiveData.length - 10);
            datawords = modeFiveData;
            totalErrors = modeFiveErrors;
        } else {
            int standardErrors = decoder.decodeReedSolomon(codewords, 20, 84, 40, 1) + errorsCorrected + decoder.decodeReedSolomon(codewords, 20, 84, 40, 2);
            byte[] standardData = new byte[94];
            System.arraycopy(codewords, 0, standardData, 0, 10);
            System.arraycopy(codewords, 20, standardData, 10, standardData.length - 10);
            datawords = standardData;
            totalErrors = standardErrors;
        }
        StringBuilder sb = new StringBuilder(144);
        switch (mode) {
            case 2:
            case 3:
                String str;
                if (mode == 2) {
                    int number = i4.MaxiCodeTables.getInt(datawords, i4.MaxiCodeTables.POSTCODE_2_BYTES);
                    int digitCount = i4.MaxiCodeTables.getInt(datawords, i4.MaxiCodeTables.POSTCODE_2_LENGTH_BYTES);
                    // The zero pattern has ten characters, so longer counts are rejected. The
                    // number is zero-padded to digitCount digits, so 1234 with 6 digits gives
                    // 001234.
                    if (digitCount > 10) {
                        throw FormatException.getFormatInstance();
                    }
                    str = new DecimalFormat("0000000000".substring(0, digitCount)).format((long) number);
                } else {
                    byte[][] fieldBits = i4.MaxiCodeTables.POSTCODE_3_BYTES;
                    StringBuilder letters = new StringBuilder(6);
                    for (int k = 0; k < 6; k++) {
                        // Mode 3 builds a six-character postcode by looking up each field value in
                        // MaxiCodeTables.SETS[0].
                        letters.append(i4.MaxiCodeTables.SETS[0].charAt(i4.MaxiCodeTables.getInt(datawords, fieldBits[k])));
                    }
                    str = letters.toString();
                }
                DecimalFormat decimalFormat = new DecimalFormat("");
                DecimalFormat decimalFormat2 = new DecimalFormat("");
                String format = decimalFormat.format((long) i4.MaxiCodeTables.getInt(datawords, i4.MaxiCodeTables.COUNTRY_BYTES));
                String format2 = decimalFormat2.format((long) i4.MaxiCodeTables.getInt(datawords, i4.MaxiCodeTables.SERVICE_CLASS_BYTES));
                // The message from dataword 10 over 84 datawords is built first, and the postcode,
                // country and service class are then inserted into it.
                sb.append(i4.MaxiCodeTables.getMessage(10, 84, datawords));
                int insertIndex = sb.toString().startsWith("") ? 9 : 0;
                sb.insert(insertIndex, str + "" + format + "" + format2 + "");
                break;
            case 4:
                // Modes 4 and 5 take the message from dataword 1 to the end of datawords: 93 of
                // 94, or 77 of 78.
                sb.append(i4.MaxiCodeTables.getMessage(1, 93, datawords));
                break;
            case 5:
                sb.append(i4.MaxiCodeTables.getMessage(1, 77, datawords));
                break;
        }
        String text = sb.toString();
        Integer errorCount = Integer.valueOf(totalErrors);
        String level = String.valueOf(mode);
        // The Result carries no points; the raw datawords are its bytes, and the mode is reported
        // as the error correction level.
        Result result = new Result(text, datawords, NO_POINTS, BarcodeFormat.MAXICODE);
        result.putMetadata(ResultMetadataType.ERRORS_CORRECTED, errorCount);
        if (level != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, level);
        }
        return result;
    }
}
