/*
 * One cached result of CacheManager: the value, its lifetime in seconds and the time (ms) it was
 * stored.
 * Stored in SpStore as a small JSON record (the value as its string form).
 */
package cn.jiguang.commons.collect;

import org.json.JSONObject;

public final class CacheEntry {
    private Object value;
    public long expireTime;
    public long timestamp;

    public CacheEntry(Object value, long expireTime, long timestamp) {
        this.value = value;
        this.expireTime = expireTime;
        this.timestamp = timestamp;
    }

    public Object getValue() {
        return value;
    }

    public void update(Object value, long expireTime, long timestamp) {
        this.value = value;
        this.expireTime = expireTime;
        this.timestamp = timestamp;
    }

    /** Valid while the lifetime (seconds) since timestamp has not run out. */
    public boolean isValid() {
        return System.currentTimeMillis() - timestamp < expireTime * 1000L;
    }

    public String toStorageFormat() {
        try {
            JSONObject json = new JSONObject();
            if (value != null) {
                json.put("value", String.valueOf(value));
            }
            json.put("expire", expireTime);
            json.put("time", timestamp);
            return json.toString();
        } catch (Throwable th) {
            return "";
        }
    }

    public static CacheEntry parse(String stored) throws Exception {
        JSONObject json = new JSONObject(stored);
        Object value = json.has("value") ? json.getString("value") : null;
        return new CacheEntry(value, json.getLong("expire"), json.getLong("time"));
    }
}
