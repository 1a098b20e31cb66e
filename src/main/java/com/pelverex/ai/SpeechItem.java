/*
 * One translated sentence waiting to be spoken on the dialogue screen: the text and the language
 * it was detected in, which picks the voice.
 */
package com.pelverex.ai;

public final class SpeechItem {
    public final String text;
    public final String language;

    public SpeechItem(String text, String language) {
        this.text = text;
        this.language = language;
    }
}
