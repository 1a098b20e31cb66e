/*
 * Writes results of the bulk category off the caller's thread: the lists of ids 1100 and 1110
 * into ListStore, any other result as a file with its expiry record in SpStore.
 */
package cn.jiguang.commons.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Queues results with put, and run writes every queued entry and then empties the queue. Ids 1100
 * and 1110 turn the result into a list of CacheItems for ListStore. Other ids with a non-null
 * result are written to FileCache as text and get a value-less CacheEntry record in SpStore under
 * the id. A failing entry is logged and skipped.
 */
public final class BulkCache implements Runnable {
    /**
     * Each entry holds the id, result, lifetime and store time in that order; run reads them by
     * these positions.
     */
    private final List<Object[]> pending = new ArrayList<>();

    public BulkCache(byte marker) {
    }

    public void put(int cmd, Object result, long expTime, long timestamp) {
        pending.add(new Object[]{cmd, result, expTime, timestamp});
    }

    @Override
    public void run() {
        for (Object[] entry : pending) {
            int cmd = (Integer) entry[0];
            Object result = entry[1];
            try {
                if (cmd == 1100 || cmd == 1110) {
                    List<CacheItem> items = new ArrayList<>();
                    // A result that is not a collection, null included, stores an empty list.
                    if (result instanceof Collection) {
                        for (Object item : (Collection) result) {
                            items.add(item instanceof CacheItem ? (CacheItem) item : new CacheItem(String.valueOf(item)));
                        }
                    }
                    ListStore.put(cmd, items);
                } else if (result != null) {
                    FileCache.write(FileCache.getPath(cmd), String.valueOf(result));
                    // The record keeps the lifetime and store time but no value, because the value
                    // sits in the file.
                    SpStore.getInstance().putString(String.valueOf(cmd),
                            new CacheEntry(null, (Long) entry[2], (Long) entry[3]).toStorageFormat());
                }
                Logger2.logDebug("BulkCache", "set:" + cmd);
            } catch (Throwable th) {
                Logger2.logWarnWithCause("BulkCache", "set err:" + cmd, th);
            }
        }
        // The queue is cleared after the loop, so an entry whose write failed is dropped rather
        // than retried.
        pending.clear();
    }
}
