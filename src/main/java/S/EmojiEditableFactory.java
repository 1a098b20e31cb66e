/*
 * Project editable factory for emoji text (emoji2's EmojiEditableFactory in the project's form):
 * editables it makes carry the DynamicLayout change watcher class watcherClass, so emoji spans
 * relayout. instance is the shared instance, created under LOCK.
 */
package S;

import android.text.Editable;

import androidx.emoji2.text.SpannableBuilder;

public final class EmojiEditableFactory extends Editable.Factory {

    public static final Object LOCK = new Object();
    public static volatile EmojiEditableFactory instance;
    public static Class watcherClass;

    @Override
    public Editable newEditable(CharSequence source) {
        if (watcherClass != null) {
            return SpannableBuilder.create(watcherClass, source);
        }
        return super.newEditable(source);
    }
}
