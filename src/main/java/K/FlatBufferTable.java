/*
 * A table of a flatbuffer (FlatBuffers' Table in the project's form): tablePos is the table's
 * position in the buffer; fieldOffset(vtableOffset) gives a field's offset relative to tablePos,
 * or 0 when the field is absent.
 */
package K;

import java.nio.ByteBuffer;

public class FlatBufferTable {

    public int tablePos;
    public ByteBuffer buffer;
    /** Start and size of the table's vtable. */
    public int vtableStart;
    public int vtableSize;

    /** Points this table at position in buffer (null clears it). */
    public final void reset(int position, ByteBuffer buffer) {
        this.buffer = buffer;
        if (buffer != null) {
            this.tablePos = position;
            this.vtableStart = position - buffer.getInt(position);
            this.vtableSize = buffer.getShort(this.vtableStart);
        } else {
            this.tablePos = 0;
            this.vtableStart = 0;
            this.vtableSize = 0;
        }
    }

    public final int fieldOffset(int vtableOffset) {
        return vtableOffset < vtableSize ? buffer.getShort(vtableStart + vtableOffset) : 0;
    }

    /** Absolute position of the object an offset at position refers to. */
    public final int indirect(int position) {
        return position + buffer.getInt(position);
    }

    /** Absolute position of the first element of the vector whose field offset is given. */
    public final int vector(int fieldOffset) {
        int position = fieldOffset + tablePos;
        return position + buffer.getInt(position) + 4;
    }

    /** Length of the vector whose field offset is given. */
    public final int vectorLength(int fieldOffset) {
        int position = fieldOffset + tablePos;
        return buffer.getInt(position + buffer.getInt(position));
    }
}
