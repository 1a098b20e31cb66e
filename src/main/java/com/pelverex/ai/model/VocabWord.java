/*
 * One word of a practice list: the word itself, its phonetic (empty for saved words) and its
 * meaning, used as the right answer among the options.
 */
package com.pelverex.ai.model;

public class VocabWord {
    private final String word;
    private final String phonetic;
    private final String meaning;

    public VocabWord(String word, String phonetic, String meaning) {
        this.word = word;
        this.phonetic = phonetic;
        this.meaning = meaning;
    }

    public final String getWord() {
        return word;
    }

    public final String getPhonetic() {
        return phonetic;
    }

    public final String getMeaning() {
        return meaning;
    }
}
