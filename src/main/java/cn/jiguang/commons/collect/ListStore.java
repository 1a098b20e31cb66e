/*
 * The cached lists of ids 1100 and 1110 (location and Wi-Fi): kept in memory and in SpStore as a
 * JSON array of the items' text under "al_" + id.
 */
package cn.jiguang.commons.collect;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class ListStore {
    private static final ConcurrentHashMap<String, List<CacheItem>> lists = new ConcurrentHashMap<>();

    private ListStore() {
    }

    private static String key(String id) {
        return "al_" + id;
    }

    /** The list of the id, or null when none is stored. */
    public static List<CacheItem> get(int cmd) {
        String id = String.valueOf(cmd);
        List<CacheItem> list = lists.get(id);
        if (list != null) {
            return list;
        }
        try {
            String stored = SpStore.getInstance().getString(key(id), null);
            if (stored == null) {
                return null;
            }
            JSONArray array = new JSONArray(stored);
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(new CacheItem(array.getString(i)));
            }
            lists.put(id, list);
            return list;
        } catch (Throwable th) {
            Logger2.logWarnWithCause("ListStore", "read err:" + cmd, th);
            return null;
        }
    }

    public static void put(int cmd, List<CacheItem> list) {
        String id = String.valueOf(cmd);
        lists.put(id, list);
        JSONArray array = new JSONArray();
        for (CacheItem item : list) {
            array.put(item.value);
        }
        SpStore.getInstance().putString(key(id), array.toString());
    }

    public static void remove(String id) {
        lists.remove(id);
        SpStore.getInstance().remove(key(id));
    }
}
