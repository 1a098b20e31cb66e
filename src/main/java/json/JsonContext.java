/*
 * Project Gson (Gson in the project's form): the shared instance's adapter lookup (b) and the
 * JSON writer it configures (c).
 */
package json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Writer;

public class JsonContext {
    public final Gson gson;

    public JsonContext() {
        this(new Gson());
    }

    public JsonContext(Gson gson) {
        this.gson = gson;
    }

    /** The adapter for the token's type. */
    public JsonTypeAdapter b(TypeToken<?> typeToken) {
        return new JsonTypeAdapter(gson.getAdapter(typeToken));
    }

    /** A writer set up as this instance writes: html-safe and null handling as configured. */
    public W3.UncheckedCloseJsonWriter c(Writer writer) {
        W3.UncheckedCloseJsonWriter jsonWriter = new W3.UncheckedCloseJsonWriter(writer);
        jsonWriter.setHtmlSafe(gson.htmlSafe());
        jsonWriter.setSerializeNulls(gson.serializeNulls());
        return jsonWriter;
    }
}
