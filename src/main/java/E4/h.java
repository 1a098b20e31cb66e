/*
 * A picture or preview size: a the width, b the height, in pixels.
 */
package E4;

public final class h {

    public final int a;
    public final int b;

    public h(int width, int height) {
        a = width;
        b = height;
    }
}
