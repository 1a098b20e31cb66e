/*
 * Base for messages serialized through Java's Externalizable. writeExternal writes a format
 * version byte of 1 followed by the subclass fields, and readExternal reads that byte back and
 * passes it along with the stream to readFields. Both sides wrap the raw stream in
 * ObjectInputReader and ObjectOutputWriter, so strings carry a presence flag.
 */
package app.protocol;

import checks.Checks;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

abstract public class AbstractMessage implements Externalizable {
    public abstract void readFields(ObjectInputReader reader, int version) throws IOException ;
    public abstract void writeFields(ObjectOutputWriter writer) throws IOException  ;

    @Override
    public final void readExternal(ObjectInput paramObjectInput) throws IOException
    {
        Checks.checkNotNullParameter(paramObjectInput, "paramObjectInput");
        int i = paramObjectInput.readByte();
        readFields(new ObjectInputReader(paramObjectInput), i);
    }

    @Override
    public final void writeExternal(ObjectOutput paramObjectOutput) throws IOException {
        Checks.checkNotNullParameter(paramObjectOutput, "paramObjectOutput");
        // format version
        paramObjectOutput.writeByte(1);
        writeFields(new ObjectOutputWriter(paramObjectOutput));
    }
}
