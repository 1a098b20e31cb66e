/*
 * Project MaxiCode tables and text decoding (zxing's MaxiCode BitMatrixParser and
 * DecodedBitStreamParser in the project's form). zxing core keeps them private, so they are read
 * from the served com.google.zxing:core instead of being copied here.
 * BIT_NUMBERS: for each of the 33 rows and 30 columns of the symbol, the 0-based number of the
 * codeword bit that module holds (negative for none). COUNTRY_BYTES, SERVICE_CLASS_BYTES,
 * POSTCODE_2_LENGTH_BYTES and POSTCODE_2_BYTES: the bits of the country, the service class, the
 * postcode length and the numeric postcode; POSTCODE_3_BYTES: the bits of each of the six
 * characters of an alphanumeric postcode; SETS: the character sets, SETS[0] the one postcodes use.
 */
package i4;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MaxiCodeTables {
    private static final String BIT_MATRIX_PARSER = "com.google.zxing.maxicode.decoder.BitMatrixParser";
    private static final String BIT_STREAM_PARSER = "com.google.zxing.maxicode.decoder.DecodedBitStreamParser";

    public static final int[][] BIT_NUMBERS = bitNumbers();
    public static final byte[] COUNTRY_BYTES = (byte[]) field(BIT_STREAM_PARSER, "COUNTRY_BYTES");
    public static final byte[] SERVICE_CLASS_BYTES = (byte[]) field(BIT_STREAM_PARSER, "SERVICE_CLASS_BYTES");
    public static final byte[] POSTCODE_2_LENGTH_BYTES = (byte[]) field(BIT_STREAM_PARSER, "POSTCODE_2_LENGTH_BYTES");
    public static final byte[] POSTCODE_2_BYTES = (byte[]) field(BIT_STREAM_PARSER, "POSTCODE_2_BYTES");
    public static final byte[][] POSTCODE_3_BYTES = (byte[][]) field(BIT_STREAM_PARSER, "POSTCODE_3_BYTES");
    public static final String[] SETS = (String[]) field(BIT_STREAM_PARSER, "SETS");

    private MaxiCodeTables() {
    }

    /** zxing already numbers the bits from 0 (negative for none), as here. */
    private static int[][] bitNumbers() {
        int[][] table = (int[][]) field(BIT_MATRIX_PARSER, "BITNR");
        int[][] result = new int[table.length][];
        for (int row = 0; row < table.length; row++) {
            result[row] = new int[table[row].length];
            for (int col = 0; col < table[row].length; col++) {
                result[row][col] = table[row][col];
            }
        }
        return result;
    }

    private static Object field(String owner, String name) {
        try {
            Field field = Class.forName(owner).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("zxing MaxiCode table missing: " + name, e);
        }
    }

    /**
     * The number the given bits of the codewords spell, the first bit the highest. Bits count
     * from 1: bit n is bit 5 - (n - 1) % 6 of codeword (n - 1) / 6.
     */
    public static int getInt(byte[] codewords, byte[] bits) {
        int value = 0;
        for (int i = 0; i < bits.length; i++) {
            int bit = bits[i] - 1;
            if ((codewords[bit / 6] & (1 << (5 - (bit % 6)))) != 0) {
                value |= 1 << (bits.length - i - 1);
            }
        }
        return value;
    }

    /** The text of length codewords from start, decoded through the MaxiCode character sets. */
    public static String getMessage(int start, int length, byte[] codewords) {
        try {
            Method method = Class.forName(BIT_STREAM_PARSER).getDeclaredMethod("getMessage", byte[].class, int.class, int.class);
            method.setAccessible(true);
            return (String) method.invoke(null, codewords, start, length);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("zxing MaxiCode decoder missing", e);
        }
    }
}
