/*
 * Stores translation history items as a Gson JSON array under key translation_history_v1, in a
 * private preferences file opened through the application context. loadHistory drops null items
 * and items whose source or translated text is null or blank. It then sorts the rest in descending
 * order of the long key from TimestampKeyExtractor(3). The cleaned list is written back only when
 * something was removed, while saveHistory writes whatever list it is given, without sorting or
 * filtering.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.model.TranslationHistoryItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

// 工具类：翻译历史记录本地持久化存储
public final class TranslationHistoryStore {
    public final SharedPreferences prefs;
    public final Gson gson;

    public TranslationHistoryStore(DialogueTranslationActivity activity) {
        Context appContext = activity.getApplicationContext();
        prefs = appContext.getSharedPreferences("translation_history_pref", Context.MODE_PRIVATE);
        gson = new Gson();
    }

    // 加载历史并清洗
    public final List loadHistory() {
        String json = prefs.getString("translation_history_v1", "[]");
        Type type = new TypeToken<List<TranslationHistoryItem>>() {
        }.getType();
        List mutableList = (List) gson.fromJson(json, type);
        // Stored text such as "null" makes Gson return null, which is replaced by an empty list.
        if (mutableList == null) {
            mutableList = new ArrayList();
        }
        Iterator iterator = mutableList.iterator();
        boolean isModify = false;
        while (iterator.hasNext()) {
            TranslationHistoryItem item = (TranslationHistoryItem) iterator.next();
            if (item == null ||
                    item.getSourceText() == null ||
                    item.getSourceText().trim().isEmpty() ||
                    item.getTranslatedText() == null ||
                    item.getTranslatedText().trim().isEmpty()) {
                iterator.remove();
                isModify = true;
            }
        }
        // Sorting alone does not trigger a save, so the stored order is rewritten only after a
        // removal or an explicit saveHistory call.
        Collections.sort(mutableList, Comparator.comparingLong(new TimestampKeyExtractor(3)).reversed());
        if (isModify) {
            saveHistory(mutableList);
        }
        return mutableList;
    }

    public final void saveHistory(List items) {
        // apply is asynchronous, so the disk write may finish after this method returns.
        prefs.edit().putString("translation_history_v1", gson.toJson(items)).apply();
    }
}
