/*
 * Project insets value (androidx Insets in the project's form): a left, b top, c right, d bottom.
 */
package C;

public final class c_2 {

    public final int a;
    public final int b;
    public final int c;
    public final int d;

    public c_2(int left, int top, int right, int bottom) {
        a = left;
        b = top;
        c = right;
        d = bottom;
    }
}
