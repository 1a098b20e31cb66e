/*
 * Wraps an ObjectOutput and forwards each write to it, giving AbstractMessage subclasses a single
 * type to write through. The only format change is writeUTF, which puts a presence byte of 1
 * before the string so ObjectInputReader.readUTF can tell it apart from a null marker. String,
 * object and byte-array arguments are checked for null before being forwarded.
 */
package app.protocol;

import checks.Checks;

import java.io.IOException;
import java.io.ObjectOutput;

public final class ObjectOutputWriter implements ObjectOutput {
   public final ObjectOutput output;

   public ObjectOutputWriter(ObjectOutput output) {
      this.output = output;
   }

   @Override
   public final void close() throws IOException {
      this.output.close();
   }

   @Override
   public final void flush() throws IOException {
      this.output.flush();
   }

   @Override
   public final void writeBoolean(boolean value) throws IOException {
      this.output.writeBoolean(value);
   }

   @Override
   public final void writeByte(int value) throws IOException {
      // Only the low 8 bits of the int are written.
      this.output.writeByte(value);
   }

   @Override
   public final void writeBytes(String s) throws IOException {
      Checks.checkNotNullParameter(s, "s");
      this.output.writeBytes(s);
   }

   @Override
   public final void writeChar(int value) throws IOException {
      this.output.writeChar(value);
   }

   @Override
   public final void writeChars(String s) throws IOException {
      Checks.checkNotNullParameter(s, "s");
      this.output.writeChars(s);
   }

   @Override
   public final void writeDouble(double value) throws IOException {
      this.output.writeDouble(value);
   }

   @Override
   public final void writeFloat(float value) throws IOException {
      this.output.writeFloat(value);
   }

   @Override
   public final void writeInt(int value) throws IOException {
      this.output.writeInt(value);
   }

   @Override
   public final void writeLong(long value) throws IOException {
      this.output.writeLong(value);
   }

   @Override
   public final void writeObject(Object obj) throws IOException {
      Checks.checkNotNullParameter(obj, "obj");
      this.output.writeObject(obj);
   }

   @Override
   public final void writeShort(int value) throws IOException {
      this.output.writeShort(value);
   }

   @Override
   public final void writeUTF(String s) throws IOException {
      Checks.checkNotNullParameter(s, "s");
      ObjectOutput out = this.output;
      // a leading 1 marks a present string
      out.write(1);
      // writeUTF on the wrapped stream adds its own two-byte length before the modified UTF-8
      // bytes, so each string costs 3 bytes plus its encoded length; "ab" takes 5.
      out.writeUTF(s);
   }

   @Override
   public final void write(int value) throws IOException {
      this.output.write(value);
   }

   @Override
   public final void write(byte[] b) throws IOException {
      Checks.checkNotNullParameter(b, "b");
      this.output.write(b);
   }

   @Override
   public final void write(byte[] b, int offset, int length) throws IOException {
      Checks.checkNotNullParameter(b, "b");
      this.output.write(b, offset, length);
   }
}
