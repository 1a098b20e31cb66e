/*
 * The ordinals 1..count of a fixed set of cases, in order, for switch loops over all of them.
 */
package app.ordinals;

public final class Ordinals {
    private Ordinals() {
    }

    public static int[] values(int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = i + 1;
        }
        return out;
    }
}
