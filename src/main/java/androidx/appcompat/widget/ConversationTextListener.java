/*
 * Project interface (not part of AppCompat): receives raw text and replies of a conversation.
 */
package androidx.appcompat.widget;

public interface ConversationTextListener {
    void onRawText(String text);

    void onReply(String text);
}
