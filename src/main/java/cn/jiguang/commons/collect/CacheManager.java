/*
 * Caches results per integer command id in three layers: an in-memory map of CacheEntry, a
 * serialized CacheEntry in SpStore keyed by the id string, and, for some ids, a FileCache file or
 * ListStore list that holds the payload while SpStore keeps only the expiry record. Readers call
 * getFromMemory, getFromSp or getFromFile and get null on a miss, on expiry or on error; expired
 * entries are removed from the layer where they are found. update picks the layer by CacheCategory
 * and the lifetime from DataConfig or from the default in CacheConfig. One shared instance comes
 * from getInstance.
 */
package cn.jiguang.commons.collect;

import android.text.TextUtils;

import androidx.recyclerview.widget.TextHelpers;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import util.Strings;

public final class CacheManager {
    private static final String TAG = "CacheManager";

    /**
     * Keyed by command id. For ids 1100 and 1110 an entry carries a null value and only records
     * expiry, while the list itself lives in ListStore.
     */
    private final ConcurrentHashMap<Integer, CacheEntry> memoryCache = new ConcurrentHashMap<>();
    private CacheConfig config = new CacheConfig();

    private CacheManager() {
    }

    public CacheManager(byte marker) {
        this();
    }

    public static CacheManager getInstance() {
        return CacheManagerHolder.getInstance();
    }

    public static ConcurrentHashMap getMemoryCache(CacheManager manager) {
        return manager.memoryCache;
    }

    /**
     * Uses the command's DataConfig expiredTime when it is 0 or more. A missing config, a negative
     * value or an exception yields the default: expiredTime -1 with a default of 3600 returns
     * 3600.
     */
    private static long getExpireTime(int cmd, long defaultExpireTime) {
        try {
            DataConfig dataConfig = DataConfigManager.getInstance().getConfig(cmd);
            if (dataConfig == null) return defaultExpireTime;
            long expireSeconds = dataConfig.getExpiredTime();
            return expireSeconds < 0 ? defaultExpireTime : expireSeconds;
        } catch (Throwable th) {
            Logger2.logWarnWithCause(TAG, "exp err:" + cmd, th);
            return defaultExpireTime;
        }
    }

    public CacheEntry getEntry(int cmd) {
        return memoryCache.get(cmd);
    }

    /**
     * A valid record with a non-empty value is also copied into memory before it is returned. A
     * missing or invalid record has its key removed, whereas a valid record with an empty value
     * returns null and stays stored.
     */
    public Object getFromSp(int cmd) {
        try {
            CacheEntry entry = readFromSp(String.valueOf(cmd));
            if (entry != null && entry.isValid()) {
                Object value = entry.getValue();
                if (ObjectUtils.hasValue(value)) {
                    memoryCache.put(cmd, entry);
                    Logger2.logDebug(TAG, "get:" + cmd + ":sp");
                    return value;
                }
            } else {
                SpStore.getInstance().remove(String.valueOf(cmd));
            }
        } catch (Throwable th) {
            TextHelpers.y(TAG, Strings.buildWithNumber(cmd, "sp err:", ":"), th);
        }
        return null;
    }

    /**
     * Invalid entries are dropped from memory and, for the list ids, from ListStore as well. For
     * the list ids a valid memory entry only vouches for freshness and the payload comes from
     * ListStore; other ids return the stored value. Empty values count as misses.
     */
    public Object getFromMemory(int cmd) {
        try {
            CacheEntry entry = memoryCache.get(cmd);
            if (entry == null || !entry.isValid()) {
                if (entry != null && !entry.isValid()) {
                    memoryCache.remove(cmd);
                    if (1100 == cmd || 1110 == cmd) {
                        ListStore.remove(String.valueOf(cmd));
                    }
                }
            } else if (1100 == cmd || 1110 == cmd) {
                List<CacheItem> value2 = ListStore.get(cmd);
                if (ObjectUtils.hasValue(value2)) {
                    Logger2.logDebug(TAG, "get:" + cmd + ":mem");
                    return value2;
                }
            } else {
                Object value = entry.getValue();
                if (ObjectUtils.hasValue(value)) {
                    Logger2.logDebug(TAG, "get:" + cmd + ":mem");
                    return value;
                }
            }
        } catch (Throwable th) {
            TextHelpers.y(TAG, Strings.buildWithNumber(cmd, "mem err:", ":"), th);
        }
        return null;
    }

    /**
     * For the list ids the SpStore record decides validity and ListStore supplies the data. A
     * fresh, non-empty list refreshes the memory entry with the record's expiry and timestamp but
     * a null value. All other ids go through loadFromFile.
     */
    public Object getFromFile(int cmd) {
        Object obj;
        try {
            if (1100 == cmd || 1110 == cmd) {
                CacheEntry entry = readFromSp(String.valueOf(cmd));
                if (entry == null || !entry.isValid()) {
                    Logger2.logWarn(TAG, "al expired:" + cmd);
                    ListStore.remove(String.valueOf(cmd));
                    obj = null;
                } else {
                    List value2 = ListStore.get(cmd);
                    if (value2 == null || value2.isEmpty()) {
                        Logger2.logWarn(TAG, "c:" + cmd + ", al=" + (value2 == null ? "null" : "empty"));
                        obj = null;
                    } else {
                        CacheEntry existing = memoryCache.get(cmd);
                        if (existing != null) {
                            existing.update(null, entry.expireTime, entry.timestamp);
                        } else {
                            memoryCache.put(cmd, new CacheEntry(null, entry.expireTime, entry.timestamp));
                        }
                        Logger2.logDebug(TAG, "al valid:" + cmd + ":" + value2.size());
                        obj = value2;
                    }
                }
            } else {
                obj = loadFromFile(cmd);
            }
            Logger2.logDebug(TAG, obj != null ? "get:" + cmd + ":file" : "miss:" + cmd + ":file");
            return obj;
        } catch (Throwable th) {
            TextHelpers.y(TAG, Strings.buildWithNumber(cmd, "file err:", ":"), th);
            return null;
        }
    }

