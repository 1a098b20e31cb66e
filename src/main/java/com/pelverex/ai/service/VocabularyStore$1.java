/*
 * Gson TypeToken subclass that captures the generic type List<VocabularyItem>, so JSON can be read
 * into that exact list type.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.VocabularyItem;

import java.util.List;

class VocabularyStore$1 extends TypeToken<List<VocabularyItem>> {
    final VocabularyStore this$0;

    public VocabularyStore$1(VocabularyStore vocabularyStore) {
        this.this$0 = vocabularyStore;
    }
}
