/*
 * Batched edit of a SharedPreferences: puts collect in one Editor, commit writes them.
 */
package app.prefs;

import android.content.SharedPreferences;

public final class SPEditor {
    private final SharedPreferences.Editor editor;

    public SPEditor(SharedPreferences sp) {
        this.editor = sp.edit();
    }

    public SPEditor putLong(String key, long value) {
        editor.putLong(key, value);
        return this;
    }

    public boolean commit() {
        return editor.commit();
    }
}
