/*
 * Wraps an ObjectInput and forwards each call to it, so AbstractMessage subclasses can read
 * through a single type. Reads pass through unchanged except readUTF, which expects the one-byte
 * presence flag written by ObjectOutputWriter.writeUTF and returns null when that flag is 0.
 * readLine and readObject add a non-null check on the result, and the byte-array reads check their
 * buffer argument.
 */
package app.protocol;

import checks.Checks;

import java.io.IOException;
import java.io.ObjectInput;

public final class ObjectInputReader implements ObjectInput {
    /**
     * Public so callers such as EcgMessageBean can read primitives from the wrapped stream
     * directly.
     */
    public final ObjectInput input;

    public ObjectInputReader(ObjectInput objectInput) {
        this.input = objectInput;
    }

    @Override
    public final int available() throws IOException {
        return this.input.available();
    }

    @Override
    public final void close() throws IOException {
        this.input.close();
    }

    @Override
    public final boolean readBoolean() throws IOException {
        return this.input.readBoolean();
    }

    @Override
    public final byte readByte() throws IOException {
        return this.input.readByte();
    }

    @Override
    public final char readChar() throws IOException {
        return this.input.readChar();
    }

    @Override
    public final double readDouble() throws IOException {
        return this.input.readDouble();
    }

    @Override
    public final float readFloat() throws IOException {
        return this.input.readFloat();
    }

    @Override
    public final int readInt() throws IOException {
        return this.input.readInt();
    }

    @Override
    public final String readLine() throws IOException {
        String readLine = this.input.readLine();
        Checks.checkNotNullExpressionValue(readLine, "oi.readLine()");
        return readLine;
    }

    @Override
    public final long readLong() throws IOException {
        return this.input.readLong();
    }

    @Override
    public final Object readObject() throws IOException, ClassNotFoundException {
        Object readObject = this.input.readObject();
        Checks.checkNotNullExpressionValue(readObject, "oi.readObject()");
        return readObject;
    }

    @Override
    public final short readShort() throws IOException {
        return this.input.readShort();
    }

    @Override
    public final String readUTF() throws IOException {
        ObjectInput objectInput = this.input;
        // a leading 0 marks a null string
        if (objectInput.read() == 0) {
            return null;
        }
        // Any other flag value, including -1 from read() at end of stream, falls through to
        // readUTF.
        return objectInput.readUTF();
    }

    @Override
    public final int readUnsignedByte() throws IOException {
        return this.input.readUnsignedByte();
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        return this.input.readUnsignedShort();
    }

    @Override
    public final long skip(long count) throws IOException {
        return this.input.skip(count);
    }

    @Override
    public final int skipBytes(int count) throws IOException {
        return this.input.skipBytes(count);
    }

    @Override
    public final int read() throws IOException {
        return this.input.read();
    }

    @Override
    public final void readFully(byte[] b) throws IOException {
        Checks.checkNotNullParameter(b, "b");
        this.input.readFully(b);
    }

    @Override
    public final int read(byte[] b) throws IOException {
        // read(byte[]) may fill fewer bytes than the array holds and returns the count, whereas
        // readFully keeps reading until the array is full or throws at end of stream.
        Checks.checkNotNullParameter(b, "b");
        return this.input.read(b);
    }

    @Override
    public final void readFully(byte[] b, int offset, int length) throws IOException {
        Checks.checkNotNullParameter(b, "b");
        this.input.readFully(b, offset, length);
    }

    @Override
    public final int read(byte[] b, int offset, int length) throws IOException {
        Checks.checkNotNullParameter(b, "b");
        return this.input.read(b, offset, length);
    }
}
