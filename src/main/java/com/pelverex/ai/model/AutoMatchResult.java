/*
 * Turns an auto-match JSON response into quota figures plus lists of created and skipped entries.
 * fromJson is the only thing that fills it, and each missing key falls back to a default. Array
 * elements that are not JSON objects are dropped without error. The lists are final and returned
 * directly, so callers share and can modify the same instances.
 */
package com.pelverex.ai.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoMatchResult {
    private int dailyLimit;
    private int used;
    private int remaining;
    private String level = "normal";
    private String levelName = "普通";
    private String stoppedReason = "";

    /**
     * Never null. Each list stays empty when its array is missing or holds no objects.
     */
    private final List<Created> created = new ArrayList<>();
    private final List<Skipped> skipped = new ArrayList<>();

    public static class Created {
        public String targetExternalUserId = "";
        public long conversationId;
        public String name = "";
    }

    public static class Skipped {
        public String targetExternalUserId = "";
        public String reason = "";
        public long conversationId;
    }

    /**
     * json must be non-null, because calling optString on a null reference throws
     * NullPointerException.
     */
    public static AutoMatchResult fromJson(JSONObject json) {
        AutoMatchResult r = new AutoMatchResult();
        r.level = json.optString("level", "normal");
        r.levelName = json.optString("level_name", "普通");
        // Missing quota numbers become 0 here, unlike MatchQuota, which defaults the limit and
        // remaining to 3.
        r.dailyLimit = json.optInt("daily_limit", 0);
        r.used = json.optInt("used", 0);
        r.remaining = json.optInt("remaining", 0);
        r.stoppedReason = json.optString("stopped_reason", "");

        JSONArray createdArr = json.optJSONArray("created");
        if (createdArr != null) {
            for (int i = 0; i < createdArr.length(); i++) {
                // optJSONObject yields null for a string or number element, so for example an
                // array of three items with one string produces two entries.
                JSONObject item = createdArr.optJSONObject(i);
                if (item != null) {
                    Created c = new Created();
                    c.targetExternalUserId = item.optString("target_external_user_id", "");
                    // A missing conversation_id becomes 0, so 0 cannot tell "absent" apart from a
                    // real id of 0.
                    c.conversationId = item.optLong("conversation_id", 0);
                    c.name = item.optString("name", "");
                    r.created.add(c);
                }
            }
        }

        JSONArray skippedArr = json.optJSONArray("skipped");
        if (skippedArr != null) {
            for (int i = 0; i < skippedArr.length(); i++) {
                JSONObject item = skippedArr.optJSONObject(i);
                if (item != null) {
                    Skipped s = new Skipped();
                    s.targetExternalUserId = item.optString("target_external_user_id", "");
                    s.reason = item.optString("reason", "");
                    s.conversationId = item.optLong("conversation_id", 0);
                    r.skipped.add(s);
                }
            }
        }

        return r;
    }

    public List<Created> getCreated() { return created; }
    public List<Skipped> getSkipped() { return skipped; }
    public int getRemaining() { return remaining; }
    public String getLevelName() { return levelName; }
}
