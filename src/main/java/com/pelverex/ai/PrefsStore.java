/*
 * The device manager's cache preferences (ICDMCACHE), as ActionHandler.getInstance() keeps them:
 * prefs is the SharedPreferences and editor its editor (either may be null).
 */
package com.pelverex.ai;

public final class PrefsStore {
    public final Object prefs;
    public final Object editor;

    private PrefsStore(Object prefs, Object editor) {
        this.prefs = prefs;
        this.editor = editor;
    }

    public static PrefsStore getInstance() {
        ActionHandler handler = ActionHandler.getInstance();
        return new PrefsStore(handler.owner, handler.payload);
    }
}
