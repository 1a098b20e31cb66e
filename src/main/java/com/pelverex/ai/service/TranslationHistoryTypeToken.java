/*
 * Gson type token capturing List<TranslationHistoryItem>, so that Gson can deserialize a stored
 * JSON array of history entries into typed TranslationHistoryItem objects.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.TranslationHistoryItem;

import java.util.List;

class TranslationHistoryTypeToken extends TypeToken<List<TranslationHistoryItem>> {
    final TranslationHistoryStore outer;

    public TranslationHistoryTypeToken(TranslationHistoryStore translationHistoryStore) {
        this.outer = translationHistoryStore;
    }
}
