/*
 * Holds wake counters, two thresholds, a ready flag and a list of WakeSample records, and
 * round-trips them as one JSON string under profile_data in the private wake_profile preferences.
 * load returns null when nothing is stored or parsing fails, so callers must handle a missing
 * profile. save writes the current state back, storing each record with the short keys ts, vp, ok
 * and tm.
 */
package app.wake.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户唤醒习惯画像 —— 存储历史记录与阈值
 */
public final class WakeProfile {

    /** 历史唤醒记录 */
    public final ArrayList records = new ArrayList<>();
    public int successCount = 0;        // 成功唤醒次数
    public int rejectCount = 0;         // 被拒绝次数
    public int recalculationCounter = 0;
    public float optimalTextThreshold = 0.55f;   // 最优文本匹配阈值
    public float optimalVoiceprintThreshold = 0.55f; // 最优声纹阈值
    public boolean ready = false;

    /** 从 SharedPreferences 加载 */
    public static WakeProfile load(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("wake_profile", Context.MODE_PRIVATE);
        String json = sp.getString("profile_data", null);
        // No stored string yields null rather than a default instance.
        if (json == null) return null;
        try {
            JSONObject j = new JSONObject(json);
            WakeProfile p = new WakeProfile();
            // The opt defaults match the field initializers, so missing keys leave the same values
            // a new instance has; the ready flag is read from the key isReady.
            p.successCount = j.optInt("successCount", 0);
            p.rejectCount = j.optInt("rejectCount", 0);
            p.recalculationCounter = j.optInt("recalculationCounter", 0);
            p.optimalTextThreshold = (float) j.optDouble("optimalTextThreshold", 0.55);
            p.optimalVoiceprintThreshold = (float) j.optDouble("optimalVoiceprintThreshold", 0.55);
            p.ready = j.optBoolean("isReady", false);
            JSONArray arr = j.optJSONArray("records");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jo = arr.getJSONObject(i);
                    // A missing vp becomes -1, and a missing ts or tm becomes 0. An entry that is
                    // not an object throws JSONException, which discards the whole profile.
                    p.records.add(new WakeSample((float) jo.optDouble("ts", 0), (float) jo.optDouble("vp", -1),
                            jo.optBoolean("ok", false), jo.optLong("tm", 0)));
                }
            }
            Log.d("UserWakeProfile", "档案已加载: success=" + p.successCount + " ready=" + p.ready);
            return p;
        } catch (JSONException e) {
            Log.e("UserWakeProfile", "加载档案失败: " + e.getMessage());
            return null;
        }
    }

    /** 保存到 SharedPreferences（最多保留最近 100 条记录） */
    public final void save(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("wake_profile", Context.MODE_PRIVATE);
        try {
            JSONObject j = new JSONObject();
            j.put("successCount", successCount);
            j.put("rejectCount", rejectCount);
            j.put("recalculationCounter", recalculationCounter);
            j.put("optimalTextThreshold", optimalTextThreshold);
            j.put("optimalVoiceprintThreshold", optimalVoiceprintThreshold);
            j.put("isReady", ready);
            JSONArray arr = new JSONArray();
            // Only the newest 100 records are written: with 130 in memory, indices 30 to 129 are
            // saved. The in-memory list itself is left untrimmed.
            int max = Math.max(0, records.size() - 100);
            for (int i = max; i < records.size(); i++) {
                // The raw list is cast here, so every element must be a WakeSample.
                WakeSample r = (WakeSample) records.get(i);
                JSONObject jo = new JSONObject();
                jo.put("ts", r.textScore);
                jo.put("vp", r.voiceprintScore);
                jo.put("ok", r.success);
                jo.put("tm", r.time);
                arr.put(jo);
            }
            j.put("records", arr);
            // apply() updates the preferences in memory at once and writes to disk in the
            // background, so save does not block.
            sp.edit().putString("profile_data", j.toString()).apply();
        } catch (JSONException e) {
            Log.e("UserWakeProfile", "保存档案失败: " + e.getMessage());
        }
    }
}
