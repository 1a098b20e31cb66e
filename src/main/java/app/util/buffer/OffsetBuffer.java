/*
 * Adds a public mutable long offset to f_2, passing size straight to its constructor.
 */
package app.util.buffer;

import S0.f_2;

public final class OffsetBuffer extends f_2 {
    public long offset;

    public OffsetBuffer(int size) {
        super(size);
    }
}
