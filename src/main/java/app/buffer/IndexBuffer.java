/*
 * Index table over an analysis window, with a flag telling whether it is ready to use.
 */
package app.buffer;

public class IndexBuffer {
    public int[] indices;
    public boolean ready;
}
