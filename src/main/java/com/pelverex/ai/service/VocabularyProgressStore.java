/*
 * Persists vocabulary review progress and today's answer counts as JSON strings in the private
 * vocab_progress_pref preferences. Word progress is one JSON object under progress_v1 keyed by
 * word, each entry holding box, next, seen and right; every read parses the whole string and every
 * save rewrites it. Daily counts live under daily_v1 and count only while their stored date equals
 * today's yyyy-MM-dd, so a new day starts from fresh values. Parse and write errors are swallowed,
 * giving an empty list, null or default counts instead.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverex.ai.VocabularyPracticeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

import data.DailyStats;
import model.WordProgress;

public final class VocabularyProgressStore {
    // 简化复习间隔（毫秒）：10m, 1d, 3d, 7d, 15d, 30d
    public static final long[] reviewIntervalsMs = new long[]{
            10 * 60L * 1000L,
            24 * 60L * 60L * 1000L,
            3 * 24 * 60L * 60L * 1000L,
            7 * 24 * 60L * 60L * 1000L,
            15 * 24 * 60L * 60L * 1000L,
            30 * 24 * 60L * 60L * 1000L
    };
    /**
     * Index of the last, 30-day interval: 5 for the six entries above.
     */
    public static final int lastIntervalIndex = reviewIntervalsMs.length - 1;
    public final SharedPreferences progressPrefs;

    public VocabularyProgressStore(VocabularyPracticeActivity activity) {
        progressPrefs = activity.getApplicationContext().getSharedPreferences("vocab_progress_pref", Context.MODE_PRIVATE);
    }
    public ArrayList<String> getDueWords(long now) {
        ArrayList<String> due = new ArrayList<>();
        try {
            JSONObject map = new JSONObject(progressPrefs.getString("progress_v1", "{}"));
            Iterator<String> it = map.keys();
            while (it.hasNext()) {
                String w = it.next();
                JSONObject p = map.optJSONObject(w);
                // Due means next <= now, so an entry missing next reads as 0 and is always due;
                // entries that are not JSON objects are skipped.
                if (p != null && p.optLong("next", 0) <= now) {
                    due.add(w);
                }
            }
        } catch (Exception ignore) {

        }
        // An unparsable store gives an empty list.
        return due;
    }

    public WordProgress getWordProgress(String word) {
        if (word == null) {
            return null;
        }
        try {
            JSONObject map = new JSONObject(progressPrefs.getString("progress_v1", "{}"));
            JSONObject p = map.optJSONObject(word);
            // Null for a word never saved; a null word or an unparsable store also returns null.
            if (p == null) {
                return null;
            }
            WordProgress wp = new WordProgress(0,0);
            wp.box = p.optInt("box", 0);
            p.optLong("next", 0);
            p.optInt("seen", 0);
            p.optInt("right", 0);
            return wp;
        } catch (Exception ignore) {
            return null;
        }
    }

    public DailyStats getDailyStats() {
        DailyStats s = new DailyStats(0);
        s.date = "";
        s.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        try {
            JSONObject o = new JSONObject(progressPrefs.getString("daily_v1", "{}"));
            // Stored counts load only when their date is today's; otherwise s keeps its
            // constructed defaults with today's date.
            if (s.date.equals(o.optString("date", ""))) {
                s.newCount = o.optInt("newCount", 0);
                s.reviewCount = o.optInt("reviewCount", 0);
                s.right = o.optInt("right", 0);
                s.wrong = o.optInt("wrong", 0);
            }
        } catch (Exception ignore) {
        }
        return s;
    }

    public void recordDailyAnswer(boolean correct, boolean isNew) {
        // Building on today's record means the save below replaces a previous day's counts; for
        // example, a correct review with today's reviewCount 3 and right 2 saves reviewCount 4 and
        // right 3.
        DailyStats s = getDailyStats();
        if (isNew) {
            s.newCount++;
        } else {
            s.reviewCount++;
        }
        if (correct) {
            s.right++;
        } else {
            s.wrong++;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("date", s.date);
            o.put("newCount", s.newCount);
            o.put("reviewCount", s.reviewCount);
            o.put("right", s.right);
            o.put("wrong", s.wrong);
            progressPrefs.edit().putString("daily_v1", o.toString()).apply();
        } catch (Exception ignore) {
        }
    }

    public void saveWordProgress(long now, boolean correct, int newBox, String word) {
        if (word == null) {
            return;
        }
        try {
            JSONObject map = new JSONObject(progressPrefs.getString("progress_v1", "{}"));
            JSONObject p = map.optJSONObject(word);
            // A first save creates the entry, giving seen 1 and right 1 or 0.
            if (p == null) p = new JSONObject();
            p.put("box", newBox);
            p.put("next", now);
            p.put("seen", p.optInt("seen", 0) + 1);
            p.put("right", p.optInt("right", 0) + (correct ? 1 : 0));
            map.put(word, p);
            progressPrefs.edit().putString("progress_v1", map.toString()).apply();
        } catch (Exception ignore) {
        }
    }
}