    /**
     * File content is trusted only while the SpStore record for the id is valid, and is then
     * copied into memory. When the record is missing or expired, both the file and the record are
     * deleted, so the next read sees empty content.
     */
    private Object loadFromFile(int cmd) {
        Object obj = null;
        try {
            String path = FileCache.getPath(cmd);
            String content = FileCache.read(path);
            if (TextUtils.isEmpty(content)) {
                Logger2.logDebug(TAG, "file empty:" + cmd);
            } else {
                CacheEntry entry = readFromSp(String.valueOf(cmd));
                if (entry != null && entry.isValid()) {
                    CacheEntry existing = memoryCache.get(cmd);
                    if (existing != null) {
                        existing.update(content, entry.expireTime, entry.timestamp);
                    } else {
                        memoryCache.put(cmd, new CacheEntry(content, entry.expireTime, entry.timestamp));
                    }
                    obj = content;
                    Logger2.logDebug(TAG, "file valid:" + cmd);
                } else {
                    FileCache.delete(path);
                    SpStore.getInstance().remove(String.valueOf(cmd));
                    Logger2.logDebug(TAG, "file expired:" + cmd);
                }
            }
        } catch (Throwable th) {
            TextHelpers.y(TAG, Strings.buildWithNumber(cmd, "file cache err:", ":"), th);
        }
        return obj;
    }

    /**
     * Memory only; update uses it for categories 3 and 4, which are never persisted.
     */
    private void updateMemory(int cmd, Object value, long expTime, long timestamp) {
        try {
            CacheEntry existing = memoryCache.get(cmd);
            if (existing == null) {
                memoryCache.put(cmd, new CacheEntry(value, expTime, timestamp));
                return;
            }
            existing.update(value, expTime, timestamp);
        } catch (Throwable th) {
            TextHelpers.y(TAG, Strings.buildWithNumber(cmd, "mem update err:", ":"), th);
        }
    }

    /**
     * Category 0 and any unlisted category write to both memory and SpStore. Category 2 hands the
     * result to a BulkCache task on the executor. Categories 3 and 4 stay in memory.
     */
    public void update(int cmd, Object result) {
        try {
            long now = System.currentTimeMillis();
            int type = CacheCategory.getCategory(cmd);
            long expTime = getExpireTime(cmd, (long) config.defExpire);
            if (type == 0) {
                updateSpAndMemory(cmd, result, expTime, now);
                return;
            }
            boolean isLocationCmd = 1100 == cmd || 1110 == cmd;
            // For the list ids, the expiry record is written synchronously to memory and SpStore
            // before the bulk write is queued.
            if (isLocationCmd && type == 2) {
                CacheEntry existing = memoryCache.get(cmd);
                if (existing == null) {
                    memoryCache.put(cmd, new CacheEntry(null, expTime, now));
                } else {
                    existing.update(null, expTime, now);
                }
                SpStore.getInstance().putString(String.valueOf(cmd), new CacheEntry(null, expTime, now).toStorageFormat());
            }
            switch (type) {
                case 2:
                    try {
                        BulkCache bulkBuffer = new BulkCache((byte) 0);
                        bulkBuffer.put(cmd, result, expTime, now);
                        boolean submitted = ScheduleExecutor.getInstance().submit(bulkBuffer, CollectType.DEVICE_INFO);
                        // The method returns after a failed submit as well, so no other layer is
                        // written.
                        if (!submitted) {
                            Logger2.logWarn(TAG, "set bulk submit failed: cid=" + cmd);
                        }
                        return;
                    } catch (Throwable th) {
                        Logger2.logWarn(TAG, "set bulk err: cid=" + cmd + ":" + th.getMessage());
                    }
                    break;
                case 3:
                case 4:
                    updateMemory(cmd, result, expTime, now);
                    break;
                default:
                    updateSpAndMemory(cmd, result, expTime, now);
                    break;
            }
        } catch (Throwable th2) {
            TextHelpers.y(TAG, Strings.buildWithNumber(cmd, "update cache err:", ":"), th2);
        }
    }

    /**
     * Memory is updated first and the entry's storage string is written to SpStore afterwards, so
     * if that write throws, memory already holds the new value.
     */
    private void updateSpAndMemory(int cmd, Object value, long expTime, long timestamp) {
        try {
            CacheEntry existing = memoryCache.get(cmd);
            if (existing != null) {
                existing.update(value, expTime, timestamp);
            } else {
                existing = new CacheEntry(value, expTime, timestamp);
                memoryCache.put(cmd, existing);
            }
            SpStore.getInstance().putString(String.valueOf(cmd), existing.toStorageFormat());
        } catch (Throwable th) {
            TextHelpers.y(TAG, Strings.buildWithNumber(cmd, "sp+mem update err:", ":"), th);
        }
    }

    /**
     * Returns null for a missing or empty string and when parsing throws; CacheEntry.parse defines
     * the stored format.
     */
    private static CacheEntry readFromSp(String cacheKey) {
        try {
            String stored = SpStore.getInstance().getString(cacheKey, null);
            return !TextUtils.isEmpty(stored) ? CacheEntry.parse(stored) : null;
        } catch (Throwable th) {
            TextHelpers.y(TAG, Strings.newBuilder("read sp err:", cacheKey, ":"), th);
            return null;
        }
    }
}
