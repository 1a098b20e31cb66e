/*
 * One line of the speaking-practice chat: the English text, its Chinese translation (null until
 * known) and whether the assistant said it.
 */
package com.pelverex.ai;

public final class ChatMessage2 {
    public final String text;
    public final String translation;
    public final boolean isAssistant;

    public ChatMessage2(String text, String translation, boolean isAssistant) {
        this.text = text;
        this.translation = translation;
        this.isAssistant = isAssistant;
    }
}
