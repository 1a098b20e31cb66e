/*
 * Decoders of the QR data segments (zxing's DecodedBitStreamParser in the project's form): each
 * reads count characters of its mode from the bit source and appends them to result. charTable is
 * the 45-character alphanumeric set. A stream too short for the count, or a value outside its
 * mode's range, throws FormatException.
 */
package qrdecode;

import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitSource;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.common.StringUtils;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

public final class SegmentParser {

    public static final char[] charTable = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:".toCharArray();

    private SegmentParser() {
    }

    /** GB 2312 characters, 13 bits each (subset 1 of the Hanzi mode). */
    public static void decodeHanzi(BitSource bits, StringBuilder result, int count) throws FormatException {
        if (count * 13 > bits.available()) {
            throw FormatException.getFormatInstance();
        }
        byte[] buffer = new byte[2 * count];
        int offset = 0;
        while (count > 0) {
            int twoBytes = bits.readBits(13);
            int assembledTwoBytes = ((twoBytes / 0x060) << 8) | (twoBytes % 0x060);
            if (assembledTwoBytes < 0x00A00) {
                // in the range 0xA1A1 to 0xAAFE
                assembledTwoBytes += 0x0A1A1;
            } else {
                // in the range 0xB0A1 to 0xFAFE
                assembledTwoBytes += 0x0A6A1;
            }
            buffer[offset] = (byte) ((assembledTwoBytes >> 8) & 0xFF);
            buffer[offset + 1] = (byte) (assembledTwoBytes & 0xFF);
            offset += 2;
            count--;
        }
        result.append(new String(buffer, StringUtils.GB2312_CHARSET));
    }

    /** Shift JIS double-byte characters, 13 bits each. */
    public static void decodeKanji(BitSource bits, StringBuilder result, int count) throws FormatException {
        if (count * 13 > bits.available()) {
            throw FormatException.getFormatInstance();
        }
        byte[] buffer = new byte[2 * count];
        int offset = 0;
        while (count > 0) {
            int twoBytes = bits.readBits(13);
            int assembledTwoBytes = ((twoBytes / 0x0C0) << 8) | (twoBytes % 0x0C0);
            if (assembledTwoBytes < 0x01F00) {
                // in the range 0x8140 to 0x9FFC
                assembledTwoBytes += 0x08140;
            } else {
                // in the range 0xE040 to 0xEBBF
                assembledTwoBytes += 0x0C140;
            }
            buffer[offset] = (byte) (assembledTwoBytes >> 8);
            buffer[offset + 1] = (byte) assembledTwoBytes;
            offset += 2;
            count--;
        }
        result.append(new String(buffer, StringUtils.SHIFT_JIS_CHARSET));
    }

    /**
     * count bytes, decoded with the ECI charset in effect or, without one, the charset guessed from
     * the bytes; the raw bytes are also added to byteSegments.
     */
    public static void decodeByte(BitSource bits, StringBuilder result, int count, CharacterSetECI currentEci,
                                  Collection<byte[]> byteSegments, Map<DecodeHintType, ?> hints) throws FormatException {
        if (8 * count > bits.available()) {
            throw FormatException.getFormatInstance();
        }
        byte[] readBytes = new byte[count];
        for (int i = 0; i < count; i++) {
            readBytes[i] = (byte) bits.readBits(8);
        }
        Charset encoding;
        if (currentEci == null) {
            encoding = StringUtils.guessCharset(readBytes, hints);
        } else {
            encoding = currentEci.getCharset();
        }
        result.append(new String(readBytes, encoding));
        byteSegments.add(readBytes);
    }

    /**
     * Alphanumeric characters, two per 11 bits and a last one in 6 bits. With FNC1 in effect "%"
     * stands for the GS separator and "%%" for a literal "%".
     */
    public static void decodeAlphanumeric(BitSource bits, StringBuilder result, int count, boolean fc1InEffect)
            throws FormatException {
        int start = result.length();
        while (count > 1) {
            if (bits.available() < 11) {
                throw FormatException.getFormatInstance();
            }
            int nextTwoCharsBits = bits.readBits(11);
            result.append(toAlphaNumericChar(nextTwoCharsBits / 45));
            result.append(toAlphaNumericChar(nextTwoCharsBits % 45));
            count -= 2;
        }
        if (count == 1) {
            if (bits.available() < 6) {
                throw FormatException.getFormatInstance();
            }
            result.append(toAlphaNumericChar(bits.readBits(6)));
        }
        if (fc1InEffect) {
            for (int i = start; i < result.length(); i++) {
                if (result.charAt(i) == '%') {
                    if (i < result.length() - 1 && result.charAt(i + 1) == '%') {
                        result.deleteCharAt(i + 1);
                    } else {
                        result.setCharAt(i, (char) 0x1D);
                    }
                }
            }
        }
    }

    /** Digits, three per 10 bits, then two in 7 bits or one in 4 bits. */
    public static void decodeNumeric(BitSource bits, StringBuilder result, int count) throws FormatException {
        while (count >= 3) {
            if (bits.available() < 10) {
                throw FormatException.getFormatInstance();
            }
            int threeDigitsBits = bits.readBits(10);
            if (threeDigitsBits >= 1000) {
                throw FormatException.getFormatInstance();
            }
            result.append(toAlphaNumericChar(threeDigitsBits / 100));
            result.append(toAlphaNumericChar((threeDigitsBits / 10) % 10));
            result.append(toAlphaNumericChar(threeDigitsBits % 10));
            count -= 3;
        }
        if (count == 2) {
            if (bits.available() < 7) {
                throw FormatException.getFormatInstance();
            }
            int twoDigitsBits = bits.readBits(7);
            if (twoDigitsBits >= 100) {
                throw FormatException.getFormatInstance();
            }
            result.append(toAlphaNumericChar(twoDigitsBits / 10));
            result.append(toAlphaNumericChar(twoDigitsBits % 10));
        } else if (count == 1) {
            if (bits.available() < 4) {
                throw FormatException.getFormatInstance();
            }
            int digitBits = bits.readBits(4);
            if (digitBits >= 10) {
                throw FormatException.getFormatInstance();
            }
            result.append(toAlphaNumericChar(digitBits));
        }
    }

    private static char toAlphaNumericChar(int value) throws FormatException {
        if (value >= charTable.length) {
            throw FormatException.getFormatInstance();
        }
        return charTable[value];
    }
}
