/*
 * The format information of a QR symbol (zxing's FormatInformation in the project's form): ecLevel
 * is the error-correction level as 1-4 for L, M, Q and H, maskIndex the data mask 0-7. decode reads
 * the two 15-bit copies, each a BCH(15,5) codeword XORed with 0x5412, and takes the closest valid
 * codeword within 3 bit errors.
 */
package qrdecode;

public final class FormatInfo {

    private static final int FORMAT_INFO_MASK_QR = 0x5412;
    private static final int BCH_GENERATOR = 0x537;
    /** Level for the two level bits: 00 M, 01 L, 10 H, 11 Q. */
    private static final int[] LEVEL_FOR_BITS = {2, 1, 4, 3};

    public final int ecLevel;
    public final int maskIndex;

    private FormatInfo(int formatInfo) {
        ecLevel = LEVEL_FOR_BITS[(formatInfo >> 3) & 0x03];
        maskIndex = formatInfo & 0x07;
    }

    /** The format information in the two read copies, or null when neither is close enough. */
    public static FormatInfo decode(int maskedFormatInfo1, int maskedFormatInfo2) {
        FormatInfo formatInfo = doDecode(maskedFormatInfo1, maskedFormatInfo2);
        if (formatInfo != null) {
            return formatInfo;
        }
        // some symbols are written without the format mask; try them unmasked too
        return doDecode(maskedFormatInfo1 ^ FORMAT_INFO_MASK_QR, maskedFormatInfo2 ^ FORMAT_INFO_MASK_QR);
    }

    private static FormatInfo doDecode(int maskedFormatInfo1, int maskedFormatInfo2) {
        int bestDifference = Integer.MAX_VALUE;
        int bestFormatInfo = 0;
        for (int data = 0; data < 32; data++) {
            int target = ((data << 10) | bchRemainder(data << 10)) ^ FORMAT_INFO_MASK_QR;
            if (target == maskedFormatInfo1 || target == maskedFormatInfo2) {
                return new FormatInfo(data);
            }
            int bitsDifference = Integer.bitCount(maskedFormatInfo1 ^ target);
            if (bitsDifference < bestDifference) {
                bestFormatInfo = data;
                bestDifference = bitsDifference;
            }
            if (maskedFormatInfo1 != maskedFormatInfo2) {
                bitsDifference = Integer.bitCount(maskedFormatInfo2 ^ target);
                if (bitsDifference < bestDifference) {
                    bestFormatInfo = data;
                    bestDifference = bitsDifference;
                }
            }
        }
        // up to 3 bit errors can be corrected
        if (bestDifference <= 3) {
            return new FormatInfo(bestFormatInfo);
        }
        return null;
    }

    /** Remainder of value divided by the BCH generator polynomial, in GF(2). */
    private static int bchRemainder(int value) {
        int degree = 31 - Integer.numberOfLeadingZeros(BCH_GENERATOR);
        while (value != 0 && 31 - Integer.numberOfLeadingZeros(value) >= degree) {
            value ^= BCH_GENERATOR << ((31 - Integer.numberOfLeadingZeros(value)) - degree);
        }
        return value;
    }
}
