/*
 * Project prime field GF(modulus) for PDF417 error correction (the ModulusGF of barcode readers):
 * a the powers of the generator, b their logarithms, c and d the zero and one polynomials
 * (kind 20 DispatchingCallback). f is the PDF417 field, 929 with generator 3.
 */
package p4;

import com.pelverex.ai.DispatchingCallback;

public final class a_2 {

    public static final a_2 f = new a_2(929, 3);

    public final int[] a;
    public final int[] b;
    public final DispatchingCallback c;
    public final DispatchingCallback d;
    public final int e;

    public a_2(int modulus, int generator) {
        e = modulus;
        a = new int[modulus];
        b = new int[modulus];
        int x = 1;
        for (int i = 0; i < modulus; i++) {
            a[i] = x;
            x = (x * generator) % modulus;
        }
        for (int i = 0; i < modulus - 1; i++) {
            b[a[i]] = i;
        }
        c = new DispatchingCallback(this, new int[]{0});
        d = new DispatchingCallback(this, new int[]{1});
    }

    /** The sum of x and y in the field. */
    public int a(int x, int y) {
        return (x + y) % e;
    }

    /** The product of x and y in the field. */
    public int c(int x, int y) {
        if (x == 0 || y == 0) {
            return 0;
        }
        return a[(b[x] + b[y]) % (e - 1)];
    }
}
