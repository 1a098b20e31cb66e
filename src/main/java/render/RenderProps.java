/*
 * Properties node handlers share while one document is rendered (kind 1: a render's own store),
 * cleared when the render ends.
 */
package render;

import java.util.HashMap;

public final class RenderProps {
    public final int kind;
    private final HashMap<String, Object> values = new HashMap<>();

    public RenderProps(int kind) {
        this.kind = kind;
    }

    public final Object get(String key) {
        return values.get(key);
    }

    public final void set(String key, Object value) {
        values.put(key, value);
    }

    public final void clearAll() {
        values.clear();
    }
}
