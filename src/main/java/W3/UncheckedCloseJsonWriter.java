/*
 * JSON writer (Gson's JsonWriter) whose close reports a failure as an
 * unchecked JsonIOException.
 */
package W3;

import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;

public class UncheckedCloseJsonWriter extends JsonWriter {

    public UncheckedCloseJsonWriter(Writer out) {
        super(out);
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }
}
