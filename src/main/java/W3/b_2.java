/*
 * Project JSON writer (Gson's JsonWriter in the project's form); close reports a failure as an
 * unchecked JsonIOException.
 */
package W3;

import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;

public class b_2 extends JsonWriter {

    public b_2(Writer out) {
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
