/*
 * Defaults of CacheManager: the lifetime in seconds of a result whose command has no DataConfig.
 */
package cn.jiguang.commons.collect;

public final class CacheConfig {
    public int defExpire = 3600;
}
