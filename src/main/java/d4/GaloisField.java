/*
 * Project Galois field GF(size) for Reed-Solomon decoding (the GenericGF of barcode readers): the
 * powers of alpha (expTable), their logarithms (logTable), and the zero and one polynomials.
 * MAXICODE_FIELD_64 is the 64-element field of MaxiCode (primitive x^6 + x + 1, generator base 1).
 */
package d4;

import com.pelverex.ai.DispatchingCallback;

public final class GaloisField {

    public static final GaloisField MAXICODE_FIELD_64 = new GaloisField(67, 64, 1);

    public final int[] expTable;
    public final int[] logTable;
    public final DispatchingCallback zero;
    public final DispatchingCallback one;
    public final int size;
    public final int primitive;
    public final int generatorBase;

    public GaloisField(int primitive, int size, int generatorBase) {
        this.primitive = primitive;
        this.size = size;
        this.generatorBase = generatorBase;
        expTable = new int[size];
        logTable = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x *= 2;
            if (x >= size) {
                x = (x ^ primitive) & (size - 1);
            }
        }
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }
        zero = new DispatchingCallback(this, new int[]{0});
        one = new DispatchingCallback(this, new int[]{1});
    }

    /** The product of x and y in the field. */
    public int multiply(int x, int y) {
        if (x == 0 || y == 0) {
            return 0;
        }
        return expTable[(logTable[x] + logTable[y]) % (size - 1)];
    }
}
