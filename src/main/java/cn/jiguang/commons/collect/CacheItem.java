/*
 * One item of a cached list (the location and Wi-Fi lists of ids 1100 and 1110): its text form.
 */
package cn.jiguang.commons.collect;

public final class CacheItem {
    public final String value;

    public CacheItem(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
