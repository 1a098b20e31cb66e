/*
 * Holds one command's collection settings (delays, intervals, counts, flags and expiry) as a plain
 * mutable bean. Most setters take an int and widen it to long, while registerProtectionTime and
 * expiredTime take a long directly. toJson maps each field to a short key, and toString prints
 * every field for logs. CacheManager reads getExpiredTime to choose a cache lifetime.
 */
package cn.jiguang.commons.collect;

import org.json.JSONException;
import org.json.JSONObject;

import util.Strings;

public final class DataConfig {
    private int id;
    private int collectCount;
    private long coolStartCollectDelay;
    private long reportInterval;
    private long registerProtectionTime;
    private long collectInterval;
    private long reportDelay;
    private int backgroundState;
    private int methodFreq;
    /**
     * CacheManager treats a negative value as unset and falls back to its own default; 0 and above
     * are used as given.
     */
    private long expiredTime;

    public long getCoolStartCollectDelay() {
        return coolStartCollectDelay;
    }

    /**
     * Returns the int count widened to long.
     */
    public long getCollectCount() {
        return collectCount;
    }

    public int getId() {
        return id;
    }

    public long getReportInterval() {
        return reportInterval;
    }

    public long getRegisterProtectionTime() {
        return registerProtectionTime;
    }

    public long getCollectInterval() {
        return collectInterval;
    }

    public int getBackgroundState() {
        return backgroundState;
    }

    public int getMethodFreq() {
        return methodFreq;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    /**
     * Because the parameter is an int, values beyond int range cannot be set through this setter,
     * unlike the two long-typed setters.
     */
    public void setCoolStartCollectDelay(int coolStartCollectDelay) {
        this.coolStartCollectDelay = (long) coolStartCollectDelay;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setReportDelay(int reportDelay) {
        this.reportDelay = (long) reportDelay;
    }

    public void setReportInterval(int reportInterval) {
        this.reportInterval = (long) reportInterval;
    }

    public void setCollectInterval(int collectInterval) {
        this.collectInterval = (long) collectInterval;
    }

    public void setBackgroundState(int backgroundState) {
        this.backgroundState = backgroundState;
    }

    public void setMethodFreq(int methodFreq) {
        this.methodFreq = methodFreq;
    }

    public void setRegisterProtectionTime(long registerProtectionTime) {
        this.registerProtectionTime = registerProtectionTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    /**
     * Builds a new object with short keys, for example id under "ci" and collectCount under "scc".
     * On JSONException it returns null rather than a partial object.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("ci", id)
                    .put("sc", coolStartCollectDelay)
                    .put("sr", reportDelay)
                    .put("bc", collectInterval)
                    .put("br", reportInterval)
                    .put("bg", backgroundState)
                    .put("md", methodFreq)
                    .put("rp", registerProtectionTime)
                    .put("de", expiredTime)
                    .put("scc", collectCount);
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Appends every field except the last; collectCount and the closing brace are passed
     * separately to Strings.finish.
     */
    public String toString() {
        return Strings.finish(new StringBuilder("JDataConfig{id=").append(id)
                .append(", coolStartCollectDelay=").append(coolStartCollectDelay)
                .append(", reportDelay=").append(reportDelay)
                .append(", collectInterval=").append(collectInterval)
                .append(", reportInterval=").append(reportInterval)
                .append(", backgroundState=").append(backgroundState)
                .append(", methodFreq=").append(methodFreq)
                .append(", registerProtectionTime=").append(registerProtectionTime)
                .append(", expiredTime=").append(expiredTime)
                .append(", collectCount="), collectCount, '}');
    }
}
