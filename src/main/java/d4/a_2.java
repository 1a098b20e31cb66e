/*
 * Project Galois field GF(size) for Reed-Solomon decoding (the GenericGF of barcode readers): a the
 * powers of alpha, b their logarithms, c and d the zero and one polynomials. o is the 64-element
 * field of MaxiCode (primitive x^6 + x + 1, generator base 1).
 */
package d4;

import com.pelverex.ai.DispatchingCallback;

public final class a_2 {

    public static final a_2 o = new a_2(67, 64, 1);

    public final int[] a;
    public final int[] b;
    public final DispatchingCallback c;
    public final DispatchingCallback d;
    public final int e;
    public final int f;
    public final int g;

    public a_2(int primitive, int size, int generatorBase) {
        f = primitive;
        e = size;
        g = generatorBase;
        a = new int[size];
        b = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            a[i] = x;
            x *= 2;
            if (x >= size) {
                x = (x ^ primitive) & (size - 1);
            }
        }
        for (int i = 0; i < size - 1; i++) {
            b[a[i]] = i;
        }
        c = new DispatchingCallback(this, new int[]{0});
        d = new DispatchingCallback(this, new int[]{1});
    }

    /** The product of x and y in the field. */
    public int b(int x, int y) {
        if (x == 0 || y == 0) {
            return 0;
        }
        return a[(b[x] + b[y]) % (e - 1)];
    }
}
