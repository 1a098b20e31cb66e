/*
 * Header list of a request being built (OkHttp's Headers.Builder in the project's form): names and
 * values in pairs, in insertion order; remove drops every header of a name, ignoring case.
 */
package http;

import java.util.ArrayList;
import java.util.List;

public final class TranscriptResult {
    public final List<String> namesAndValues = new ArrayList<>(20);

    public TranscriptResult remove(String name) {
        for (int i = 0; i < namesAndValues.size(); i += 2) {
            if (name.equalsIgnoreCase(namesAndValues.get(i))) {
                namesAndValues.remove(i);
                namesAndValues.remove(i);
                i -= 2;
            }
        }
        return this;
    }
}
