/*
 * Keeps a list of vocabulary items as one JSON array in private shared preferences, with a set of
 * normalized words alongside it. Every read goes through loadItems, which parses the JSON, drops
 * entries without a word, sorts newest first and rebuilds the word set; addItem and updateItemText
 * load, change and write back the whole list. The list methods are synchronized, and addItem can
 * call loadItems under the same lock because Java monitors are reentrant.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.BaseActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.VocabularyItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class VocabularyStore {
    private static final String PREFS_NAME = "vocabulary_pref";
    private static final String KEY_VOCAB_V1 = "vocabulary_v1";
    /**
     * Cap on stored items: after an insert, only the first 500 entries are kept.
     */
    private static final int MAX_ITEMS = 500;

    public final Gson gson = new Gson();
    public final SharedPreferences prefs;
    public final HashSet<String> normalizedWords = new HashSet<>();
    public boolean cacheReady;

    public VocabularyStore(BaseActivity activity) {
        this.prefs = activity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Case-insensitive key for duplicate checks: "  Apple " and "apple" both give "apple", and
     * null gives an empty string.
     */
    public static String normalize(String word) {
        return word == null ? "" : word.trim().toLowerCase(Locale.ROOT);
    }

    public synchronized boolean addItem(VocabularyItem item) {
        if (item.getWord() == null || item.getWord().trim().isEmpty()) {
            return false;
        }

        // Loading first gives the cleaned, sorted list, so the duplicate scan sees what is stored;
        // a word equal to an existing one after normalize is refused with false.
        List<VocabularyItem> items = loadItems();
        String normalized = normalize(item.getWord());
        for (VocabularyItem existing : items) {
            if (normalized.equals(normalize(existing.getWord()))) {
                return false;
            }
        }

        // New items go to the front, so with 500 stored an insert makes 501 and the last entry is
        // cut, never the new one.
        items.add(0, item);
        if (items.size() > MAX_ITEMS) {
            items = new ArrayList<>(items.subList(0, MAX_ITEMS));
        }
        saveItems(items);
        rebuildIndex(items);
        return true;
    }

    public synchronized List<VocabularyItem> loadItems() {
        String json = prefs.getString(KEY_VOCAB_V1, "[]");
        Type type = new TypeToken<List<VocabularyItem>>() {
        }.getType();
        List<VocabularyItem> items = gson.fromJson(json, type);
        if (items == null) {
            items = new ArrayList<>();
        }

        // Drop entries without a usable word
        boolean changed = false;
        Iterator<VocabularyItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            VocabularyItem item = iterator.next();
            if (item == null || item.getWord() == null || item.getWord().trim().isEmpty()) {
                iterator.remove();
                changed = true;
            }
        }

        Collections.sort(items, Comparator.comparingLong(VocabularyItem::getCreatedAt).reversed());

        // Writes back only when an entry was removed, so plain reads do not rewrite preferences.
        if (changed) {
            saveItems(items);
        }
        rebuildIndex(items);
        return items;
    }

    public void saveItems(List<VocabularyItem> items) {
        prefs.edit().putString(KEY_VOCAB_V1, gson.toJson(items)).apply();
    }

    /**
     * Replaces the word set with the words of the given list; callers pass the full stored list,
     * so the set follows what was saved.
     */
    public void rebuildIndex(List<VocabularyItem> items) {
        normalizedWords.clear();
        for (VocabularyItem item : items) {
            if (item != null && item.getWord() != null) {
                normalizedWords.add(normalize(item.getWord()));
            }
        }
        cacheReady = true;
    }

    public synchronized void updateItemText(long id, String text) {
        // Blank text is ignored; otherwise the first item with the given id gets the trimmed text
        // as its translation and the list is saved, and an unknown id changes nothing.
        if (text.trim().isEmpty()) return;
        List<VocabularyItem> items = loadItems();
        for (VocabularyItem item : items) {
            if (item.getId() == id) {
                item.setTranslation(text.trim());
                saveItems(items);
                return;
            }
        }
    }

}
