/*
 * Reads the version and format information of a sampled QR symbol (zxing's BitMatrixParser in the
 * project's form). matrix is the symbol's bit matrix; version and formatInfo cache what was read,
 * and mirrored makes every read swap row and column. remask applies the data mask again after a
 * failed attempt has removed it.
 */
package bridge;

import b4.BitMatrix;

import com.google.zxing.FormatException;
import com.google.zxing.qrcode.decoder.Version;

import qrdecode.FormatInfo;
import qrdecode.MaskPattern;

public final class DeviceConnectHolder {

    private static final int VERSION_BCH_GENERATOR = 0x1F25;

    public final BitMatrix matrix;
    public Version version;
    public FormatInfo formatInfo;
    public boolean mirrored;

    public DeviceConnectHolder(BitMatrix matrix) throws FormatException {
        int dimension = matrix.height;
        // a QR symbol is 4 * version + 17 modules wide, so 21 at least and 1 more than a multiple of 4
        if (dimension < 21 || (dimension & 0x03) != 1) {
            throw FormatException.getFormatInstance();
        }
        this.matrix = matrix;
    }

    /** Reads the format information from both copies around the finder patterns. */
    public FormatInfo readFormat() throws FormatException {
        if (formatInfo != null) {
            return formatInfo;
        }
        // top-left copy
        int formatInfoBits1 = 0;
        for (int i = 0; i < 6; i++) {
            formatInfoBits1 = copyBit(i, 8, formatInfoBits1);
        }
        // skipping the timing pattern
        formatInfoBits1 = copyBit(7, 8, formatInfoBits1);
        formatInfoBits1 = copyBit(8, 8, formatInfoBits1);
        formatInfoBits1 = copyBit(8, 7, formatInfoBits1);
        for (int j = 5; j >= 0; j--) {
            formatInfoBits1 = copyBit(8, j, formatInfoBits1);
        }
        // top-right and bottom-left copy
        int dimension = matrix.height;
        int formatInfoBits2 = 0;
        int jMin = dimension - 7;
        for (int j = dimension - 1; j >= jMin; j--) {
            formatInfoBits2 = copyBit(8, j, formatInfoBits2);
        }
        for (int i = dimension - 8; i < dimension; i++) {
            formatInfoBits2 = copyBit(i, 8, formatInfoBits2);
        }
        formatInfo = FormatInfo.decode(formatInfoBits1, formatInfoBits2);
        if (formatInfo != null) {
            return formatInfo;
        }
        throw FormatException.getFormatInstance();
    }

    /** Reads the version: from the size up to version 6, else from either version block. */
    public Version readVersion() throws FormatException {
        if (version != null) {
            return version;
        }
        int dimension = matrix.height;
        int provisionalVersion = (dimension - 17) / 4;
        if (provisionalVersion <= 6) {
            return Version.getVersionForNumber(provisionalVersion);
        }
        // top-right block, 3 wide and 6 tall
        int versionBits = 0;
        int ijMin = dimension - 11;
        for (int j = 5; j >= 0; j--) {
            for (int i = dimension - 9; i >= ijMin; i--) {
                versionBits = copyBit(i, j, versionBits);
            }
        }
        Version parsedVersion = decodeVersion(versionBits);
        if (parsedVersion != null && parsedVersion.getDimensionForVersion() == dimension) {
            version = parsedVersion;
            return parsedVersion;
        }
        // bottom-left block, 6 wide and 3 tall
        versionBits = 0;
        for (int i = 5; i >= 0; i--) {
            for (int j = dimension - 9; j >= ijMin; j--) {
                versionBits = copyBit(i, j, versionBits);
            }
        }
        parsedVersion = decodeVersion(versionBits);
        if (parsedVersion != null && parsedVersion.getDimensionForVersion() == dimension) {
            version = parsedVersion;
            return parsedVersion;
        }
        throw FormatException.getFormatInstance();
    }

    /** Applies the data mask of the format read before, undoing the unmasking of a failed decode. */
    public void remask() {
        if (formatInfo == null) {
            return;
        }
        int dimension = matrix.height;
        for (int i = 0; i < dimension; i++) {
            for (int j = 0; j < dimension; j++) {
                if (MaskPattern.isMasked(formatInfo.maskIndex, i, j)) {
                    matrix.flip(j, i);
                }
            }
        }
    }

    private int copyBit(int i, int j, int versionBits) {
        boolean bit = mirrored ? matrix.get(j, i) : matrix.get(i, j);
        return bit ? (versionBits << 1) | 0x1 : versionBits << 1;
    }

    /** The version whose BCH(18,6) version codeword is closest to the bits, within 3 bit errors. */
    private static Version decodeVersion(int versionBits) {
        int bestDifference = Integer.MAX_VALUE;
        int bestVersion = 0;
        for (int number = 7; number <= 40; number++) {
            int targetVersion = (number << 12) | bchRemainder(number << 12);
            if (targetVersion == versionBits) {
                return Version.getVersionForNumber(number);
            }
            int bitsDifference = Integer.bitCount(versionBits ^ targetVersion);
            if (bitsDifference < bestDifference) {
                bestVersion = number;
                bestDifference = bitsDifference;
            }
        }
        if (bestDifference <= 3) {
            return Version.getVersionForNumber(bestVersion);
        }
        return null;
    }

    private static int bchRemainder(int value) {
        int degree = 31 - Integer.numberOfLeadingZeros(VERSION_BCH_GENERATOR);
        while (value != 0 && 31 - Integer.numberOfLeadingZeros(value) >= degree) {
            value ^= VERSION_BCH_GENERATOR << ((31 - Integer.numberOfLeadingZeros(value)) - degree);
        }
        return value;
    }
}
