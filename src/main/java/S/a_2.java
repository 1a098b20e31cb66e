/*
 * Project editable factory for emoji text (emoji2's EmojiEditableFactory in the project's form):
 * editables it makes carry the DynamicLayout change watcher class c, so emoji spans relayout. b is
 * the shared instance, created under lock a.
 */
package S;

import android.text.Editable;

import androidx.emoji2.text.SpannableBuilder;

public final class a_2 extends Editable.Factory {

    public static final Object a = new Object();
    public static volatile a_2 b;
    public static Class c;

    @Override
    public Editable newEditable(CharSequence source) {
        if (c != null) {
            return SpannableBuilder.create(c, source);
        }
        return super.newEditable(source);
    }
}
