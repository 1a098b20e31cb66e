/*
 * Project prime field GF(modulus) for PDF417 error correction (the ModulusGF of barcode readers):
 * the powers of the generator (expTable), their logarithms (logTable), and the zero and one
 * polynomials (kind 20 DispatchingCallback). PDF417 is the PDF417 field, 929 with generator 3.
 */
package p4;

import com.pelverex.ai.DispatchingCallback;

public final class ModulusField {

    public static final ModulusField PDF417 = new ModulusField(929, 3);

    public final int[] expTable;
    public final int[] logTable;
    public final DispatchingCallback zero;
    public final DispatchingCallback one;
    public final int modulus;

    public ModulusField(int modulus, int generator) {
        this.modulus = modulus;
        expTable = new int[modulus];
        logTable = new int[modulus];
        int x = 1;
        for (int i = 0; i < modulus; i++) {
            expTable[i] = x;
            x = (x * generator) % modulus;
        }
        for (int i = 0; i < modulus - 1; i++) {
            logTable[expTable[i]] = i;
        }
        zero = new DispatchingCallback(this, new int[]{0});
        one = new DispatchingCallback(this, new int[]{1});
    }

    /** The sum of x and y in the field. */
    public int add(int x, int y) {
        return (x + y) % modulus;
    }

    /** The product of x and y in the field. */
    public int multiply(int x, int y) {
        if (x == 0 || y == 0) {
            return 0;
        }
        return expTable[(logTable[x] + logTable[y]) % (modulus - 1)];
    }
}
