/*
 * Holds the one CacheManager, made on first use.
 */
package cn.jiguang.commons.collect;

/**
 * Creates the CacheManager lazily with double-checked locking. The volatile field lets later calls
 * skip the lock, and the second null check under the lock stops racing first callers from making
 * two.
 */
public final class CacheManagerHolder {
    private static volatile CacheManager instance;

    private CacheManagerHolder() {
    }

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManagerHolder.class) {
                if (instance == null) {
                    instance = new CacheManager((byte) 0);
                }
            }
        }
        return instance;
    }
}
