/*
 * Records one translation, holding the source and translated text, two languages, an output
 * language, a device kind, an id and a creation value. Apart from the creation value, set through
 * setCreatedAt, and the device kind, changed through setDeviceKindNine, the fields are set only by
 * the constructor.
 */
package com.pelverex.ai.model;

public class TranslationHistoryItem {
    private long createdAt;
    private int deviceKind;
    private long id;
    private String languageA;
    private String languageB;
    private String outputLanguage;
    private String sourceText;
    private String translatedText;

    public TranslationHistoryItem() {
    }

    public TranslationHistoryItem(long id, String sourceText, String translatedText, int deviceKind, String languageA,
            String languageB, String outputLanguage) {
        this.id = id;
        this.sourceText = sourceText;
        this.translatedText = translatedText;
        this.languageA = languageA;
        this.languageB = languageB;
        this.outputLanguage = outputLanguage;
        // Copies id into createdAt, so the two are equal until setCreatedAt is called. For
        // example, id 42 gives a createdAt of 42.
        createdAt = id;
        this.deviceKind = deviceKind;
    }

    public final long getCreatedAt() {
        return createdAt;
    }

    public final int getDeviceKind() {
        return deviceKind;
    }

    public final long getId() {
        return id;
    }

    public final String getLanguageA() {
        return languageA;
    }

    public final String getLanguageB() {
        return languageB;
    }

    public final String getOutputLanguage() {
        return outputLanguage;
    }

    public final String getSourceText() {
        return sourceText;
    }

    public final String getTranslatedText() {
        return translatedText;
    }

    public final void setCreatedAt(long value) {
        createdAt = value;
    }

    /**
     * Overwrites whatever device kind the constructor received with the fixed value 9.
     */
    public final void setDeviceKindNine() {
        deviceKind = 9;
    }
}
