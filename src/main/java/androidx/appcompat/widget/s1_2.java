/*
 * Project interface (not part of AppCompat): receives raw text and replies of a conversation.
 */
package androidx.appcompat.widget;

public interface s1_2 {
    void onRawText(String text);

    void onReply(String text);
}
