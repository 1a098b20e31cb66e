/*
 * Project type adapter (Gson's TypeAdapter in the project's form): writes one value of its type
 * as JSON (b).
 */
package json;

import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class JsonTypeAdapter {
    public final TypeAdapter adapter;

    public JsonTypeAdapter(TypeAdapter adapter) {
        this.adapter = adapter;
    }

    /** Reads one value of its type. */
    public Object read(JsonReader in) throws IOException {
        return adapter.read(in);
    }

    public void b(JsonWriter out, Object value) {
        try {
            adapter.write(out, value);
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }
}
