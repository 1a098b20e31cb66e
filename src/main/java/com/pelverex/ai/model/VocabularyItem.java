/*
 * Stores a saved vocabulary word with the text it came from, its source and target languages, an
 * id, a creation value and a translation. The translation is the only field that can change after
 * construction.
 */
package com.pelverex.ai.model;

public class VocabularyItem {
    private long createdAt;
    private long id;
    private String languageFrom;
    private String languageTo;
    private String sourceText;
    private String translation;
    private String word;

    /**
     * Leaves translation null, while the other constructor sets it to "".
     */
    public VocabularyItem() {
    }

    public VocabularyItem(long id, String word, String sourceText, String languageFrom, String languageTo,
            long createdAt) {
        this.id = id;
        this.word = word;
        // Starts as "" and is filled in later through setTranslation.
        translation = "";
        this.sourceText = sourceText;
        this.languageFrom = languageFrom;
        this.languageTo = languageTo;
        this.createdAt = createdAt;
    }

    public final long getCreatedAt() {
        return createdAt;
    }

    public final long getId() {
        return id;
    }

    public final String getLanguageFrom() {
        return languageFrom;
    }

    public final String getLanguageTo() {
        return languageTo;
    }

    public final String getTranslation() {
        return translation;
    }

    public final String getWord() {
        return word;
    }

    public final void setTranslation(String value) {
        translation = value;
    }
}
