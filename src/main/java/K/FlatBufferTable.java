/*
 * A table of a flatbuffer (FlatBuffers' Table in the project's form): a is the table's position
 * in the buffer d; a(vtableOffset) gives a field's offset relative to a, or 0 when the field is
 * absent.
 */
package K;

import java.nio.ByteBuffer;

public class FlatBufferTable {

    public int a;
    public ByteBuffer d;
    /** Start and size of the table's vtable. */
    public int b;
    public int c;

    /** Points this table at position in buffer (null clears it). */
    public final void e(int position, ByteBuffer buffer) {
        this.d = buffer;
        if (buffer != null) {
            this.a = position;
            this.b = position - buffer.getInt(position);
            this.c = buffer.getShort(this.b);
        } else {
            this.a = 0;
            this.b = 0;
            this.c = 0;
        }
    }

    public final int a(int vtableOffset) {
        return vtableOffset < c ? d.getShort(b + vtableOffset) : 0;
    }

    /** Absolute position of the object an offset at position refers to. */
    public final int f(int position) {
        return position + d.getInt(position);
    }

    /** Absolute position of the first element of the vector whose field offset is given. */
    public final int g(int fieldOffset) {
        int position = fieldOffset + a;
        return position + d.getInt(position) + 4;
    }

    /** Length of the vector whose field offset is given. */
    public final int h(int fieldOffset) {
        int position = fieldOffset + a;
        return d.getInt(position + d.getInt(position));
    }
}
